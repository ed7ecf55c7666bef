/*
 * Checks whether configured blacklisted programs are running on Windows, can kill them, and
 * reports any it finds as incident events. doBlackListControl loads the strategies for
 * BLACK_LIST_START and passes each parsed message to handleBlackListControlTask. That method
 * either runs one check on the caller's thread or schedules the check to repeat on a single-thread
 * executor. The only repeating schedule is held in scheduledFuture, and each new request cancels
 * the previous one, so at most one schedule is active. A request without bizRequestId or params
 * acts as a stop, and init must have run before anything is scheduled.
 */
package com.dortavel.ipcbutlerframe.event.job;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.RegisterParamDto;
import com.dortavel.ipcbutlercommon.common.entity.IncidentReportConfig;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.Incident;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BlackListControlJob {

    private static final Logger log = LoggerFactory.getLogger(BlackListControlJob.class);

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    private IStrategyService strategyService;

    /**
     * Static, so it is shared by all instances; the threads it creates get the name prefix
     * blackList_control_task_.
     */
    private static ThreadFactory factory = new ThreadFactoryBuilder().setNamePrefix("blackList_control_task_").build();

    /**
     * One worker thread, and every scheduled check runs on it.
     */
    private ScheduledThreadPoolExecutor schedulerExecutor;

    /**
     * Handle of the current repeating check, or null when none is scheduled; only the start and
     * stop methods replace it.
     */
    private ScheduledFuture<?> scheduledFuture;

    @PostConstruct
    public void init() {
        schedulerExecutor = new ScheduledThreadPoolExecutor(1, factory);
    }

    public void doBlackListControl() {
        List<Strategy> strategyList = strategyService.getStrategyByMethodLike(RemoteRpcTask.BLACK_LIST_START.getMethod());
        if (CollUtil.isEmpty(strategyList)) {
            return;
        }
        strategyList.stream().forEach(strategy -> {
            MqttRpcDataMessage mqttRpcDataMessage = JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
            handleBlackListControlTask(mqttRpcDataMessage);
        });
    }

    private void handleBlackListControlTask(MqttRpcDataMessage taskMsg) {
        String params = taskMsg.getParams();
        // A missing bizRequestId or missing params is treated as a stop request: any repeating
        // check is cancelled and no check runs.
        if (StrUtil.isEmpty(taskMsg.getBizRequestId())
                || StrUtil.isEmpty(params)) {
            stopBlackListControlTask();
            return;
        }
        // params is a JSON object with condition (the program list), reportIncident (the report
        // settings) and action (1 means block and record; any other value means record only).
        JSONObject taskParams = JSONUtil.parseObj(params);
        JSONObject condition = taskParams.getJSONObject("condition");
        JSONObject reportIncident = taskParams.getJSONObject("reportIncident");
        Integer action = taskParams.getInt("action");

        RegisterParamDto registerParamDto = JSONUtil.toBean(condition, RegisterParamDto.class);
        IncidentReportConfig reportConfig = JSONUtil.toBean(reportIncident, IncidentReportConfig.class);
        List<RegisterParamDto.RegisterDetailParamDto> programs = registerParamDto.getPrograms();

        // reportWay "Interval" starts or replaces the repeating check; any other value cancels it
        // and runs a single check now, on this thread.
        if (StrUtil.equals(reportConfig.getReportWay(), "Interval")) {
            doBlackListControlContinuouslyTask(action, reportConfig, programs);
        } else {
            stopBlackListControlTask();
            doBlackListControlTask(action, reportConfig, programs);
        }
    }

    private void doBlackListControlTask(Integer action, IncidentReportConfig reportConfig, List<RegisterParamDto.RegisterDetailParamDto> programs) {
        // Catches every exception so a failing run is only logged. With a fixed-rate schedule, a
        // thrown exception would suppress all later runs.
        try {
            List<String> abnormalSoft = getBlackListAbnormalSoft(programs);
            // 1:阻止并记录
            if (action == 1) {
                abnormalSoft.forEach(this::killAbnormalSoft);
            }
            sendBlackListAbnormalSoftInfo(action, abnormalSoft, reportConfig);
        } catch (Exception e) {
            log.error("BlackListControlTask error", e);
        }
    }

    private void doBlackListControlContinuouslyTask(Integer action, IncidentReportConfig reportConfig, List<RegisterParamDto.RegisterDetailParamDto> programs) {
        // Both branches end in a fresh start; the else branch first cancels the old schedule so
        // that its handle is not lost.
        if (Objects.isNull(scheduledFuture)) {
            startBlackListControlTask(action, reportConfig, programs);
        } else {
            stopBlackListControlTask();
            startBlackListControlTask(action, reportConfig, programs);
        }
    }

    private void startBlackListControlTask(Integer action, IncidentReportConfig reportConfig, List<RegisterParamDto.RegisterDetailParamDto> programs) {
        // The first run is immediate (delay 0), and later runs repeat every reportInterval units
        // using the captured action, config and program list. Example: reportInterval "30" with
        // TimeUnit.SECONDS runs at 0, 30 and 60 s. reportInterval must parse as a long; otherwise
        // Long.parseLong throws NumberFormatException and nothing is scheduled.
        scheduledFuture = schedulerExecutor.scheduleAtFixedRate(
                () -> doBlackListControlTask(action, reportConfig, programs),
                0, Long.parseLong(reportConfig.getReportInterval()), reportConfig.getTimeUnit()
        );
    }

    private List<String> getBlackListAbnormalSoft(List<RegisterParamDto.RegisterDetailParamDto> programs) {
        List<String> abnormalSoft = new ArrayList<>();
        // Names are trimmed and checked in list order, and a name listed twice appears twice in
        // the result if it is running.
        for (RegisterParamDto.RegisterDetailParamDto program : programs) {
            String name = StrUtil.trim(program.getName());
            if (isRunningProcess(name)) {
                abnormalSoft.add(name);
            }
        }
        return abnormalSoft;
    }

    private void sendBlackListAbnormalSoftInfo(Integer action, List<String> abnormalSoft, IncidentReportConfig reportConfig) {
        if (CollectionUtil.isEmpty(abnormalSoft)) {
            return;
        }
        // outlierDesc gets the whole list as text, for example "[a.exe, b.exe]". actionType gets
        // the block-and-record label for action 1 and the record label otherwise.
        EventMessage eventMessage = EventMessage.builder()
                .requestId(2)
                .methodName(Incident.BLACK_LIST.getIdentifier())
                .params(EventMessage.EventMessageDetail.builder()
                        .reportIncidentName(reportConfig.getReportIncidentName())
                        .reportIncidentLevel(reportConfig.getReportIncidentLevel())
                        .reportIncidentClass(reportConfig.getReportIncidentClass())
                        .reportIncidentType(reportConfig.getReportIncidentType())
                        .reportIncidentSubType(reportConfig.getReportIncidentSubType())
                        .outlierDesc(abnormalSoft.toString())
                        .actionType(action == 1 ? "阻止并记录" : "记录")
                        .result("success")
                       .build().init()
                ).build();
        // A single EventMessage is reused: for each program, a "wbl" detail is added to its params
        // and the same message is sent, so two running programs mean two sends.
        for (String softData : abnormalSoft) {
            ((EventMessage.EventMessageDetail) eventMessage.getParams()).addMessageDetail("wbl", softData);
            eventProcessor.sendEvent(eventMessage);
            log.info("存在软件检测接口扫描告警，上报告警事件: mapData:{}", eventMessage);
        }
    }

    private void stopBlackListControlTask() {
        if (Objects.nonNull(scheduledFuture)) {
            // cancel(false) lets a check that is already running finish; clearing the field marks
            // that no schedule is active.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    private static boolean isValidImageName(String processName) {
        // Rejects empty names and any name containing a double quote, percent sign, CR or LF,
        // because the name is placed inside a double-quoted argument of the tasklist and taskkill
        // commands.
        return StrUtil.isNotEmpty(processName) && !StrUtil.containsAny(processName, '"', '%', '\r', '\n');
    }

    public boolean isRunningProcess(String processName) {
        if (!isValidImageName(processName)) {
            log.warn("Invalid process name: {}", processName);
            return false;
        }
        // The imagename eq filter limits the CSV output to processes with exactly that image name,
        // and any output line containing the name, ignoring case, counts as running; for example,
        // a CSV row for notepad.exe contains "notepad.exe".
        String cmd = "tasklist -fo csv -fi \"imagename eq " + processName + '\"';
        List<String> results = CommandExecutionUtil.executeWinCommand(cmd);
        for (String result : results) {
            if (StrUtil.containsIgnoreCase(result, processName)) {
                return true;
            }
        }
        return false;
    }

    public void killAbnormalSoft(String processName) {
        if (!isValidImageName(processName)) {
            log.warn("Invalid process name: {}", processName);
            return;
        }
        // /F forces termination and /IM selects by image name, so every process with that name is
        // ended; the output is only logged.
        String cmd = "taskkill /F /IM \"" + processName + "\"";
        List<String> result = CommandExecutionUtil.executeWinCommand(cmd);
        log.info("Killing program in progress: {}， result: {}", processName, result);
    }
}
