/*
 * Declares the MyBatis mapper for HealthEvaluate rows: delete, insert, select and update by
 * Integer key, plus list queries.
 */
package com.dortavel.ipcbutlerframe.api.mapper.health;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface HealthEvaluateMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(HealthEvaluate row);

    HealthEvaluate selectByPrimaryKey(Integer id);

    /**
     * Takes no filter, unlike the HealthDetail counterpart, which takes updateTime.
     */
    List<HealthEvaluate> selectAll();

    int updateByPrimaryKey(HealthEvaluate row);

    /**
     * The single filter is bound to the statement under the name item.
     */
    List<HealthEvaluate> selectByItem(@Param("item") String item);
}
