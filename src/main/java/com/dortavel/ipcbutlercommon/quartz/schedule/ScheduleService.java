package com.dortavel.ipcbutlercommon.quartz.schedule;

import java.util.Set;
import java.util.function.Consumer;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.dortavel.ipcbutlercommon.common.entity.Task;

/**
 * Cron jobs on Quartz (the Spring Boot scheduler bean, in-memory job store). A job is known by
 * its name and group; its body is a Java callback, so jobs live only as long as the process.
 */
@Service
public class ScheduleService {

    private static final Logger log = LoggerFactory.getLogger(ScheduleService.class);

    private static final String TASK_KEY = "task";

    private static final String HANDLER_KEY = "handler";

    private final Scheduler scheduler;

    public ScheduleService(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Schedules {@code handler.accept(task)} at every time the Quartz cron expression matches
     * (seconds field first, e.g. "0 0/5 * * * ?"), in the scheduler's thread pool. A job already
     * scheduled under the same name and group is replaced. Runs of one job never overlap: a run
     * that is due while the previous one still works starts after it. When the cron has no later
     * match (e.g. a pinned year), Quartz drops the job after its last run. An exception thrown by
     * the handler is logged and does not stop the schedule.
     *
     * @throws IllegalArgumentException when the cron expression is invalid
     * @throws IllegalStateException when the scheduler refuses the job
     */
    public void startCommonScheduleJob(String jobName, String jobGroup, String cron, Task task,
                                       Consumer<Task> handler) {
        CronScheduleBuilder schedule;
        try {
            schedule = CronScheduleBuilder.cronSchedule(cron);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid cron expression '" + cron + "' of job " + jobGroup + "." + jobName, e);
        }
        JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
        JobDataMap data = new JobDataMap();
        data.put(TASK_KEY, task);
        data.put(HANDLER_KEY, handler);
        JobDetail job = JobBuilder.newJob(CommonScheduleJob.class)
                .withIdentity(jobKey)
                .usingJobData(data)
                .build();
        CronTrigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(jobName, jobGroup)
                .forJob(jobKey)
                .withSchedule(schedule)
                .build();
        try {
            scheduler.scheduleJob(job, Set.of(trigger), true);
            log.info("scheduled job {} with cron '{}', next run {}", jobKey, cron, trigger.getNextFireTime());
        } catch (SchedulerException e) {
            throw new IllegalStateException("cannot schedule job " + jobKey, e);
        }
    }

    /**
     * Removes the job of that name and group: it does not run again (a run in progress finishes).
     *
     * @return true when such a job existed
     */
    public boolean deleteScheduleJob(String jobName, String jobGroup) {
        JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
        try {
            boolean deleted = scheduler.deleteJob(jobKey);
            log.info("delete job {}: {}", jobKey, deleted);
            return deleted;
        } catch (SchedulerException e) {
            throw new IllegalStateException("cannot delete job " + jobKey, e);
        }
    }

    /**
     * Removes every job of the group.
     *
     * @return the number of jobs removed
     */
    public int deleteScheduleJobGroup(String jobGroup) {
        try {
            Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(jobGroup));
            int deleted = 0;
            for (JobKey jobKey : jobKeys) {
                if (scheduler.deleteJob(jobKey)) {
                    deleted++;
                }
            }
            log.info("deleted {} jobs of group {}", deleted, jobGroup);
            return deleted;
        } catch (SchedulerException e) {
            throw new IllegalStateException("cannot delete the jobs of group " + jobGroup, e);
        }
    }

    /**
     * The Quartz job that hands the stored task to the stored handler.
     */
    @DisallowConcurrentExecution
    public static class CommonScheduleJob implements Job {

        @Override
        @SuppressWarnings("unchecked")
        public void execute(JobExecutionContext context) {
            JobDataMap data = context.getMergedJobDataMap();
            Task task = (Task) data.get(TASK_KEY);
            Consumer<Task> handler = (Consumer<Task>) data.get(HANDLER_KEY);
            try {
                handler.accept(task);
            } catch (RuntimeException e) {
                log.error("job {} failed", context.getJobDetail().getKey(), e);
            }
        }
    }
}
