package com.dortavel.ipcbutlerframe.serve.task.om.executor;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.quartz.schedule.ScheduleService;
import com.dortavel.ipcbutlerframe.api.service.IOmTaskService;
import com.dortavel.ipcbutlerframe.serve.context.ApplicationTaskContext;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * One schedule on the task's cron; each run executes all the sub tasks and ends in NORMAL (periodic),
 * a paused task stays paused.
 */
@Component
public class UnifiedPeriodicOmTaskExecutor extends OnceOmTaskExecutor {

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private IOmTaskService omTaskServiceImpl;

    @Override
    public void execute(OmTask omTask) {
        ApplicationTaskContext.getInstance().addTask(omTask.getTaskKey(false), omTask);

        // schedule
        scheduleService.startCommonScheduleJob(omTask.getCode(), omTask.getSn(), omTask.getTaskCron(), omTask, taskInfo -> {
            OmTask theOmTask = (OmTask) taskInfo;
            String taskKey = theOmTask.getTaskKey(false);
            if (ApplicationTaskContext.getInstance().getTaskStatus(taskKey) == TaskStatus.PAUSE) {
                return;
            }
            Long startTime = System.currentTimeMillis();
            // update om task
            omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(theOmTask.getSn()).latestExecutionTime(startTime).status(TaskStatus.RUNNING).build());
            // query download source file time
            OmTaskDto omTaskDto = omTaskServiceImpl.getOmTaskBySn(theOmTask.getSn());
            // add om task execution record
            omTaskServiceImpl.addOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                    .sn(theOmTask.getSn())
                    .taskKey(taskKey)
                    .progressRecordKey(taskKey + startTime)
                    .startExecuteTime(startTime)
                    .sourceFileDownloadRecords(getSourceFileDownloadRecords(omTaskDto))
                    .startDownloadTime(omTaskDto.getStartDownloadTime())
                    .finishDownloadTime(omTaskDto.getFinishDownloadTime())
                    .build());
            // change task status to running
            changeTaskStatus(taskKey, TaskStatus.RUNNING);
            // send start om task msg
            sendStartOmTaskMsg(taskInfo);
            // execute task
            executeTask(theOmTask, startTime, false);
            // change om task status to normal, a paused task stays paused
            boolean paused = ApplicationTaskContext.getInstance().getTaskStatus(taskKey) == TaskStatus.PAUSE;
            omTaskServiceImpl.updateOmTask(OmTaskDto.builder().sn(theOmTask.getSn()).executingSubTask("").status(paused ? TaskStatus.PAUSE : TaskStatus.NORMAL).build());
            // send finish om task msg
            sendFinishOmTaskMsg(taskInfo);
            // update om task execution record
            omTaskServiceImpl.updateOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder()
                    .progressRecordKey(taskKey + startTime)
                    .finishExecuteTime(System.currentTimeMillis())
                    .build());
            // change task status to normal
            changeTaskStatus(taskKey, TaskStatus.NORMAL);
        });
    }

    private void changeTaskStatus(String taskKey, TaskStatus status) {
        TaskStatus taskStatus = ApplicationTaskContext.getInstance().getTaskStatus(taskKey);
        if (Objects.isNull(taskStatus) || taskStatus == TaskStatus.PAUSE) {
            return;
        }
        ApplicationTaskContext.getInstance().changeTaskStatus(taskKey, status);
    }
}
