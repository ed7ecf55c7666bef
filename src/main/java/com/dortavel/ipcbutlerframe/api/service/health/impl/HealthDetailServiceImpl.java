/*
 * Spring service that implements HealthDetailService by passing each call and its arguments
 * unchanged to the injected HealthDetailMapper and returning whatever the mapper returns. It adds
 * no validation, caching or transaction handling of its own, so how the update-time filter and the
 * type-and-item filter behave is decided entirely by the mapper.
 */
package com.dortavel.ipcbutlerframe.api.service.health.impl;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlerframe.api.mapper.health.HealthDetailMapper;
import com.dortavel.ipcbutlerframe.api.service.health.HealthDetailService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class HealthDetailServiceImpl implements HealthDetailService {
    @Resource
    private HealthDetailMapper healthDetailMapper;
    @Override
    public int deleteByPrimaryKey(Integer id) {
        return healthDetailMapper.deleteByPrimaryKey(id);
    }

    @Override
    public int insert(HealthDetail record) {
        return healthDetailMapper.insert(record);
    }

    @Override
    public HealthDetail selectByPrimaryKey(Integer id) {
        return healthDetailMapper.selectByPrimaryKey(id);
    }

    @Override
    public int updateByPrimaryKey(HealthDetail record) {
        return healthDetailMapper.updateByPrimaryKey(record);
    }

    @Override
    public List<HealthDetail> selectAll(Long updateTime) {
        return healthDetailMapper.selectAll(updateTime);
    }

    @Override
    public List<HealthDetail> selectByItem(String type, String item) {
        return healthDetailMapper.selectByItem(type, item);
    }
}
