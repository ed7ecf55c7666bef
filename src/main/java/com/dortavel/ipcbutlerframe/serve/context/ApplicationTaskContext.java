/*
 * Keeps one process-wide registry of tasks keyed by string, reached through getInstance, so every
 * caller reads and changes the same map. Callers register a Task under a key, update or read its
 * status by that key, and remove it when done. Group queries count a key as part of a group when
 * the key merely contains the group string, so the key format callers choose decides the grouping.
 */
package com.dortavel.ipcbutlerframe.serve.context;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.Task;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationTaskContext {

    private static final Logger log = LoggerFactory.getLogger(ApplicationTaskContext.class);

    private static final ApplicationTaskContext INSTANCE = new ApplicationTaskContext();

    public static ApplicationTaskContext getInstance() {
        return INSTANCE;
    }


    /**
     * ConcurrentHashMap lets threads add, remove and read without locking; it rejects null keys
     * and values, so a null key in put, get or remove throws.
     */
    private Map<String, Task> tasks = new ConcurrentHashMap<>();

    public void addTask(String taskKey, Task task) {
        tasks.put(taskKey, task);
    }

    /**
     * Changes the stored Task object in place; an unknown key only logs a warning, so a status
     * change for a task already removed is dropped.
     */
    public void changeTaskStatus(String taskKey, TaskStatus status) {
        Task task = tasks.get(taskKey);
        if (Objects.isNull(task)) {
            log.warn("can not find task by task key : {}.", taskKey);
            return;
        }
        task.setStatus(status);
    }

    public void removeTask(String taskKey) {
        tasks.remove(taskKey);
    }

    public TaskStatus getTaskStatus(String taskKey) {
        Task task = tasks.get(taskKey);
        if (Objects.isNull(task)) {
            return null;
        }
        return task.getStatus();
    }

    /**
     * 是否在某一group分组中还有其他运行中的任务，排除自身
     */
    public boolean isRunningAnyOtherSubtask(String taskSn, String taskKey) {
        // Matching is by substring. Example: with taskSn "A1", keys "A1_x" and "A1_y" and taskKey
        // "A1_x", only "A1_y" is checked, and a RUNNING status there gives true.
        Set<String> taskKeys = tasks.keySet();
        return taskKeys.stream()
                .filter(key -> StrUtil.contains(key, taskSn) && !StrUtil.equals(key, taskKey))
                .map(key -> tasks.get(key))
                // a task removed after its key was read gives null here
                .filter(Objects::nonNull)
                .anyMatch(task -> task.getStatus() == TaskStatus.RUNNING);
    }

    /**
     * Uses the same substring rule but also includes the caller's own task; values come straight
     * from the entries, so none is null.
     */
    public List<Task> getAllTaskByGroup(String sn) {
        return tasks.entrySet().stream()
                .filter(entry -> StrUtil.contains(entry.getKey(), sn))
                .map(Map.Entry::getValue).collect(Collectors.toList());
    }

    public List<Task> getAllTask() {
        // The list is a snapshot, so later map changes do not show in it, but the Task objects in
        // it are the shared ones.
        return new ArrayList<>(tasks.values());
    }


    private ApplicationTaskContext() {

    }
}
