/*
 * Reports crash dump files in the Windows minidump folder that were modified within the last day.
 * When the config is enabled, startTask hands executeMonitorAttrTask a check that lists the folder
 * and sends one event per recent file, named by its base name. Any error is logged and ends that
 * check.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MonitorBlueScreenJob extends MonitorJob{

    private final static Logger log = LoggerFactory.getLogger(MonitorBlueScreenJob.class);

    private static final String DUMPFILE_PATH = "c:/windows/Minidump";

    private static final Long CHECK_INTERVAL = 1L;

    @Override
    public void startTask(EndpointMonitorConfig config) {

        if (config.getEnabled() == 0) {
            return;
        }


        executeMonitorAttrTask(config, () -> {
            try {
                File[] dumpFiles = FileUtil.ls(DUMPFILE_PATH);
                for (File dumpFile : dumpFiles) {
                    Date fileTime = FileUtil.lastModifiedTime(dumpFile);
                    // This gives whole days between modification and now, truncated: 23 hours
                    // gives 0 and is reported, while 25 hours gives 1 and is not. A file is
                    // reported again on each check until a full day has passed.
                    long between = DateUtil.between(fileTime, new Date(), DateUnit.DAY);
                    if (between < CHECK_INTERVAL) {
                        sendEventMessage(config, FileUtil.mainName(dumpFile));
                    }
                }
            } catch (Exception e) {
                log.error("MonitorBlueScreen error", e);
            }
        });
    }

    @Override
    public void startTask(List<EndpointMonitorConfig> configs) {

    }
}
