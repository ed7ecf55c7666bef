/*
 * MyBatis mapper for ThirdClient records keyed by a String id, plus lookup by host and port and a
 * full list.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ThirdClientMapper {

    int deleteByPrimaryKey(String id);

    int insert(ThirdClient record);

    ThirdClient selectByPrimaryKey(String id);

    /**
     * The Selective update takes a whole record, and its mapped statement decides which fields are
     * written.
     */
    int updateByPrimaryKeySelective(ThirdClient record);

	/**
	 * Host and port are bound by name, and the single-entity result requires the pair to match at
	 * most one row.
	 */
	ThirdClient selectByHostAndPort(@Param("host") String host, @Param("port") Integer port);

	List<ThirdClient> selectAll();
}
