/*
 * Handles the om-task start RPC: it parses the params into an OmTask and, by executeControl,
 * deletes it, pauses it, or replaces and starts it. Parsing, checks and storing run on the calling
 * thread, and any failure there is answered with a false reply at once. Downloading resources and
 * running the executor happen on appBootTasksExecutor, where the true reply is sent only after
 * every download succeeds. A task is found in ApplicationTaskContext by its sn group and in the
 * store by sn, and deleteAllOmTask gathers sns from both.
 */
package com.dortavel.ipcbutlerframe.serve.task.om;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDto;
import com.dortavel.ipcbutlercommon.common.entity.Task;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTemplate;
import com.dortavel.ipcbutlercommon.common.entity.om.OperationalResource;
import com.dortavel.ipcbutlercommon.common.entity.om.SubOmTask;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.common.exception.ServiceException;
import com.dortavel.ipcbutlercommon.http.HttpService;
import com.dortavel.ipcbutlercommon.http.ResponseResult;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlerframe.api.service.IOmTaskService;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.serve.context.ApplicationTaskContext;
import com.dortavel.ipcbutlerframe.serve.task.om.executor.OmTaskExecutorFactory;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * <h1>运维任务 (om_task)</h1>
 * Stores the task, downloads its templates' resources, replies, then hands it to its executor off
 * the MQTT thread. The task's executeControl "pause" unschedules and pauses it, "delete" removes it;
 * any other value starts it (a task sent again with the same sn replaces the former one).
 */
@Component("omTaskHandler")
public class OmTaskHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(OmTaskHandler.class);

    public static final String CONTROL_PAUSE = "pause";

    public static final String CONTROL_DELETE = "delete";

    @Resource
    private IOmTaskService omTaskService;

    @Resource
    private ISysSettingService sysSettingService;

    @Resource
    private OmTaskExecutorFactory omTaskExecutorFactory;

    @Resource
    private ScheduleService scheduleService;

    @Resource
    private ThreadPoolTaskExecutor appBootTasksExecutor;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, IPahoMqttService pahoMqttService) {
        String method = dataMessage.getMethod();
        // Any other method returns without a reply.
        if (!StrUtil.equals(method, RemoteRpcTask.OM_TASK_START.getMethod())) {
            return;
        }
        OmTask omTask;
        OmTaskExecutor executor;
        try {
            omTask = JSONUtil.toBean(dataMessage.getParams(), OmTask.class);
            // The original message is kept on the task; startOmTask later reads the method for its
            // reply from it.
            omTask.setTaskMsg(dataMessage);
            // The sn keys the schedule group, the context entries and the stored row, so a task
            // without one is refused with a false reply.
            if (StrUtil.isBlank(omTask.getSn())) {
                throw new ServiceException("om task without sn");
            }
            log.info("receive om task: {}, execute control: {}", omTask.getSn(), omTask.getExecuteControl());
            // The control values match ignoring case, so "DELETE" or "Pause" count. A null or
            // other value falls through to the start path.
            if (StrUtil.equalsIgnoreCase(omTask.getExecuteControl(), CONTROL_DELETE)) {
                deleteOmTask(omTask.getSn());
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
                return;
            }
            if (StrUtil.equalsIgnoreCase(omTask.getExecuteControl(), CONTROL_PAUSE)) {
                pauseOmTask(omTask.getSn());
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
                return;
            }
            // The executor is created before the former task is deleted, so if creating it fails,
            // the false reply is sent and the existing task with this sn is kept.
            executor = omTaskExecutorFactory.create(omTask.getExecuteType());
            // a task sent again replaces the former one
            deleteOmTask(omTask.getSn());
            // The task is stored as NORMAL before its resources exist; download times are written
            // later by downloadResources.
            omTask.setStatus(TaskStatus.NORMAL);
            omTaskService.addOmTask(omTaskService.parseOmTaskToDto(omTask));
        } catch (Exception e) {
            log.error("Failed to process om task", e);
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
            return;
        }
        // No success reply is sent here, because startOmTask sends either true or false once the
        // downloads end.
        appBootTasksExecutor.execute(() -> startOmTask(omTask, executor, bizId, pahoMqttService));
    }

    private void startOmTask(OmTask omTask, OmTaskExecutor executor, String bizId, IPahoMqttService pahoMqttService) {
        String method = omTask.getTaskMsg().getMethod();
        try {
            // On a download failure the executor is never run, yet the task stays stored with
            // status NORMAL.
            downloadResources(omTask);
        } catch (Exception e) {
            log.error("download the resources of om task {} failed", omTask.getSn(), e);
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
            return;
        }
        pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
        try {
            // The reply has already gone out as true, so an executor failure is only logged.
            executor.execute(omTask);
        } catch (Exception e) {
            log.error("execute om task {} failed", omTask.getSn(), e);
        }
    }

    /**
     * Downloads every resource of the task's templates to &lt;downloadFilePath&gt;/&lt;template code&gt;/,
     * with one download record each, and sets the task's download start and finish times.
     */
    private void downloadResources(OmTask omTask) {
        // A null sub-task list counts as empty, and only templates that are present and have
        // resources are kept.
        List<OmTemplate> templates = CollectionUtil.emptyIfNull(omTask.getSubTasks()).stream()
                .map(SubOmTask::getOmTemplateMsg)
                .filter(t -> Objects.nonNull(t) && CollectionUtil.isNotEmpty(t.getVoList()))
                .collect(Collectors.toList());
        // With nothing to download, no download start or finish time is written.
        if (templates.isEmpty()) {
            return;
        }
        String sn = omTask.getSn();
        String downloadFilePath = sysSettingService.getSysSetting().getDownloadFilePath();
        omTaskService.updateOmTask(OmTaskDto.builder().sn(sn).startDownloadTime(System.currentTimeMillis()).build());
        for (OmTemplate template : templates) {
            for (OperationalResource resource : template.getVoList()) {
                String fileName = StrUtil.isNotBlank(resource.getFileName()) ? resource.getFileName()
                        : StrUtil.subAfter(resource.getFileUrl(), "/", true);
                // This is the folder where OmTaskExecutor.executeScript runs a script when it is
                // given this template code.
                File file = FileUtil.file(FileUtil.newFile(downloadFilePath), template.getCode(), fileName);
                OmTaskDownloadDetailRecordDto record = OmTaskDownloadDetailRecordDto.builder()
                        .sn(sn)
                        .fileName(file.getAbsolutePath())
                        .fileUrl(resource.getFileUrl())
                        .fileSize(resource.getFileSize())
                        .progress(0)
                        .createTime(System.currentTimeMillis())
                        .build();
                // The record is written at progress 0 before the download, so a failed download
                // leaves it at 0.
                omTaskService.addOmTaskDownloadDetail(record);
                ResponseResult result = HttpService.downloadFile(resource.getFileUrl(), null, file);
                if (!result.isSuccess()) {
                    // The first failure ends the whole download: later resources are not fetched
                    // and no finish time is written.
                    throw new ServiceException("download " + resource.getFileUrl() + " failed: " + result.getResult());
                }
                omTaskService.updateOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto.builder().id(record.getId()).progress(100).build());
            }
        }
        // The finish time is written only when every resource has downloaded.
        omTaskService.updateOmTask(OmTaskDto.builder().sn(sn).finishDownloadTime(System.currentTimeMillis()).build());
    }

    /**
     * Unschedules the task and marks it paused (a run in progress ends in the paused state).
     */
    private void pauseOmTask(String sn) {
        // Removing the schedule stops future fires. Marking the context tasks PAUSE makes a run in
        // progress end as PAUSE in UnifiedPeriodicOmTaskExecutor instead of NORMAL.
        scheduleService.deleteScheduleJobGroup(sn);
        getContextTasks(sn).forEach(task -> task.setStatus(TaskStatus.PAUSE));
        omTaskService.updateOmTask(OmTaskDto.builder().sn(sn).status(TaskStatus.PAUSE).build());
    }

    /**
     * Unschedules the task and removes it from the context and the store.
     */
    private void deleteOmTask(String sn) {
        scheduleService.deleteScheduleJobGroup(sn);
        for (OmTask task : getContextTasks(sn)) {
            // Both keys the task can be registered under are removed, since they are read with
            // false and with true.
            ApplicationTaskContext.getInstance().removeTask(task.getTaskKey(false));
            ApplicationTaskContext.getInstance().removeTask(task.getTaskKey(true));
        }
        omTaskService.removeOmTask(sn);
    }

    /**
     * Unschedules and removes every om task.
     */
    public void deleteAllOmTask() {
        // The set removes duplicate sns across context and store and keeps context sns first.
        Set<String> sns = new LinkedHashSet<>();
        ApplicationTaskContext.getInstance().getAllTask().stream()
                .filter(OmTask.class::isInstance)
                .map(task -> ((OmTask) task).getSn())
                .forEach(sns::add);
        omTaskService.getAllOmTask().stream().map(OmTaskDto::getSn).forEach(sns::add);
        // Null sns are skipped, so deleteOmTask is never called with null.
        sns.stream().filter(Objects::nonNull).forEach(this::deleteOmTask);
        log.info("all om tasks deleted: {}", sns);
    }

    /**
     * The context tasks of this sn (the group match of the context is by substring, so the sn is compared).
     */
    private List<OmTask> getContextTasks(String sn) {
        // For example, the sn "A1" also matches a task with sn "A12" in the group lookup, and the
        // equality filter below keeps only "A1".
        List<Task> tasks = ApplicationTaskContext.getInstance().getAllTaskByGroup(sn);
        return tasks.stream()
                .filter(OmTask.class::isInstance)
                .map(OmTask.class::cast)
                .filter(task -> StrUtil.equals(task.getSn(), sn))
                .collect(Collectors.toList());
    }
}
