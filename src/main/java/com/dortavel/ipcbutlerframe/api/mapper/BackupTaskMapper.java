/*
 * MyBatis mapper for backup tasks, with listing, insert, delete and run-time updates.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.BackupTask;
import com.dortavel.ipcbutlercommon.common.vo.BackupTaskDetail;

import java.util.List;

public interface BackupTaskMapper {

	int insert(BackupTask backupTask);
	
	BackupTask selectById(Integer id);
	
	BackupTaskDetail selectByPrimaryKey(Integer id);

	List<BackupTask> list();
	
	int updateRunTime(BackupTask backupTask);
	
	int del(Integer id);

	// 获取可用的id
	List<Integer> findExists(BackupTask backupTask);
}
