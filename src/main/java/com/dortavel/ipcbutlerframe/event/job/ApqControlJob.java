/*
 * Runs hardware port checks for one hardware name at a time against a strategy from the strategy
 * service, and reports abnormal hardware as control_warning events through EventProcessor.
 * controlProgramTask loads the remote or local strategy, turns its reportIncident section into
 * IncidentReportConfig objects keyed by hardware key, checks the conditions matching hwName, sends
 * one event per abnormal key, and then passes the results to adjustRepeatSendEventSchedule. That
 * method keeps one fixed-rate task per hardware key for "Interval" reporting, all on a
 * single-thread scheduler. It cancels a task when its key recovers, switches to "trigger" or
 * changes frequency. Checks and repeat tasks share abnormalHardware, repeatSendEventSchedulerPools
 * and oldReportConfigs, and init must run first because it creates the scheduler.
 */
package com.dortavel.ipcbutlerframe.event.job;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.HwPortControllerDto;
import com.dortavel.ipcbutlercommon.common.entity.IncidentReportConfig;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;
import com.dortavel.ipcbutlerframe.event.utils.HwPortControllerUtil;
import com.dortavel.ipcbutlerframe.event.utils.USBCheck;
import com.dortavel.ipcbutlerframe.event.utils.win.IDeviceChangeCallbackImpl;
import com.dortavel.ipcbutlerframe.event.utils.win.NetChangeCallbackImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * hwPort端口检测, 安全策略端口检测 计划任务
 */
@Component
public class ApqControlJob {

    private static final Logger log = LoggerFactory.getLogger(ApqControlJob.class);

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    private IStrategyService strategyService;

    @Autowired
    private IDeviceChangeCallbackImpl devHotSwapCallback;

    @Autowired
    private NetChangeCallbackImpl netChangeCallback;

    // 当前ApqControlJob的定时任务调度器
    private ScheduledExecutorService scheduler;

    private static ThreadFactory factory = new ThreadFactoryBuilder()
            .setNamePrefix("report_control_task_")
            .build();

    // 各硬件最近一次检测获取的异常硬件信息
    private Map<String, Object> abnormalHardware = new ConcurrentHashMap<>();

    // 不同异常硬件重复发送事件线程池
    private Map<String, ScheduledFuture<?>> repeatSendEventSchedulerPools = new ConcurrentHashMap<>();

    // 硬件重复发送事件调度器线程池
    private ScheduledThreadPoolExecutor schedulerExecutor;

    // 硬件监控调度器
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Holds the last report config applied for each hardware key; the next check compares against
     * it to see whether the Interval frequency changed. It is written only at the end of
     * adjustRepeatSendEventSchedule's per-key step.
     */
    private Map<String, IncidentReportConfig> oldReportConfigs = new HashMap<>();

    @PostConstruct
    public void init() {
        USBCheck.getAddUSB();
        // The pool has one core thread, so every repeat send task runs in turn on it;
        // controlProgramTask depends on this executor existing before it schedules anything.
        schedulerExecutor = new ScheduledThreadPoolExecutor(1, factory);
        // The DLL's register calls block while they watch, so each runs on its own daemon thread.
        if (ApplicationContext.isWindows() && ApqHwController.initApqHwControl()) {
            ThreadUtil.newThread(() -> ApqHwController.registerNormalDeviceNotification(devHotSwapCallback), "apq_dev_notification", true).start();
            ThreadUtil.newThread(() -> ApqHwController.registerNetworkDeviceNotification(netChangeCallback), "apq_net_notification", true).start();
        }
    }

    /**
     * Ends the scheduler's threads and tasks when the application context closes.
     */
    @PreDestroy
    public void destroy() {
        schedulerExecutor.shutdownNow();
    }

    /**
     * With a future, cancels only that task and lets a send already running finish. With null,
     * cancels every repeat task with interruption but leaves their entries in
     * repeatSendEventSchedulerPools. adjustRepeatSendEventSchedule later finds those entries done
     * and, for Interval configs, schedules anew.
     */
    public void stopScheduledFuture(ScheduledFuture<?> scheduledFuture) {
        if (Objects.nonNull(scheduledFuture)){
            scheduledFuture.cancel(false);
        }else if (!repeatSendEventSchedulerPools.isEmpty()) {
            repeatSendEventSchedulerPools.values().stream().forEach(future->{
                future.cancel(true);
            });
        }
    }

    /**
     * 端口检测合并任务
     */
    public void controlProgramTask(String hwName) {

        // 从策略库获取针对硬件监控任务
        Strategy strategy = null;
        // Remote config takes precedence over local. With neither enabled, strategy stays null and
        // all repeat tasks are cancelled below.
        if (EventApplicationContext.isRemoteConfigEnable()) {
            strategy = strategyService.getStrategyByMethod("controll_4_merge");
            log.info("硬件管控-使用远程策略：{}", strategy);
        } else if (EventApplicationContext.isLocalConfigEnable()) {
            strategy = strategyService.getStrategyByMethod("controll_local");
            log.info("硬件管控-使用本地策略：{}", strategy);
        }
        // Each check from here down to the condition array cancels all repeat tasks and returns,
        // so clearing the strategy at any level stops the interval reports.
        if (Objects.isNull(strategy)) {
            log.info("未获取到获取硬件监控配置");
            stopScheduledFuture(null);
            return;
        }
        // The strategy stores a serialized MqttRpcDataMessage whose params string is itself JSON
        // holding condition, action and reportIncident.
        MqttRpcDataMessage body = JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
        String params = body.getParams();
        if (StrUtil.isEmpty(params)) {
            log.info("未获取到获取硬件监控配置");
            stopScheduledFuture(null);
            return;
        }

        Long sendTime = body.getSendTime();
        log.info("执行硬件监控, sendTime:{}, params:{}", sendTime, params);

        JSONObject taskParams = JSONUtil.parseObj(params);
        if (Objects.isNull(taskParams) || taskParams.isEmpty()) {
            log.info("硬件监控配置已被清空");
            stopScheduledFuture(null);
            return;
        }

        JSONArray condition = taskParams.getJSONArray("condition");
        Integer action = taskParams.getInt("action");
        if (CollectionUtil.isEmpty(condition)) {
            log.info("硬件监控配置已被清空");
            stopScheduledFuture(null);
            return;
        }

        // 上报策略
        JSONObject mergeReportIncident = taskParams.getJSONObject("reportIncident");
        // 将每项上报配置转换为IncidentReportConfig并记录其标识
        mergeReportIncident.entrySet().stream().forEach(reportEntry -> {
            // Each value is replaced in place by an IncidentReportConfig whose identifier is its
            // own key. Later lookups by hardware key then return a config that
            // sendHwPortControllerEvent can match against the abnormal key.
            IncidentReportConfig reportConfig = JSONUtil.toBean((JSONObject) reportEntry.getValue(), IncidentReportConfig.class);
            reportConfig.setReportIncidentIdentifier(reportEntry.getKey());
            mergeReportIncident.set(reportEntry.getKey(), reportConfig);
        });

        List<HwPortControllerDto> hwPortControllerDtos = new ArrayList<>();
        if (EventApplicationContext.isRemoteConfigEnable()) {
            hwPortControllerDtos = JSONUtil.toList(condition, HwPortControllerDto.class);
        } else if (EventApplicationContext.isLocalConfigEnable()) {
            // Local conditions are adapted to DTOs, and their comma-joined keys are also
            // registered one by one in mergeReportIncident.
            hwPortControllerDtos = HwPortControllerUtil.adapterLocalConfigConditionToHwDtos(condition);
            if (EventApplicationContext.isLocalConfigEnable()) {
                adapterLocalConfigConditionToMergeReportIncident(condition, mergeReportIncident);
            }
        }

        // 执行端口扫描
        try {
            String infoStr = "";
            Map<String, Object> mapRequest = new HashMap<>();
            // Only conditions whose key names the hardware given to this run are checked. Abnormal
            // results collect in mapRequest keyed by hardware key, and infoStr ends up holding the
            // text from the last matching check.
            for (HwPortControllerDto hwPortControllerDto : hwPortControllerDtos) {
                if (!Objects.equals(hwPortControllerDto.getKey().getName(), hwName)) {
                    continue;
                }
                infoStr = HwPortControllerUtil.doHwPortControllerNew(hwPortControllerDto, mapRequest, action);
            }

            // 发送上报事件
            if (!mapRequest.isEmpty()) {
                // Copied to an effectively final local so the lambda can use it; every abnormal
                // key in this run is sent with this same description.
                String finalInfoStr = infoStr;
                mapRequest.entrySet().forEach(entry -> {
                    String hwKey = entry.getKey();
                    log.info("硬件监控检测到异常：{}", hwKey);
                    IncidentReportConfig reportConfig = mergeReportIncident.get(hwKey, IncidentReportConfig.class);
                    // Each abnormal key is sent on its own, using the report config registered
                    // under that key.
                    sendHwPortControllerEvent(MapUtil.of(entry.getKey(), entry.getValue()), reportConfig, finalInfoStr);
                });
            }
            // 处理重复发送事件
            adjustRepeatSendEventSchedule(hwName, mapRequest, mergeReportIncident);
        } catch (Exception e) {
            // Any exception while checking, sending or rescheduling ends this run, and only its
            // message is logged.
            log.error("APQ_HWPORT ERROR: {}", e.getMessage());
        }
    }

    /**
     * Called after every check of hwName, even when no hardware is abnormal, so that recovered
     * keys lose their repeat tasks.
     */
    private void adjustRepeatSendEventSchedule(String hwName, Map<String, Object> mapRequest, JSONObject mergeReportIncident) {
        // Repeat tasks read this field when they fire, so each later send uses the result of the
        // latest check of its hardware; a check of other hardware leaves it.
        this.abnormalHardware.putAll(mapRequest);
        // 收到异常硬件信息，再处理
        Set<String> currentHardwareAbnormalKeys = mapRequest.keySet();
        // Repeat-task keys must be DeviceHardwareEnum constant names, since valueOf below throws
        // for any other name and that ends the run in controlProgramTask's catch. Keys that belong
        // to other hardware are left alone even when they are absent from mapRequest.
        Set<String> sendingEventHardwareKeys = repeatSendEventSchedulerPools.keySet();
        // A key of the checked hardware with a running repeat task that was not reported abnormal
        // this time has recovered. Its task is cancelled and its entry removed.
        List<String> notHappened = sendingEventHardwareKeys.stream()
                .filter(hwKey -> !currentHardwareAbnormalKeys.contains(hwKey)
                        && Objects.equals(HwPortControllerDto.DeviceHardwareEnum.valueOf(hwKey).getName(), hwName))
                .collect(Collectors.toList());
        if (!notHappened.isEmpty()) {
            notHappened.stream().forEach(hwKey -> {
                ScheduledFuture<?> scheduledFuture = repeatSendEventSchedulerPools.get(hwKey);
                stopScheduledFuture(scheduledFuture);
                repeatSendEventSchedulerPools.remove(hwKey);
            });
        }

        // 处理现在的异常hwKey
        if (!mapRequest.isEmpty()) {
            mapRequest.entrySet().forEach(entry -> {
                String key = entry.getKey();
                log.info("硬件监控检测到异常：{}", key);
                IncidentReportConfig reportConfig = mergeReportIncident.get(key, IncidentReportConfig.class);
                ScheduledFuture<?> scheduledFuture = repeatSendEventSchedulerPools.get(key);
                IncidentReportConfig oldReportConfig = oldReportConfigs.get(key);
                // A running task is kept for an Interval config whose frequency is unchanged. It
                // is dropped for trigger, which only sends on detection, and for Interval when the
                // frequency changed. An Interval config without a running task gets a new one.
                if (Objects.nonNull(scheduledFuture)&&
                        (StrUtil.equals(reportConfig.getReportWay(),"trigger")
                    || (StrUtil.equals(reportConfig.getReportWay(), "Interval") && reportConfig.isChangeReportFrequency(oldReportConfig))
                )) {
                    stopScheduledFuture(scheduledFuture);
                    repeatSendEventSchedulerPools.remove(key);
                }
                // A done future counts as absent, which covers tasks cancelled by
                // stopScheduledFuture(null) whose entries remain in the map.
                if (StrUtil.equals(reportConfig.getReportWay(), "Interval") && (Objects.isNull(scheduledFuture)
                        || scheduledFuture.isDone() || reportConfig.isChangeReportFrequency(oldReportConfig))) {
                    // Sends at once and then every reportInterval in the config's time unit; for
                    // example, "30" with seconds sends now, after 30 s, after 60 s and so on.
                    // Long.parseLong throws for a non-numeric interval.
                    ScheduledFuture<?> scheduledFutureNew = schedulerExecutor.scheduleAtFixedRate(
                            new SendHwPortControlEvent(reportConfig),
                            0, Long.parseLong(reportConfig.getReportInterval()), reportConfig.getTimeUnit());
                    repeatSendEventSchedulerPools.put(key, scheduledFutureNew);
                }
                // Stored even for trigger configs, so the next check compares its config against
                // the one used this time.
                oldReportConfigs.put(key, reportConfig);
            });
        }
    }

    /**
     * No hardware snapshot is captured when the task is scheduled. Each run sends from the shared
     * abnormalHardware field, which holds the latest result of each hardware key.
     */
    private class SendHwPortControlEvent implements Runnable {
        private IncidentReportConfig reportConfig;

        public SendHwPortControlEvent(IncidentReportConfig reportConfig) {
            this.reportConfig = reportConfig;
        }

        @Override
        public void run() {
            // The empty description makes sendHwPortControllerEvent use its fixed outlier text,
            // and the config's identifier picks which key of the shared map is sent.
            sendHwPortControllerEvent(abnormalHardware, reportConfig, "");
        }
    }

    /**
     * 发送端口扫描事件封装
     */
    private void sendHwPortControllerEvent(Map<String, Object> mapRequest, IncidentReportConfig reportConfig, String outlierDesc) {

        // An empty map sends nothing, for example a repeat task firing while abnormalHardware
        // holds no entries.
        if (MapUtil.isEmpty(mapRequest)) {
            return;
        }

        log.debug("存在硬件接口扫描告警，上报硬件监控异常告警事件: mapData:{}, use config：{}", mapRequest, reportConfig);
        // Only the key equal to the config's identifier is sent. Other keys in the map, as in the
        // shared abnormalHardware, are left for their own configs.
        Optional<String> willSend = mapRequest.keySet().stream()
                .filter(key -> StrUtil.equals(key, reportConfig.getReportIncidentIdentifier()))
                .findFirst();

        if (willSend.isPresent()) {
            String key = willSend.get();
            // A one-entry map, so the event details carry just the matched key and its check
            // result.
            Map<String, Object> willSendResult = new HashMap<String, Object>(1) {{put(key , mapRequest.get(key));}};
            EventMessage eventMessage;
            // Both branches build the same control_warning event with request id 3 and differ only
            // in outlierDesc: they use the check's text, or the fixed text when the caller passes
            // an empty string, as repeat tasks do.
            if (!Objects.equals(outlierDesc, "")) {
                eventMessage = EventMessage.builder()
                        .requestId(3)
                        .methodName("control_warning")
                        .params(EventMessage.EventMessageDetail.builder()
                                .reportIncidentName(reportConfig.getReportIncidentName())
                                .reportIncidentLevel(reportConfig.getReportIncidentLevel())
                                .reportIncidentType(reportConfig.getReportIncidentType())
                                .reportIncidentSubType(reportConfig.getReportIncidentSubType())
                                .outlierDesc(outlierDesc)
                                .reportIncidentClass(reportConfig.getReportIncidentClass())
                                .actionType("执行")
                                .result("success")
                                .build()
                                .init()
                                .addMessageDetails(willSendResult)).build();
            } else {
                eventMessage = EventMessage.builder()
                        .requestId(3)
                        .methodName("control_warning")
                        .params(EventMessage.EventMessageDetail.builder()
                                .reportIncidentName(reportConfig.getReportIncidentName())
                                .reportIncidentLevel(reportConfig.getReportIncidentLevel())
                                .reportIncidentType(reportConfig.getReportIncidentType())
                                .reportIncidentSubType(reportConfig.getReportIncidentSubType())
                                .outlierDesc("接口管控")
                                .reportIncidentClass(reportConfig.getReportIncidentClass())
                                .actionType("执行")
                                .result("success")
                                .build()
                                .init()
                                .addMessageDetails(willSendResult)).build();
            }
            log.info("存储事件:{}", eventMessage);
            eventProcessor.sendEvent(eventMessage);
        } else {
            // Reached when the config's identifier is not a key of the map, so nothing is sent.
            log.warn("use config: {} sendEvent but not found data {}", reportConfig, mapRequest);
        }
    }

    /**
     * 将本地配置中逗号分隔的key拆分, 各自对应其分类的上报配置
     */
    public static void adapterLocalConfigConditionToMergeReportIncident(JSONArray condition, JSONObject mergeReportIncident) {
        // For a condition key such as "A,B" with categorize "C", the config stored under "C" is
        // also registered under "A" and under "B". Keys without a comma are left as they are. The
        // config under "C" is read as an IncidentReportConfig, which controlProgramTask prepares
        // by converting reportIncident first.
        List<HwPortControllerDto> dtos = new ArrayList<>();
        condition.stream().forEach(condItem -> {
            String key = (String) ((JSONObject)condItem).get("key");
            if (key.contains(",")) {
                IncidentReportConfig reportConfig = mergeReportIncident.get((((JSONObject) condItem).get("categorize", String.class)), IncidentReportConfig.class);
                Arrays.stream(key.split(",")).forEach(keyPart -> {
                    reportConfig.setReportIncidentIdentifier(keyPart);
                    mergeReportIncident.set(keyPart,reportConfig);
                });
            }
        });
    }
}
