/*
 * Declares key-based create, read, update and delete for HealthDetail records, plus list queries
 * filtered by an update time or by a type and item pair.
 */
package com.dortavel.ipcbutlerframe.api.service.health;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;

import java.util.List;

public interface HealthDetailService {
    int deleteByPrimaryKey(Integer id);

    int insert(HealthDetail record);

    HealthDetail selectByPrimaryKey(Integer id);

    int updateByPrimaryKey(HealthDetail record);

    List<HealthDetail> selectAll(Long updateTime);

    List<HealthDetail> selectByItem(String type, String item);
}
