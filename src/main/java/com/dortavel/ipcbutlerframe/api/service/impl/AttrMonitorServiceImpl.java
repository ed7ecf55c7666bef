/*
 * Spring service that implements AttrMonitorService by forwarding each AttrMonitor operation
 * unchanged to the injected AttrMonitorMapper. The enabled argument of selectAll is passed
 * straight through, so the mapper's query decides how a null or a specific value narrows the list.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import com.dortavel.ipcbutlercommon.common.entity.AttrMonitor;
import com.dortavel.ipcbutlerframe.api.mapper.AttrMonitorMapper;
import com.dortavel.ipcbutlerframe.api.service.AttrMonitorService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AttrMonitorServiceImpl implements AttrMonitorService {
    @Resource
    private AttrMonitorMapper attrMonitorMapper;
    @Override
    public int deleteByPrimaryKey(Integer id) {
        return attrMonitorMapper.deleteByPrimaryKey(id);
    }

    @Override
    public int insert(AttrMonitor record) {
        return attrMonitorMapper.insert(record);
    }

    @Override
    public AttrMonitor selectByPrimaryKey(Integer id) {
        return attrMonitorMapper.selectByPrimaryKey(id);
    }

    @Override
    public int updateByPrimaryKey(AttrMonitor record) {
        return attrMonitorMapper.updateByPrimaryKey(record);
    }

    @Override
    public List<AttrMonitor> selectAll(Integer enabled) {
        return attrMonitorMapper.selectAll(enabled);
    }
}
