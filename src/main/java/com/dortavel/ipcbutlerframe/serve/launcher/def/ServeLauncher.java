package com.dortavel.ipcbutlerframe.serve.launcher.def;

import com.dortavel.ipcbutlerframe.common.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlerframe.serve.job.AutoUpgradeServe;
import com.dortavel.ipcbutlerframe.serve.job.SoftwareInstallTimingPullJob;
import com.dortavel.ipcbutlerframe.serve.launcher.IServeLauncher;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * It is inherited IServeLauncher, for default launch the serve tasks
 */
@Component
public class ServeLauncher implements IServeLauncher {

    private static final Logger log = LoggerFactory.getLogger(ServeLauncher.class);

    @Resource
    private MqttServiceLauncher mqttServiceLauncher;

    @Resource
    private AutoUpgradeServe autoUpgradeServe;

    @Resource
    private SoftwareInstallTimingPullJob softwareInstallTimingPullJob;

    /**
     * 设备连接
     * 程序自升级
     * 装机软件定时拉取
     */
    @Override
    public void launch() {
        // device link (netty mqtt client)
        try {
            mqttServiceLauncher.init();
        } catch (Exception e) {
            log.error("init mqtt service error.", e);
        }
        // 程序自升级
        try {
            autoUpgradeServe.startAutoUpgradeApp();
        } catch (Exception e) {
            log.error("start auto upgrade app task error.", e);
        }
        // 装机软件定时拉取
        try {
            softwareInstallTimingPullJob.startSyncSoftwareInstallTask();
        } catch (Exception e) {
            log.error("start sync software install task error.", e);
        }
    }
}
