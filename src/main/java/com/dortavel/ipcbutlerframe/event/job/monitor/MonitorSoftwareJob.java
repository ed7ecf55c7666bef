package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.vo.event.CheckVo;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.event.job.BlackListControlJob;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import oshi.software.os.OSProcess;

/**
 * 软件运行检查
 * Each checkCondition item names a program (code) and a rule on its running state (op and
 * threshold, "true"/"false"). A rule without op or threshold reads "= false", so the event fires
 * while the program is not running. Every item is decided on its own, one event per program.
 */
@Component
public class MonitorSoftwareJob extends MonitorJob {

    private static final Logger log = LoggerFactory.getLogger(MonitorSoftwareJob.class);

    private static final String DEFAULT_THRESHOLD = "false";

    @Resource
    private BlackListControlJob blackListControlJob;

    @Override
    protected void startTask(EndpointMonitorConfig config) {
        if (config.getEnabled() == 0) {
            return;
        }

        executeMonitorAttrTask(config, () -> {
            try {
                List<CheckVo> checks = config.getCheckCondition();
                if (CollectionUtil.isEmpty(checks)) {
                    log.warn("软件运行检查未配置软件：{}", config);
                    return;
                }
                List<OSProcess> processes = ApplicationContext.isWindows()
                        ? Collections.emptyList() : OshiUtil.getOs().getProcesses();
                for (CheckVo check : checks) {
                    String program = check.getCode();
                    boolean running = ApplicationContext.isWindows()
                            ? blackListControlJob.isRunningProcess(FileUtil.getName(program))
                            : isRunning(processes, program);
                    log.debug("软件 {} 运行：{}", program, running);
                    decideItem(config, check, running, "软件 " + program + " 运行：{}", DEFAULT_THRESHOLD);
                }
            } catch (Exception e) {
                log.error("MonitorSoftware error", e);
            }
        });
    }

    @Override
    public void startTask(List<EndpointMonitorConfig> configs) {

    }

    /**
     * A program matches a process by its name, by the file name of its executable, or by the
     * executable's full path.
     */
    private static boolean isRunning(List<OSProcess> processes, String program) {
        if (StrUtil.isBlank(program)) {
            return false;
        }
        String fileName = FileUtil.getName(program);
        return processes.stream().anyMatch(process ->
                StrUtil.equalsIgnoreCase(process.getName(), fileName)
                        || StrUtil.equals(process.getPath(), program)
                        || StrUtil.equalsIgnoreCase(FileUtil.getName(process.getPath()), fileName));
    }
}
