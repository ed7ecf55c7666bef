/*
 * Wraps ThirdClientMapper one to one. Each method passes its arguments straight to the mapper
 * method of the same name and returns the result unchanged. The int results are whatever the
 * mapper reports, and lookups by client id or by host and port give back the mapper's ThirdClient.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;
import com.dortavel.ipcbutlerframe.api.mapper.ThirdClientMapper;
import com.dortavel.ipcbutlerframe.api.service.ThirdClientService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ThirdClientServiceImpl implements ThirdClientService{

    @Resource
    private ThirdClientMapper thirdClientMapper;

    @Override
    public int deleteByPrimaryKey(String clientid) {
        return thirdClientMapper.deleteByPrimaryKey(clientid);
    }

    @Override
    public int insert(ThirdClient record) {
        return thirdClientMapper.insert(record);
    }

    @Override
    public ThirdClient selectByPrimaryKey(String clientid) {
        return thirdClientMapper.selectByPrimaryKey(clientid);
    }

    @Override
    public int updateByPrimaryKeySelective(ThirdClient record) {
        return thirdClientMapper.updateByPrimaryKeySelective(record);
    }

    /**
     * The lookup is keyed on the host and port pair, not on the client id.
     */
    @Override
    public ThirdClient selectByHostAndPort(String host, Integer port) {
        return thirdClientMapper.selectByHostAndPort(host, port);
    }

}
