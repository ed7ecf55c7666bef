/*
 * Spring service that forwards every HealthEvaluate operation, with unchanged arguments, to the
 * injected HealthEvaluateMapper and returns the mapper's result. It implements HealthService even
 * though its class name suggests otherwise, so look for HealthService when tracing its callers.
 * Filtering by item and the meaning of the int results come from the mapper.
 */
package com.dortavel.ipcbutlerframe.api.service.health.impl;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;
import com.dortavel.ipcbutlerframe.api.mapper.health.HealthEvaluateMapper;
import com.dortavel.ipcbutlerframe.api.service.health.HealthService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class HealthEvaluateServiceImpl implements HealthService {
    @Resource
    private HealthEvaluateMapper healthEvaluateMapper;
    @Override
    public int deleteByPrimaryKey(Integer id) {
        return healthEvaluateMapper.deleteByPrimaryKey(id);
    }

    @Override
    public int insert(HealthEvaluate record) {
        return healthEvaluateMapper.insert(record);
    }

    @Override
    public HealthEvaluate selectByPrimaryKey(Integer id) {
        return healthEvaluateMapper.selectByPrimaryKey(id);
    }

    @Override
    public int updateByPrimaryKey(HealthEvaluate record) {
        return healthEvaluateMapper.updateByPrimaryKey(record);
    }

    @Override
    public List<HealthEvaluate> selectAll() {
        return healthEvaluateMapper.selectAll();
    }

    @Override
    public List<HealthEvaluate> selectByItem(String item) {
        return healthEvaluateMapper.selectByItem(item);
    }
}
