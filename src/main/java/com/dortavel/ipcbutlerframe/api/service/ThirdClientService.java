/*
 * Declares persistence operations on ThirdClient records keyed by a String id, plus a lookup by
 * host and port.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;

public interface ThirdClientService {
    int deleteByPrimaryKey(String id);

    int insert(ThirdClient row);

    ThirdClient selectByPrimaryKey(String id);

    /**
     * Only this update method is declared, in its Selective form.
     */
    int updateByPrimaryKeySelective(ThirdClient row);

    /**
     * The record is found by host and port together, not by id.
     */
    ThirdClient selectByHostAndPort(String host, Integer port);
}
