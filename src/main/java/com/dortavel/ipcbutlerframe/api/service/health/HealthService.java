/*
 * Declares key-based create, read, update and delete for HealthEvaluate records, an unfiltered
 * listing, and a lookup by a single item value.
 */
package com.dortavel.ipcbutlerframe.api.service.health;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;

import java.util.List;

public interface HealthService {
    int deleteByPrimaryKey(Integer id);

    int insert(HealthEvaluate record);

    HealthEvaluate selectByPrimaryKey(Integer id);

    int updateByPrimaryKey(HealthEvaluate record);

    List<HealthEvaluate> selectAll();

    List<HealthEvaluate> selectByItem(String item);
}
