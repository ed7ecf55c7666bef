/*
 * Stores backup run history and trims it by forwarding both operations to BackupTaskHistoryMapper.
 * BackupTaskServiceImpl calls insert after every run, and for periodic tasks it then calls
 * clearHistory with the task id and that task's maxSaveNumber.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import com.dortavel.ipcbutlercommon.common.entity.BackupTaskHistory;
import com.dortavel.ipcbutlerframe.api.mapper.BackupTaskHistoryMapper;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskHistoryService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class BackupTaskHistoryServiceImpl implements BackupTaskHistoryService {
    @Resource
    private BackupTaskHistoryMapper backupTaskHistoryMapper;
    @Override
    public int insert(BackupTaskHistory record) {
        return backupTaskHistoryMapper.insert(record);
    }

    @Override
    public void clearHistory(Integer taskId,Integer maxSaveNumber) {
        backupTaskHistoryMapper.clearHistory(taskId, maxSaveNumber);
    }
}
