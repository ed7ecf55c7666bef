package com.dortavel.ipcbutlerframe.system;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.SysSetting;
import com.dortavel.ipcbutlercommon.http.DownloadFileContext;
import com.dortavel.ipcbutlerframe.api.mapper.ThirdClientMapper;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;
import com.dortavel.ipcbutlerframe.api.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;

import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Loads the stored settings into the application context.
 */
@Component
public class AppSystemSettingsTask {

    private static final Logger log = LoggerFactory.getLogger(AppSystemSettingsTask.class);

    @Resource
    private ISysSettingService sysSettingService;

    @Resource
    private IpcButlerConfigService ipcButlerConfigService;

    @Resource
    private ThirdClientMapper thirdClientMapper;

    /**
     * The remote/local config flags are read by the event launcher, which runs before the system
     * launcher: the config cache is loaded when this bean is created, before any launcher.
     */
    @PostConstruct
    public void initConfigCache() {
        try {
            ipcButlerConfigService.updateAppContextConfigCache();
        } catch (Exception e) {
            log.error("load config cache error.", e);
        }
    }

    public void initSystemSettings() {
        // SDK clients registered before this start get the pushes again
        thirdClientMapper.selectAll().forEach(SystemApplicationContext::addCache);
        SysSetting sysSetting = sysSettingService.getSysSetting();
        if (Objects.isNull(sysSetting)) {
            log.warn("no system setting stored.");
            return;
        }
        SystemApplicationContext.setSysSetting(sysSetting);
        if (StrUtil.isNotBlank(sysSetting.getDownloadRateLimiting())) {
            DownloadFileContext.setBandwidthLimit(Integer.parseInt(sysSetting.getDownloadRateLimiting().trim()));
        }
        if (StrUtil.isNotBlank(sysSetting.getDownloadFilePath())) {
            FileUtil.mkdir(FileUtil.newFile(sysSetting.getDownloadFilePath()));
        }
        log.info("system settings loaded: {}", sysSetting);
    }
}
