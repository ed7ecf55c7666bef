/*
 * Passes each port-control operation straight to PortControlMapper and returns the mapper's result
 * unchanged, with no checks or caching.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import com.dortavel.ipcbutlercommon.common.entity.PortControl;
import com.dortavel.ipcbutlerframe.api.mapper.PortControlMapper;
import com.dortavel.ipcbutlerframe.api.service.IPortControlService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PortControlServiceImpl implements IPortControlService {

    @Resource
    private PortControlMapper portControlMapper;

    @Override
    public PortControl getPortControlById(Integer id) {
        return portControlMapper.getPortControlById(id);
    }

    /**
     * Takes no id; which row comes back is decided by the mapper's query.
     */
    @Override
    public PortControl getPortControl(){
        return portControlMapper.getPortControl();
    }

    @Override
    public List<PortControl> getPortControlList() {
        return portControlMapper.getPortControlList();
    }

    @Override
    public Integer addPortControl(PortControl portControl) {
        return portControlMapper.addPortControl(portControl);
    }

    @Override
    public Integer updatePortControl(PortControl portControl) {
        return portControlMapper.updatePortControl(portControl);
    }

    @Override
    public Integer deletePortControlById(Integer id) {
        return portControlMapper.deletePortControlById(id);
    }

    @Override
    public PortControl getPortControlByRequestId(String requestId) {
        return portControlMapper.getPortControlByRequestId(requestId);
    }

    /**
     * Unlike deletePortControlById, which passes through the mapper's Integer, this returns
     * nothing to the caller.
     */
    @Override
    public void deleteAllPortControl() {
        portControlMapper.deleteAllPortControl();
    }
}
