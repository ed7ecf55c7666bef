/*
 * Splits an OM task into one single-sub-task OmTask per sub task, registers each in
 * ApplicationTaskContext under its sub-task key, and schedules each on its own cron. Each firing
 * follows the inherited run flow but adds the template name to the execution record. It ends with
 * status NORMAL instead of FINISH and leaves a PAUSE status untouched. The finish message and the
 * reset of the task row are sent only when no other sub task with the same sn is still running.
 */
package com.dortavel.ipcbutlerframe.serve.task.om.executor;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.common.entity.om.SubOmTask;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlerframe.api.service.IOmTaskService;
import com.dortavel.ipcbutlerframe.serve.context.ApplicationTaskContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SeparatePeriodicOmTaskExecutor extends OnceOmTaskExecutor {

    /**
     * These shadow the parent's private fields of the same type; the inherited helpers keep using
     * the parent's own injected copies.
     */
    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private IOmTaskService omTaskServiceImpl;

    @Override
    public void execute(OmTask omTask) {
        // Every sub task becomes its own registered task and scheduled job, named by its template
        // code and the parent's sn and driven by the sub task's own cron; the parent's sub execute
        // type is not consulted.
        List<SubOmTask> subTasks = omTask.getSubTasks();
        for (SubOmTask subTask : subTasks) {
            // A one-element list makes executeTask run exactly this sub task on each firing.
            List<SubOmTask> oneSubTask = CollectionUtil.newArrayList(subTask);
            OmTask subOmTask = buildOmTask(omTask,oneSubTask);
            ApplicationTaskContext.getInstance().addTask(subOmTask.getTaskKey(true),subOmTask);

            // schedule
            scheduleService.startCommonScheduleJob(subTask.getOmTemplateMsg().getCode(),omTask.getSn(),subTask.getSubTaskCron(),subOmTask, taskInfo->{
                // Same order as the parent's flow, except the context status returns to NORMAL at
                // the end and the finish step may be skipped while siblings run.
                Long startTime =System.currentTimeMillis();
                OmTask theSubOmTask = (OmTask)taskInfo;
                // update om task
                omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(theSubOmTask.getSn()).latestExecutionTime(startTime).status(TaskStatus.RUNNING).build());
                // query download source file time
                OmTaskDto omTaskDto = omTaskServiceImpl.getOmTaskBySn(theSubOmTask.getSn());
                // add om task execution record
                omTaskServiceImpl.addOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                        .sn(theSubOmTask.getSn())
                        .taskKey(theSubOmTask.getTaskKey(true))
                        .progressRecordKey(theSubOmTask.getTaskKey(true) + startTime)
                        .startExecuteTime(startTime)
                        .executionTemplate(theSubOmTask.getSubTasks().get(0).getOmTemplateMsg().getName())
                        .sourceFileDownloadRecords(getSourceFileDownloadRecords(omTaskDto))
                        .startDownloadTime(omTaskDto.getStartDownloadTime())
                        .finishDownloadTime(omTaskDto.getFinishDownloadTime())
                        .build());
                // change task status to running
                changeTaskStatus(theSubOmTask.getTaskKey(true),TaskStatus.RUNNING);
                // send start om task msg
                sendStartOmTaskMsg(taskInfo);
                // execute task
                executeTask(theSubOmTask,startTime,true);
                // send finish om task msg
                sendFinishSubOmTaskMsg(theSubOmTask);
                // update om task execution record
                omTaskServiceImpl.updateOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                        .progressRecordKey(theSubOmTask.getTaskKey(true) + startTime)
                        .finishExecuteTime(System.currentTimeMillis())
                        .build());
                // change task status to normal
                changeTaskStatus(theSubOmTask.getTaskKey(true),TaskStatus.NORMAL);

            });

        }
    }

    /**
     * Only the listed fields are copied and the sub task list is replaced; any other OmTask field
     * keeps its default on the copy.
     */
    private OmTask buildOmTask(OmTask omTask, List<SubOmTask> oneSubTask) {
        OmTask subOmTask = new OmTask();
        subOmTask.setSn(omTask.getSn());
        subOmTask.setStatus(omTask.getStatus());
        subOmTask.setTaskMsg(omTask.getTaskMsg());
        subOmTask.setCode(omTask.getCode());
        subOmTask.setTaskName(omTask.getTaskName());
        subOmTask.setTaskCron(omTask.getTaskCron());
        subOmTask.setExecuteType(omTask.getExecuteType());
        subOmTask.setSubExecuteType(omTask.getSubExecuteType());
        subOmTask.setExecuteControl(omTask.getExecuteControl());
        subOmTask.setSubTasks(oneSubTask);
        return subOmTask;
    }

    /**
     * Unknown keys and tasks in PAUSE are left alone, so a firing never overwrites a pause set
     * elsewhere.
     */
    private void changeTaskStatus(String taskKey,TaskStatus status) {
        TaskStatus taskStatus = ApplicationTaskContext.getInstance().getTaskStatus(taskKey);
        if (Objects.isNull(taskStatus)){
            return;
        }
        if (taskStatus == TaskStatus.PAUSE){
            return;
        }
        ApplicationTaskContext.getInstance().changeTaskStatus(taskKey,status);
    }

    private void sendFinishSubOmTaskMsg(OmTask task) {
        // Passing this task's own key excludes it from the check, so only the last running sub
        // task of the sn resets the row to NORMAL and sends the finish message.
        if (ApplicationTaskContext.getInstance().isRunningAnyOtherSubtask(task.getSn(),task.getTaskKey(true))){
            return;
        }
        // change om task status to normal
        omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(task.getSn()).executingSubTask("").status(TaskStatus.NORMAL).build());
        Map<String, Object> params = MapUtil.newHashMap();
        params.put("finishTime", String.valueOf(System.currentTimeMillis()));
        // The message names the sub task that finished last under the key latestSubtask.
        params.put("latestSubtask",task.getSubTasks().get(0).getOmTemplateMsg().getName());
        WaitUtil.waitMilli(5000L);
        sendOmTaskMsg(task,params);
    }
}
