/*
 * Declares CRUD operations on AttrMonitor rows keyed by Integer id, plus a filtered listing.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.AttrMonitor;

import java.util.List;

public interface AttrMonitorService {
    int deleteByPrimaryKey(Integer id);

    int insert(AttrMonitor row);

    AttrMonitor selectByPrimaryKey(Integer id);

    int updateByPrimaryKey(AttrMonitor row);

    /**
     * The filter is a boxed Integer, so null is a valid argument.
     */
    List<AttrMonitor> selectAll(Integer enabled);
}
