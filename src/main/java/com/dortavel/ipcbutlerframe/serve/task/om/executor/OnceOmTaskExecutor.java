/*
 * Runs an OM task either at once on the calling thread or on a cron schedule. Each run updates the
 * task row and execution records through the task service, sets the status in the shared
 * ApplicationTaskContext, and sends MQTT start and finish messages. Between those messages it runs
 * every sub task's template in list order, either as a script or as a file backup that stays local
 * or is zipped and uploaded over FTP. One start timestamp, added to the task key, forms the
 * progress record key that links the execution record to its script records. Subclasses reuse
 * executeTask, the message helpers and getSourceFileDownloadRecords.
 */
package com.dortavel.ipcbutlerframe.serve.task.om.executor;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.common.entity.Task;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTaskSubExecuteType;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTemplate;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTemplateType;
import com.dortavel.ipcbutlercommon.common.entity.om.OperationalResource;
import com.dortavel.ipcbutlercommon.common.entity.om.SubOmTask;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.common.utils.SevenZipUtil;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.ftp.FtpService;
import com.dortavel.ipcbutlercommon.ftp.impl.FtpServiceImpl;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlerframe.api.service.FileBackupService;
import com.dortavel.ipcbutlerframe.api.service.IOmTaskService;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.serve.context.ApplicationTaskContext;
import com.dortavel.ipcbutlerframe.serve.task.om.OmTaskExecutor;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OnceOmTaskExecutor implements OmTaskExecutor {
    private static final Logger log = LoggerFactory.getLogger(OnceOmTaskExecutor.class);

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private IPahoMqttService pahoMqttService;

    @Autowired
    private IOmTaskService omTaskServiceImpl;

    @Resource
    private FileBackupService fileBackupService;
    @Resource
    private ISysSettingService sysSettingService;

    @Override
    public void execute(OmTask omTask) {
        OmTaskSubExecuteType subExecuteType =omTask.getSubExecuteType();
        switch (subExecuteType){
            case IMMEDIATELY:
                //register the task into the context
                ApplicationTaskContext.getInstance().addTask(omTask.getTaskKey(false),omTask);
                // Runs synchronously, so the caller is blocked for every sub task plus the 5
                // second wait before the finish message.
                handleImmediatelyTask(omTask);
                break;
            case TIMED:
                //register the task into the context
                ApplicationTaskContext.getInstance().addTask(omTask.getTaskKey(false),omTask);
                handleTimedTask(omTask);
                break;
            default:
                log.warn("Unsupported subtask type");
                break;
        }
    }

    /**
     * Steps run in this order: mark the row RUNNING, read it back for download times, add the
     * execution record, set the context status, send start, run the sub tasks, send finish, then
     * mark context and row FINISH and stamp the record's finish time. With key "K" and start 1000,
     * the record key is "K1000" and all the later updates look it up by that string.
     */
    private void handleImmediatelyTask(OmTask omTask) {
        // One timestamp serves as latestExecutionTime, the record's start time and the key suffix,
        // so all three agree.
        Long startTime =System.currentTimeMillis();
        // update om task
        omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(omTask.getSn()).latestExecutionTime(startTime).status(TaskStatus.RUNNING).build());
        // query download source file time
        OmTaskDto omTaskDto = omTaskServiceImpl.getOmTaskBySn(omTask.getSn());
        // add om task execution record
        omTaskServiceImpl.addOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                        .sn(omTask.getSn()).taskKey(omTask.getTaskKey(false))
                        .progressRecordKey(omTask.getTaskKey(false) + startTime)
                        .startExecuteTime(startTime)
                        .sourceFileDownloadRecords(getSourceFileDownloadRecords(omTaskDto))
                        .startDownloadTime(omTaskDto.getStartDownloadTime())
                        .finishDownloadTime(omTaskDto.getFinishDownloadTime())
                .build());
        // change task status to running
        ApplicationTaskContext.getInstance().changeTaskStatus(omTask.getTaskKey(false),TaskStatus.RUNNING);
        // send start om task msg
        sendStartOmTaskMsg(omTask);
        // execute task
        executeTask(omTask,startTime,false);
        // send finish om task msg
        sendFinishOmTaskMsg(omTask);
        // change task status to finish
        ApplicationTaskContext.getInstance().changeTaskStatus(omTask.getTaskKey(false),TaskStatus.FINISH);
        // update om task
        omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(omTask.getSn()).executingSubTask("").status(TaskStatus.FINISH).build());
        // update om task execution record
        omTaskServiceImpl.updateOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                        .progressRecordKey(omTask.getTaskKey(false) + startTime)
                        .finishExecuteTime(System.currentTimeMillis())
                .build());
    }

    private void handleTimedTask(OmTask omTask) {
        // The job is registered under the task code and sn with the task's cron, and each firing
        // repeats the immediate flow on the object passed here.
        scheduleService.startCommonScheduleJob(omTask.getCode(),omTask.getSn(),omTask.getTaskCron(),omTask, task->{
            Long startTime =System.currentTimeMillis();
            // The cast depends on the scheduler handing back the omTask given when the job was
            // registered.
            OmTask theOmTask = (OmTask)task;
            // update om task
            omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(theOmTask.getSn()).latestExecutionTime(startTime).status(TaskStatus.RUNNING).build());
            // query download source file time
            OmTaskDto omTaskDto = omTaskServiceImpl.getOmTaskBySn(theOmTask.getSn());
            // add om task execution record
            omTaskServiceImpl.addOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                            .sn(theOmTask.getSn()).taskKey(theOmTask.getTaskKey(false))
                            .progressRecordKey(theOmTask.getTaskKey(false) + startTime)
                            .startExecuteTime(startTime)
                            .sourceFileDownloadRecords(getSourceFileDownloadRecords(omTaskDto))
                            .startDownloadTime(omTaskDto.getStartDownloadTime())
                            .finishDownloadTime(omTaskDto.getFinishDownloadTime())
                    .build());
            // change task status to running
            ApplicationTaskContext.getInstance().changeTaskStatus(theOmTask.getTaskKey(false),TaskStatus.RUNNING);
            // send start om task msg
            sendStartOmTaskMsg(task);
            // execute task
            executeTask(theOmTask,startTime,false);
            // send finish om task msg
            sendFinishOmTaskMsg(task);
            // change task status to finish
            ApplicationTaskContext.getInstance().changeTaskStatus(theOmTask.getTaskKey(false),TaskStatus.FINISH);
            // update om task
            omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(theOmTask.getSn()).executingSubTask("").status(TaskStatus.FINISH).build());
            // update om task execution record
            omTaskServiceImpl.updateOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                            .progressRecordKey(theOmTask.getTaskKey(false) + startTime)
                            .finishExecuteTime(System.currentTimeMillis())
                    .build());
        });
    }

    /**
     * @param omTask           task whose sub tasks are executed in order
     * @param startTime        unique identification for the execution record
     * @param isSubTaskAllType whether the task key is built as a sub task key
     */
    protected void executeTask(OmTask omTask, Long startTime, boolean isSubTaskAllType) {
        // Each sub task is named as the row's executing sub task and gets a RUNNING script record.
        // Its template ops then run, and the record is set to FINISH by id. The id is read from
        // the same dto after the add call, so the update depends on that call filling it in. An
        // empty list runs nothing, and the callers still report the task finished.
        List<SubOmTask> subTasks = omTask.getSubTasks();
        for (SubOmTask subTask : subTasks) {
            OmTemplate omTemplateMsg = subTask.getOmTemplateMsg();
            // update om task
            omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(omTask.getSn()).executingSubTask(omTemplateMsg.getName()).build());
            // The key is built with the same flag and startTime as the caller's execution record;
            // a mismatch would leave script rows unlinked to their run.
            OmTaskScriptExecutionDto executionDto = OmTaskScriptExecutionDto.builder()
                    .progressRecordKey(omTask.getTaskKey(isSubTaskAllType) + startTime)
                    .templateName(omTemplateMsg.getName())
                    .scriptExecutionStatus(TaskStatus.RUNNING)
                    .executionScriptStartTime(System.currentTimeMillis())
                    .build();
            // add om task script execution record
            omTaskServiceImpl.addOmTaskScriptExecutionDto(executionDto);
            // do task ops according to the template type
            doTaskOps(omTemplateMsg,omTask.getTaskKey(isSubTaskAllType));
            // update om task script execution record
            omTaskServiceImpl.updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto.builder()
                    .id(executionDto.getId())
                    .scriptExecutionStatus(TaskStatus.FINISH)
                    .executionScriptFinishTime(System.currentTimeMillis())
                    .build());
        }
    }

    private void doTaskOps(OmTemplate omTemplateMsg,String taskKey) {
        // The type is checked against script and backup in two separate ifs; a template of any
        // other type does nothing.
        if (omTemplateMsg.getType().shortValue() == OmTemplateType.SCRIPT_EXECUTE.getType()){
            String runningScript = omTemplateMsg.getRunningScript();
            List<OperationalResource> voList = omTemplateMsg.getVoList();
            log.info("start to execute script.");
            // The second argument is an empty string when the template has no operational
            // resources, and the template code otherwise.
            List<String> result = OmTaskExecutor.executeScript(runningScript, CollectionUtil.isEmpty(voList) ? "" : omTemplateMsg.getCode(),sysSettingService);
            // The script output is only logged; the script record is still set to FINISH
            // afterwards.
            log.info("execute script result : {}",result);
        }
        if (omTemplateMsg.getType().shortValue() == OmTemplateType.FILE_BACKUP.getType()){
            doBackupFileOps(omTemplateMsg,taskKey);
        }
    }

    /**
     * Target address type 0 backs up locally. Type 1 with remote type 0 backs up locally, zips the
     * result and uploads it over FTP. Other combinations do nothing.
     */
    private void doBackupFileOps(OmTemplate omTemplateMsg, String taskKey) {
        String backupTargetLocalAddr = omTemplateMsg.getBackupTargetLocalAddr();
        if (StrUtil.isEmpty(backupTargetLocalAddr)){
            // With app path /opt/app and task key K, an empty target becomes /opt/app/bak/K on a
            // system using "/" as separator.
            backupTargetLocalAddr = ApplicationContext.getAppPath() + File.separator + "bak" + File.separator + taskKey;
        }

        //对于本机备份的
        if (omTemplateMsg.getBackupTargetAddrType() == 0){
            //1. 执行备份任务
            List<String> backup = fileBackupService.backup(omTemplateMsg.getBackupSourceAddr(), backupTargetLocalAddr);
            log.info("backup file task result:{}",backup);
        }

        //对于备份到远程的
        if (omTemplateMsg.getBackupTargetAddrType() == 1){
            // A remote backup is first written to the local target, which is then zipped.
            if (omTemplateMsg.getBackupTargetRemoteType() == 0){
                //执行备份任务
                fileBackupService.backup(omTemplateMsg.getBackupSourceAddr(), backupTargetLocalAddr);
                //将备份任务压缩成zip
                File parentDir = FileUtil.newFile(backupTargetLocalAddr).getAbsoluteFile().getParentFile();
                // For target /opt/app/bak/K the zip goes beside it as /opt/app/bak/K.zip.
                String targetZipFile = parentDir + File.separator + taskKey + ".zip";
                SevenZipUtil.zipFile(backupTargetLocalAddr, targetZipFile);

                InetSocketAddress address;
                try {
                    address = InetSocketAddress.createUnresolved(StrUtil.subBefore(omTemplateMsg.getBackupTargetRemoteAddr(), ":", true), Integer.parseInt(StrUtil.subAfter(omTemplateMsg.getBackupTargetRemoteAddr(), ":", true)));
                } catch (Exception e) {
                    log.error("update ftp failed, invalid RemoteAddr:{}, need ip:port format",omTemplateMsg.getBackupTargetRemoteAddr());
                    // Returning here skips the upload, but the local backup and the zip were
                    // already made.
                    return;
                }
                // A new FTP service is built for each backup from the template's account and
                // password.
                FtpService ftpService = new FtpServiceImpl(address.getHostString()
                        ,address.getPort()
                        ,omTemplateMsg.getBackupTargetRemoteAccount()
                        ,omTemplateMsg.getBackupTargetRemotePassword());
                //上传
                boolean result = ftpService.uploadFileToFtp(FileUtil.newFile(targetZipFile), "/bak", taskKey + ".zip");
                // The upload goes to remote directory /bak as the task key plus .zip; the boolean
                // result is only logged.
                log.info("the back up om task: {} result: {}",taskKey,result);
            }
        }

    }

    protected void sendStartOmTaskMsg(Task task) {
        Map<String, Object> params = MapUtil.newHashMap();
        // Start and finish messages differ only by this params key, since both use the same
        // function item.
        params.put("startTime", String.valueOf(System.currentTimeMillis()));
        sendOmTaskMsg(task,params);
    }

    protected void sendFinishOmTaskMsg(Task task) {
        Map<String, Object> params = MapUtil.newHashMap();
        // The finish time is taken before the wait, so it is about 5 seconds earlier than the
        // send.
        params.put("finishTime", String.valueOf(System.currentTimeMillis()));
        // Blocks the running thread for 5000 ms before the finish message goes out.
        WaitUtil.waitMilli(5000L);
        sendOmTaskMsg(task,params);
    }

    protected void sendOmTaskMsg(Task task,Map<String, Object> params) {
        // Uses the task's original RPC message for its business request id, so the receiver can
        // match this reply to its request.
        MqttRpcDataMessage omMessage = task.getTaskMsg();
        Map<String, Object> data = new HashMap<>();
        data.put("requestId", omMessage.getBizRequestId());
        data.put("method", "om_task");
        // The params map is sent as a JSON string, e.g. {"startTime":"1000"}, not as a nested
        // object.
        data.put("response", JSONUtil.toJsonStr(params));
        pahoMqttService.upServiceMsg(buildMqttStandardMessage(data));
    }

    private MqttStandardMessage buildMqttStandardMessage(Map<String, Object> params) {
        // Every message gets a fresh random UUID, the OM_TASK_START method as function item, and
        // an empty sub function item and sign.
        return MqttStandardMessage.builder()
                .functionItem(RemoteRpcTask.OM_TASK_START.getMethod())
                .subFunctionItem("")
                .createTime(System.currentTimeMillis())
                .sign("")
                .ID(UUID.randomUUID().toString())
                .data(params)
                .build();
    }

    /**
     * Looks up download records for the sn since the task's reception time and joins their ids, so
     * ids 3 and 7 give "3,7", and an empty result gives "".
     */
    protected String getSourceFileDownloadRecords(OmTaskDto omTaskDto) {
        Long receptionTime = omTaskDto.getTaskReceptionTime();
        List<OmTaskDownloadDetailRecordDto> downloadRecords = omTaskServiceImpl.getSourceFileDownloadRecords(omTaskDto.getSn(), receptionTime);
        if (CollectionUtil.isEmpty(downloadRecords)) {
            return "";
        }
        return downloadRecords.stream().map(OmTaskDownloadDetailRecordDto::getId).map(Object::toString).collect(Collectors.joining(","));
    }

}
