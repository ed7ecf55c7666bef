/*
 * Declares CRUD operations on PortControl records, plus lookup by a request id string and removal
 * of all records.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.PortControl;

import java.util.List;

/**
 * <p>
 * 端口管控表 服务类
 * </p>
 *
 */
public interface IPortControlService {

    PortControl getPortControlById(Integer id);

    PortControl getPortControl();

    List<PortControl> getPortControlList();

    Integer addPortControl(PortControl portControl);

    Integer updatePortControl(PortControl portControl);

    Integer deletePortControlById(Integer id);

    /**
     * The key here is a String requestId rather than the Integer primary key.
     */
    PortControl getPortControlByRequestId(String requestId);

    void deleteAllPortControl();

}
