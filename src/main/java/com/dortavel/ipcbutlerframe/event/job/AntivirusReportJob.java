/*
 * Scans the antivirus program's log directory for log files changed in the last minute and picks
 * configured lines from each file. When the picked text is not blank and lacks the configured
 * all-clear string, it reports a high-level virus-scan event through EventProcessor. The log path,
 * file name pattern, line indexes and that string all come from
 * antivirusDoService.antivirusProcess, which is read only after initExePath returns true.
 */
package com.dortavel.ipcbutlerframe.event.job;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.common.enums.event.Incident;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.event.service.AntivirusDoService;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AntivirusReportJob {

    private static final Logger log = LoggerFactory.getLogger(AntivirusReportJob.class);

    /**
     * Window in milliseconds (60000 is one minute). A file counts only if it was modified at or
     * after the run's start time minus this value, so a file written 30 s before the run is read
     * and one written 90 s before is skipped.
     */
    private static final Long FIXED_DELAY = 60000L;

    @Autowired
    private AntivirusDoService antivirusDoService;

    @Resource
    protected EventProcessor eventProcessor;

    /**
     * 病毒查杀接口扫描事件计划任务
     */
    public void antivirusProgramLogTask() {
        log.info("开始病毒查杀日志上报");
        // When initExePath returns false, the run ends before any antivirusProcess setting is
        // read, so nothing is reported.
        if (!antivirusDoService.initExePath()) {
            return;
        }
        long current = System.currentTimeMillis();
        String logPath = antivirusDoService.antivirusProcess.logPath();
        // Only regular files up to depth 1 under the log path are read, and only if String.matches
        // finds that the whole file name fits the configured pattern.
        List<File> files = FileUtil.loopFiles(Paths.get(logPath), 1, i ->
                i.isFile() && i.lastModified() >= current - FIXED_DELAY
                        && i.getName().matches(antivirusDoService.antivirusProcess.logNamePattern()));
        for (File file : files) {
            StringBuffer logDataSb = new StringBuffer();
            List<String> logDatas = FileUtil.readLines(file, "gbk");
            for (Integer logLine : antivirusDoService.antivirusProcess.logLines()) {
                // A negative index counts back from the end of the file: with 10 lines, -1 becomes
                // 9 (the last line) and -2 becomes 8.
                if (logLine < 0) {
                    logLine = logDatas.size() + logLine;
                }
                logDataSb.append(logDatas.get(logLine)).append("\n");
            }
            String logDataStr = logDataSb.toString();
            // The picked text is an alert only when it has content and does not contain rightStr;
            // a blank pick, or one containing that string, sends nothing.
            if (!StrUtil.isBlank(logDataStr) && !logDataStr.contains(antivirusDoService.antivirusProcess.rightStr())) {
                log.info("存在病毒查杀接口扫描告警: logData:{}", logDataSb);
                EventMessage eventMessage = EventMessage.builder()
                        .requestId(6)
                        .methodName(Incident.VIRUS_SCAN.getIdentifier())
                        .params(EventMessage.EventMessageDetail.builder()
                                .reportIncidentName("病毒查杀告警")
                                .reportIncidentLevel(IncidentLevelEnum.HIGH)
                                .reportIncidentType("防病毒")
                                .reportIncidentSubType("病毒查杀")
                                .outlierDesc(antivirusDoService.antivirusProcess.name())
                                .reportIncidentClass("终端监测")
                                .actionType("记录")
                                .result("success")
                                .build()
                                .init()
                                .addMessageDetail("antivirusContent", logDataStr)).build();
                eventProcessor.sendEvent(eventMessage);
                log.info("存在病毒查杀接口扫描告警，上报告警事件: mapData:{}", eventMessage);
            }
        }
    }
}
