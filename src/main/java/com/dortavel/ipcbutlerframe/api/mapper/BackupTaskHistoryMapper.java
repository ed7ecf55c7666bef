/*
 * Inserts backup run history rows and prunes one task's history, bounded by maxSaveNumber, through
 * named MyBatis parameters.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.BackupTaskHistory;

import org.apache.ibatis.annotations.Param;

public interface BackupTaskHistoryMapper {

	int insert(BackupTaskHistory backupTaskHistory);
	
	void clearHistory(@Param("taskId") Integer taskId, @Param("maxSaveNumber") Integer maxSaveNumber);
}
