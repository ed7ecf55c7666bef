/*
 * Checks that every program named by the active white-list strategy is running on this Windows
 * machine, reports each missing one as an event and, when the strategy asks for it, tries to start
 * them. doWhiteListControl picks the remote strategies, or else the local one, and hands each
 * strategy's parsed message to handleWhiteListControlTask. That method either runs a single check
 * or schedules doWhiteListControlTask on a one-thread executor at the configured interval. The
 * field scheduledFuture holds the one live schedule: a new interval strategy cancels it before
 * rescheduling, and a one-off strategy or missing parameters cancel it outright. Start attempts
 * try several launch routes in a fixed order, using the installed-program cache, and fall back to
 * a shell start.
 */
package com.dortavel.ipcbutlerframe.event.job;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;
import cn.hutool.core.util.ObjectUtil;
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
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.common.context.InstalledProgramCache;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;
import com.dortavel.ipcbutlerframe.event.utils.ProcessExtensionsApqUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * 软件检查-终端白名单
 */
@Component
public class WhiteListControlJob {

    private final static Logger log = LoggerFactory.getLogger(WhiteListControlJob.class);

    /**
     * 默认尝试启动次数 3
     */
    private final static int DEF_TRY_START_TIMES = 3;

    /**
     * Sends the built incident messages; used only by sendWhiteListAbnormalSoftInfo.
     */
    @Resource
    private EventProcessor eventProcessor;

    /**
     * Source of the stored strategies that doWhiteListControl filters.
     */
    @Resource
    private IStrategyService strategyService;

    /**
     * Names the scheduler's threads with a fixed prefix so polling runs can be told apart in
     * thread dumps and logs.
     */
    private static ThreadFactory factory = new ThreadFactoryBuilder().setNamePrefix("whiteList_control_task_").build();
    /**
     * 排除的进程
     */
    private List<String> excludePrograms = ListUtil.of("svchost.exe", "explorer.exe", "dwm.exe", "apq-client.exe",
            "alg.exe","csrss.exe", "ctfmon.exe", "lsass.exe", "nvvsvc.exe", "services.exe", "smss.exe", "winlogon.exe",
            "mstask.exe", "winmgmt.exe", "conhost.exe", "sihost.exe", "dllhost.exe", "smartscreen.exe", "SearchUI.exe",
            "igfxEM.exe", "Taskmgr.exe", "fontdrvhost.exe", "wscript.exe", "taskhostw.exe", "StartMenuExperienceHost.exe",
            "ShellExperienceHost.exe", "SettingSyncHost.exe", "RuntimeBroker.exe", "igfxext.exe", "ApplicationFrameHost.exe",
            "LockApp.exe", "Microsoft.Photos.exe");
    /**
     * 调度线程池
     */
    private ScheduledThreadPoolExecutor schedulerExecutor;

    /**
     * Handle of the current polling schedule, or null when none is active;
     * stopWhiteListControlTask resets it to null so doWhiteListControlContinuouslyTask can tell
     * whether to cancel first.
     */
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Gives a second running check after the tasklist lookup misses a program.
     */
    @Autowired
    private BlackListControlJob blackListControlJob;

    /**
     * Installed programs as maps read through the keys "name", "path" and "startPath"; the start
     * routines need it filled before any launch is tried.
     */
    @Resource
    private InstalledProgramCache installedProgramCache;

    /**
     * 初始化任务
     */
    @PostConstruct
    public void init() {
        // One thread means polling runs never overlap, even when a run's waits outlast the period.
        schedulerExecutor = new ScheduledThreadPoolExecutor(1, factory);
    }

    /**
     * Ends the scheduler's threads and tasks when the application context closes.
     */
    @PreDestroy
    public void destroy() {
        // shutdownNow also interrupts a check that is in progress, such as one sleeping between
        // start retries.
        schedulerExecutor.shutdownNow();
    }

    /**
     * 按已配置的白名单策略执行软件检测
     */
    public void doWhiteListControl() {
        // Loads every stored strategy whose method matches the white-list start method; the local
        // one is told apart below by the exact method "WhiteList_local".
        List<Strategy> strategyList = strategyService.getStrategyByMethodLike(RemoteRpcTask.WHITE_LIST_START.getMethod());
        // 本地和远程只生效一个。其中，优先使用远程配置。
        if (EventApplicationContext.isRemoteConfigEnable()) {
            // Remote mode keeps every matching strategy except the local one, so remote wins when
            // both modes are enabled.
            strategyList = strategyList.stream().filter(strategy -> !"WhiteList_local".equals(strategy.getMethod())).collect(Collectors.toList());
            log.info("软件看门狗-使用远程策略：{}", strategyList);
        } else if (EventApplicationContext.isLocalConfigEnable()) {
            strategyList = strategyList.stream().filter(strategy -> "WhiteList_local".equals(strategy.getMethod())).collect(Collectors.toList());
            log.info("软件看门狗-使用本地策略：{}", strategyList);
        }else {
            //本地、远程都未配置，初始化为空
            strategyList = new ArrayList<>();
        }

        // Returning here leaves any earlier schedule untouched, so a polling task set up before
        // keeps running.
        if (ObjectUtil.isEmpty(strategyList)) {
            return;
        }

        // Strategies are handled in list order; when several use interval reporting, each one
        // cancels the previous schedule, so only the last stays active.
        strategyList.stream().forEach(strategy -> {
            MqttRpcDataMessage mqttRpcDataMessage = JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);

            handleWhiteListControlTask(mqttRpcDataMessage);
        });
    }

    /**
     *  白名单软件检测
     * @param taskMsg 远程下发消息详情
     */
    private void handleWhiteListControlTask(MqttRpcDataMessage taskMsg) {
        String params = taskMsg.getParams();
        // 前端参数缺失，不执行软件检测之Main入口逻辑
        if (StrUtil.isEmpty(taskMsg.getBizRequestId()) || StrUtil.isEmpty(params)) {
            // Without a request id or params there is nothing to run, so any existing polling is
            // cancelled as well.
            stopWhiteListControlTask();
            return ;
        }

        // Params is a JSON object with "condition" (the programs to watch), "action" (1 means try
        // to start) and "reportIncident" (how to report).
        JSONObject taskParams = JSONUtil.parseObj(params);
        // get detection strategy-对应远程配置terminal
        JSONObject condition = taskParams.getJSONObject("condition");
        // get the exact control operation
        Integer action = taskParams.getInt("action");
        RegisterParamDto registerParamDto = JSONUtil.toBean(condition, RegisterParamDto.class);
        // get soft_name/runtime-env
        List<RegisterParamDto.RegisterDetailParamDto> programs = registerParamDto.getPrograms();
        // notify server configInfo
        JSONObject reportIncident = taskParams.getJSONObject("reportIncident");
        // A missing "reportIncident" yields a null config, which takes the one-off branch below.
        IncidentReportConfig reportConfig = JSONUtil.toBean(reportIncident, IncidentReportConfig.class);

        // 上报轮询检测结果，则任务持续检测
        if (reportConfig != null && StrUtil.equals(reportConfig.getReportWay(), "Interval")) {
            // Replaces any existing schedule with one built from this strategy's interval.
            doWhiteListControlContinuouslyTask(action, reportConfig, programs);
        }
        else { // 单次检测上报，之前存在轮询检测，立马停止轮询检测
            // Cancelling first stops an older interval strategy from continuing alongside this
            // one-off check.
            stopWhiteListControlTask();

            doWhiteListControlTask(action, reportConfig, programs);
        }
    }

    /**
     * 白名单软件检测-单次
     * @param action 白名单检测策略 -1（不操作）/ 1（启动）
     * @param reportConfig 服务端通信信息报文
     * @param programs 白名单检测的条件
     */
    private void doWhiteListControlTask(Integer action, IncidentReportConfig reportConfig, List<RegisterParamDto.RegisterDetailParamDto> programs) {
        try {
            // 获取白名单检测中，未启动运行的哨兵程序
            List<String> programNames = programs.stream().map(RegisterParamDto.RegisterDetailParamDto::getName).collect(Collectors.toList());
            // Each name is checked once against a single tasklist snapshot; names that are
            // absolute paths are kept whole in the result so the start step can launch them
            // directly.
            List<String> abnormalSoft = getWhiteListAbnormalSoft(programNames);
            if (CollectionUtil.isEmpty(abnormalSoft)) return;

            // 直接通信媒介Server，告警事件：哨兵程序未启动运行
            sendWhiteListAbnormalSoftInfo(action, abnormalSoft, reportConfig, "发现未启动的软件");
            // Missing programs are always reported, but start attempts follow only when action is
            // 1.
            if (action != 1) return;

            // 尝试启动哨兵程序，最多尝试 DEF_TRY_START_TIMES 次
            List<String> startupFailedSoft = abnormalSoft;
            // Each round restarts only the programs still missing. For example, with [a.exe,
            // b.exe], if a.exe comes up in round one, rounds two and three retry b.exe alone; the
            // loop ends early once the list is empty.
            for (int times = 0; times < DEF_TRY_START_TIMES; times++) {
                if (CollectionUtil.isEmpty(startupFailedSoft)) break;
                startAbnormalSofts(startupFailedSoft);
                // Gives the launched processes five seconds to appear before the list is checked
                // again.
                WaitUtil.waitMilli(5 * 1000);
                // After the loop, only programs still down are reported as failed starts; an empty
                // list sends nothing.
                startupFailedSoft = getWhiteListAbnormalSoft(startupFailedSoft);
            }
            // 直接通信媒介Server，告警事件：哨兵程序启动失败
            sendWhiteListAbnormalSoftInfo(action, startupFailedSoft, reportConfig, "启动失败的软件");
        } catch (Exception e) {
            // Catching everything keeps a scheduled run from throwing, which would stop the
            // fixed-rate task from ever running again.
            log.error("WhiteListControlTask error", e);
        }
    }

    /**
     * 尝试启动哨兵程序列表
     * @param abnormalSoft 白名单检测未启动的哨兵程序
     */
    private void startAbnormalSofts(List<String> abnormalSoft) {
        // Without the cache no route is tried, not even the absolute-path launch, because
        // doAbnormalSoftStart needs this list.
        List<Map<String, String>> programs = installedProgramCache.getPrograms();
        if (CollectionUtil.isEmpty(programs)) {
            log.warn("init installed program cache not ready.");
            return;
        }
        for (String soft : abnormalSoft) {
            doAbnormalSoftStart(programs, soft);
        }
    }

    /**
     * 尝试启动新进程
     * @param programs 系统已安装软件列表
     * @param soft 未启动软件
     */
    private void doAbnormalSoftStart(List<Map<String, String>> programs, String soft) {
        // Becomes true only when one of the routes below reports a successful launch; it decides
        // whether the shell fallback at the end runs.
        boolean startResult = false;
        // 通过绝对路径直接启动进程
        if (StrUtil.isNotEmpty(soft)) {
            Path path = Paths.get(soft);
            // An absolute path ending in ".exe" is launched directly through autoExe.exe in the
            // runtime environment directory. Both paths are quoted so spaces survive.
            if (path.isAbsolute() && StrUtil.endWith(soft, ".exe")) {
                String cmd = "\"" + ApplicationContext.getRuntimeEnvPath() + "autoExe.exe\" " + "\"" + soft + "\"";
                boolean processResult = createProcessAsUser(cmd);
                log.info("execute soft result : {}", processResult);
                // This route returns whatever the launch result, so the installed-program search
                // and the shell fallback are skipped.
                return;
            }
        }
        // 如果软件未启动，根因于 exe 文件丢失或者 已安装软件 不存在，检查哨兵程序是否为已安装软件
        search:
        for (Map<String, String> program : programs) {
            // Registry paths can come wrapped in double quotes, for example "\"C:\\App\"" becomes
            // "C:\\App"; the quotes are stripped before file checks.
            String path = program.get("path");
            if (StrUtil.isNotEmpty(path) && StrUtil.startWith(path, "\"") && StrUtil.endWith(path, "\"")) {
                path = StrUtil.sub(path, 1, path.length() - 1);
            }
            // Matches when the wanted name contains the installed program's name, ignoring case;
            // the search then ends whether or not the start succeeds.
            if (StrUtil.containsIgnoreCase(soft, program.get("name")) && StrUtil.isNotEmpty(path)) {
                startResult = startByRegistryPathAndName(path, soft);
                WaitUtil.waitMilli(1000);
                break;
            }
            // 获取软件的启动路径
            String startPath = program.get("startPath");
            // The start path gets the same quote stripping as the install path.
            if (StrUtil.isNotEmpty(startPath) && StrUtil.startWith(startPath, "\"") && StrUtil.endWith(startPath, "\"")) {
                startPath = StrUtil.sub(startPath, 1, startPath.length() - 1);
            }
            // A start path that contains the wanted name is launched whole if it ends in ".exe".
            if (StrUtil.isNotEmpty(startPath) && StrUtil.containsIgnoreCase(startPath, soft)) {
                if (StrUtil.endWith(startPath, ".exe")) {
                    String cmd = "\"" + ApplicationContext.getRuntimeEnvPath() + "autoExe.exe\" " + "\"" + startPath + "\"";
                    startResult = createProcessAsUser(cmd);
                    WaitUtil.waitMilli(1000);
                    break;
                }
                // Otherwise the start path is split on commas, and the first piece ending in
                // ".exe" is launched. If no piece qualifies, the code falls through to the folder
                // search below.
                List<String> results = StrUtil.split(startPath, ",");
                for (String result : results) {
                    if (StrUtil.endWith(result, ".exe")) {
                        String cmd = "\"" + ApplicationContext.getRuntimeEnvPath() + "autoExe.exe\" " + "\"" + result + "\"";
                        startResult = createProcessAsUser(cmd);
                        WaitUtil.waitMilli(1000);
                        // The label is needed because a plain break would leave only the inner
                        // loop over the comma pieces.
                        break search;
                    }
                }
            }
            // As a last route per program, the install folder is walked recursively for a file
            // whose name equals the wanted name exactly, case included.
            if (StrUtil.isNotEmpty(path)) {
                List<File> files = null;
                try {
                    // A walk that throws is logged and treated like an empty folder, so the loop
                    // moves on to the next program.
                    files = FileUtil.loopFiles(path);
                } catch (Exception e) {
                    log.error("loop path file error.", e);
                }
                if (CollectionUtil.isEmpty(files)) {
                    continue;
                }
                File targetFile = files.stream().filter(file -> StrUtil.equals(file.getName(), soft)).findFirst().orElse(null);
                if (Objects.isNull(targetFile)) {
                    continue;
                }
                try {
                    String cmd = "\"" + ApplicationContext.getRuntimeEnvPath() + "autoExe.exe\" " + "\"" + targetFile.getCanonicalPath() + "\"";
                    startResult = createProcessAsUser(cmd);
                } catch (IOException e) {
                    log.error("find target file canonical path error.", e);
                }
                // The first folder that holds a matching file ends the search, even if its launch
                // failed.
                break;
            }
        }
        // exec command to start exe.
        if (!startResult && !StrUtil.contains(soft, '"')) {
            // The shell fallback is skipped when a route succeeded or when the name holds a double
            // quote, which would break the quoted start argument; 5 is the timeout handed to the
            // command helper.
            List<String> result = CommandExecutionUtil.executeWinCommandWaitTimeout("start \"\" \"" + soft + "\"", 5);
            log.info("start exe result: {}", result);
        }
    }

    /**
     * 通过注册表获取的软件路径启动
     * @param path 注册表软件路径
     * @param name 软件运行程序
     * @return 软件是否启动成功
     */
    private boolean startByRegistryPathAndName(String path, String name) {
        // A missing or nonexistent path fails at once, so the caller's shell fallback can take
        // over.
        if (StrUtil.isEmpty(path) || !FileUtil.exist(path)) {
            log.warn("the target exe path is invalid.");
            return false;
        }
        // 判断获取的路径是否为文件，启动路径为文件，则直接启动
        File pathFile = new File(path);
        // When the registry path is itself a file, that file is launched without looking at the
        // name.
        if (FileUtil.isFile(pathFile)) {
            String cmd = "\"" + ApplicationContext.getRuntimeEnvPath() + "autoExe.exe\" " + "\"" + path + "\"";
            return createProcessAsUser(cmd);
        }
        // 判断启动路径是否包含哨兵程序，包含则启动，不包含则无法判断哨兵程序所在文件夹和其子文件夹下是否存在哨兵程序
        File targetExe = new File(path + name);
        // The name is appended with no separator, so this only hits when the path already ends in
        // one, such as "C:\\App\\" plus "tool.exe".
        if(targetExe.exists()){
            String cmd = "\"" + ApplicationContext.getRuntimeEnvPath() + "autoExe.exe\" " + "\"" + path + name + "\"";
            return createProcessAsUser(cmd);
        }
        // 查找软件所在文件夹或者子文件夹下的启动程序
        List<File> files = FileUtil.loopFiles(path);
        // Searches the whole folder tree for an exact file-name match and takes the first file
        // found.
        File targetFile = files.stream().filter(file -> StrUtil.equals(file.getName(), name)).findFirst().orElse(null);
        if (Objects.isNull(targetFile)) {
            return false;
        }
        try {
            String cmd = "\"" + ApplicationContext.getRuntimeEnvPath() + "autoExe.exe\" " + "\"" + targetFile.getCanonicalPath() + "\"";
            return createProcessAsUser(cmd);
        } catch (IOException e) {
            log.error("find target file canonical path error.", e);
            return false;
        }
    }

    /**
     * 以用户身份创建新进程，返回 1 视为成功
     */
    private boolean createProcessAsUser(String cmd) {
        // The native helper returns 1 on success; every other value is reported as a failure.
        int result = ProcessExtensionsApqUtil.apq_CreateProcessAsUser(cmd);
        return result == 1;
    }

    /**
     * 白名单软件检测-持续轮训
     * @param action 白名单检测策略 -1（不操作）/ 1（启动）
     * @param reportConfig 服务端通信信息报文
     * @param programs 白名单检测的条件
     */
    private void doWhiteListControlContinuouslyTask(Integer action, IncidentReportConfig reportConfig, List<RegisterParamDto.RegisterDetailParamDto> programs) {
        // When a schedule exists it is cancelled before the new one starts, so at most one polling
        // task runs.
        if (Objects.isNull(scheduledFuture)) {
            startWhiteListControlTask(action, reportConfig, programs);
            return;
        }
        stopWhiteListControlTask();
        startWhiteListControlTask(action, reportConfig, programs);
    }

    /**
     * 启动自动运行软件检测轮询战术任务
     */
    private void startWhiteListControlTask(Integer action, IncidentReportConfig reportConfig, List<RegisterParamDto.RegisterDetailParamDto> programs) {
        // Runs the first check at once, then repeats at the parsed interval in the config's time
        // unit. A non-numeric interval throws NumberFormatException before anything is scheduled.
        scheduledFuture = schedulerExecutor.scheduleAtFixedRate(() -> doWhiteListControlTask(action, reportConfig, programs), 0, Long.parseLong(reportConfig.getReportInterval()), reportConfig.getTimeUnit());
    }

    /**
     * Returns the subset of the given names that are not running, keeping each name exactly as
     * given. For example, "C:\\Tools\\a.exe" is checked as "a.exe" but returned as the full path.
     */
    private List<String> getWhiteListAbnormalSoft(List<String> programNames){
        List<String> abnormalSoft = new ArrayList<>();
        List<String> localRunningSoft = getLocalRunningSoft();
        for (String name : programNames) {
            log.info("start to check the software:{} is running normally.", name);
            String softName = name;
            Path path = Paths.get(name);
            if(path.isAbsolute()){
                softName = path.toFile().getName();
            }
            log.info("the software name is :{}",softName);
            // The user-process snapshot is checked first, ignoring case; the black-list job's
            // check is asked only when that misses.
            if(isContainLocalRunningSoft(localRunningSoft,softName)){
                log.info("the local running soft is contains the soft.");
                continue;
            }
            if(blackListControlJob.isRunningProcess(softName)){
                log.info("the software: {} is running.", softName);
                continue;
            }
            abnormalSoft.add(name);
        }
        return abnormalSoft;
    }
    /**
     * Compares image names without regard to case, since Windows file names are case-insensitive.
     */
    private boolean isContainLocalRunningSoft(List<String> localRunningSoft,String softName){
        return localRunningSoft.stream().anyMatch(runningSoft ->
                StrUtil.equalsIgnoreCase(runningSoft, softName));
    }
    // 获取本地正在运行的软件列表
    private List<String> getLocalRunningSoft() {
        // Lists processes as CSV, filtering out several system and service accounts by user name.
        String cmd = "cmd /c tasklist -fi " +
                "\"USERNAME ne NT AUTHORITY\\SYSTEM\" " +
                "-fi \"USERNAME ne NT AUTHORITY\\NETWORK SERVICE\" " +
                "-fi \"USERNAME ne NT AUTHORITY\\LOCAL SERVICE\" " +
                "-fi \"USERNAME ne Window Manager\\UMFD-0\" " +
                "-fi \"USERNAME ne Font Driver Host\\UMFD-1\" " +
                "-fi \"USERNAME ne Font Driver Host\\DWM-1\" " +
                "-fi \"USERNAME ne 暂缺\" " +
                "/fo csv";
        List<String> results = CommandExecutionUtil.executeWinCommand(cmd);
        // Each CSV row starts with the quoted image name, so the text between the first quote and
        // the first "\",\"" is that name; for example "\"notepad.exe\",\"1234\",..." gives
        // notepad.exe. The header row passes too, and its first column is kept.
        return results.stream()
                .filter(line -> line.contains("\",\""))
                .map(line -> line.substring(1, line.indexOf("\",\"")).trim())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 直接通信媒介Server，告警事件：哨兵程序启动策略检测
     * @param action 白名单检测策略 -1（不操作）/ 1（启动）
     * @param abnormalSoft 发生问题的可疑软件
     * @param reportConfig 服务端通信信息报文
     * @param outlierDesc 异常描述
     */
    private void sendWhiteListAbnormalSoftInfo (Integer action, List<String> abnormalSoft, IncidentReportConfig reportConfig, String outlierDesc) {
        // An empty list sends nothing, which lets callers pass the retry result without checking
        // it.
        if (CollectionUtil.isEmpty(abnormalSoft)) return;
        // The incident fields come from the report config, and actionType depends on whether
        // action is 1.
        EventMessage eventMessage = EventMessage.builder()
                .requestId(22)
                .methodName(Incident.WHITE_LIST.getIdentifier())
                .params(EventMessage.EventMessageDetail
                        .builder()
                        .reportIncidentName(reportConfig.getReportIncidentName())
                        .reportIncidentClass(reportConfig.getReportIncidentClass())
                        .reportIncidentLevel(reportConfig.getReportIncidentLevel())
                        .reportIncidentType(reportConfig.getReportIncidentType())
                        .reportIncidentSubType(reportConfig.getReportIncidentSubType())
                        .actionType(action == 1 ? "尝试启动并记录" : "记录")
                        .result("success")
                        .build()
                        .init())
                .build();

        // One message object is reused: each program adds a "wbl" detail and replaces the
        // description before it is sent, so three programs give three events.
        for (String softData : abnormalSoft) {
            ((EventMessage.EventMessageDetail) eventMessage.getParams()).addMessageDetail("wbl", softData);
            ((EventMessage.EventMessageDetail) eventMessage.getParams()).setOutlierDesc(outlierDesc + ": " + softData);
            eventProcessor.sendEvent(eventMessage);
            log.info("存在软件检测接口扫描告警，上报告警事件: mapData:{}", eventMessage);
            // Spaces the sends 500 ms apart, so a long list slows the whole check by half a second
            // per program.
            WaitUtil.waitMilli(500);
        }
    }

    /**
     * 停止自动运行软件检测轮询任务
     */
    public void  stopWhiteListControlTask() {
        // Safe to call when nothing is scheduled; it is then a no-op.
        if (Objects.nonNull(scheduledFuture)) {
            // Passing false lets a check that is already running finish instead of interrupting
            // its waits.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

}
