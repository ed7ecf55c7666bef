/*
 * Declares the MyBatis mapper for HealthDetail rows: key-based delete, insert, select and update,
 * plus two filtered list queries.
 */
package com.dortavel.ipcbutlerframe.api.mapper.health;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface HealthDetailMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(HealthDetail row);

    HealthDetail selectByPrimaryKey(Integer id);

    List<HealthDetail> selectAll(@Param("updateTime") Long updateTime);

    int updateByPrimaryKey(HealthDetail row);

    /**
     * Both filters are bound by name, as type and item.
     */
    List<HealthDetail> selectByItem(@Param("type") String type, @Param("item") String item);
}
