/*
 * Declares the application's named Spring executors, which other beans inject by bean name, as
 * InstalledProgramCache does with appSystemTasksExecutor. Four are one-thread schedulers, so tasks
 * on each run one at a time in submission order. Three are pooled executors whose core size,
 * maximum size and queue capacity set when extra threads start and when tasks are refused. Each is
 * initialized before it is returned, so it is ready at injection. EnableScheduling also turns on
 * handling of @Scheduled methods.
 */
package com.dortavel.ipcbutlerframe.common.context;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * 线程池配置
 */
@EnableScheduling
@Configuration
public class ThreadPoolConfig {

    @Bean(name = "appSystemTasksExecutor")
    public TaskScheduler buildAppSystemTasksExecutor() {
        //核心数1个线程池,任务名appSystemTasksExecutor
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // With one thread, a slow task delays every other task on this scheduler.
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("appSystemTasksExecutor--");
        scheduler.initialize();
        return scheduler;
    }

    /**
     * AppBootTasks线程池
     *
     * @return
     */
    @Bean(name = "appBootTasksExecutor")
    public ThreadPoolTaskExecutor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Threads above core start only when the queue is full. With core 5, queue 10 and max 20,
        // the 6th to 15th tasks wait, the 16th starts a 6th thread, and the 31st
        // running-or-waiting task is refused with TaskRejectedException.
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(20);
        executor.setQueueCapacity(10);
        // Threads above the core count stop after 60 seconds idle.
        executor.setKeepAliveSeconds(60);
        executor.setThreadNamePrefix("appBootTasksExecutor--");
        executor.initialize();
        return executor;
    }

    /**
     * ws mqtt线程
     *
     * @return
     */
    @Bean(name = "initMqttServiceExecutor")
    public ThreadPoolTaskExecutor buildInitMqttServiceExecutor() {
        // Core and max are both 6 and the queue holds 1, so at most 7 tasks are held; the 8th is
        // refused.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        //设置核心线程数
        executor.setCorePoolSize(6);
        //设置最大线程数
        executor.setMaxPoolSize(6);
        //设置队列容量
        executor.setQueueCapacity(1);
        //设置线程活跃时间（秒）
        executor.setKeepAliveSeconds(60);
        //设置线程名称前缀
        executor.setThreadNamePrefix("initMqttServiceExecutor--");

        executor.initialize();
        return executor;
    }

    /**
     * 清理任务线程池
     */
    @Bean(name = "appSystemCleanupExecutor")
    public TaskScheduler buildAppSystemCleanupExecutor() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("appSystemCleanupExecutor--");
        scheduler.initialize();
        return scheduler;
    }

    /**
     * 属性采集
     * 核心线程数量
     * 2
     * 最大线程数量
     * 2
     * 队列容量
     * 很大200
     */
    @Bean(name = "appAttrCollectTasksExecutor")
    public ThreadPoolTaskExecutor buildAppAttrCollectTasksExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Fixed at 2 threads with up to 200 waiting tasks, so the 203rd task held at once is
        // refused.
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(2);
        executor.setQueueCapacity(200);
        executor.setKeepAliveSeconds(60);
        executor.setThreadNamePrefix("appAttrCollectTasksExecutor--");
        executor.initialize();
        return executor;
    }

    /**
     * 事件触发监控 Executor
     *
     * @return
     */

    @Bean(name = "triggerEventMonitorExecutor")
    public ThreadPoolTaskExecutor buildTriggerEventMonitorExecutor() {
        // A queue capacity of 0 hands each task straight to a thread. Up to 10 run at once, with
        // threads above the first 4 ending after 60 seconds idle, and an 11th concurrent task is
        // refused.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

        // 核心线程数
        executor.setCorePoolSize(4);
        // 最大线程数
        executor.setMaxPoolSize(10);
        // 队列容量
        executor.setQueueCapacity(0);
        // 空闲线程过期时间（秒）
        executor.setKeepAliveSeconds(60);
        // 设置线程名称前缀
        executor.setThreadNamePrefix("triggerEventMonitorExecutor--");

        executor.initialize();
        return executor;
    }


    /**
     * 服务任务调度线程池
     *
     * @return
     */
    @Bean(name = "appServeTasksExecutor")
    public TaskScheduler buildAppServeTasksExecutor() {
        // One thread, so scheduled serve tasks run strictly one after another.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("appServeTasksExecutor--");
        scheduler.initialize();
        return scheduler;
    }

    @Bean(name = "endpointControlEventExecutor")
    public TaskScheduler buildEndpointControlEventExecutor() {
        // One thread, so endpoint control events run in submission order.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("endpointControlEventExecutor--");
        scheduler.initialize();
        return scheduler;
    }

}
