/*
 * Passes each hardware control strategy operation straight to HardwareStrategyMapper, adding no
 * caching, checks or extra logic. The service can look up records by id, by request id, or as a
 * single record or full list. It can also add, update and delete them one by one or all at once.
 * What each call returns, such as row counts or null when nothing matches, comes from the mapper.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import com.dortavel.ipcbutlercommon.common.entity.HardwareStrategy;
import com.dortavel.ipcbutlerframe.api.mapper.HardwareStrategyMapper;
import com.dortavel.ipcbutlerframe.api.service.IHardwareStrategyService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 硬件控制策略记录服务实现类
 */
@Service
public class HardwareStrategyServiceImpl implements IHardwareStrategyService {
    @Resource
    private HardwareStrategyMapper hardwareStrategyMapper;

    @Override
    public HardwareStrategy getHardwareStrategyById(Integer id) {
        return hardwareStrategyMapper.getHardwareStrategyById(id);
    }

    @Override
    public HardwareStrategy getHardwareStrategy() {
        return hardwareStrategyMapper.getHardwareStrategy();
    }

    @Override
    public List<HardwareStrategy> getHardwareStrategyList() {
        return hardwareStrategyMapper.getHardwareStrategyList();
    }

    @Override
    public Integer addHardwareStrategy(HardwareStrategy hardwareStrategy) {
        return hardwareStrategyMapper.addHardwareStrategy(hardwareStrategy);
    }

    @Override
    public Integer updateHardwareStrategy(HardwareStrategy hardwareStrategy) {
        return hardwareStrategyMapper.updateHardwareStrategy(hardwareStrategy);
    }

    @Override
    public Integer deleteHardwareStrategyById(Integer id) {
        return hardwareStrategyMapper.deleteHardwareStrategyById(id);
    }

    /**
     * Finds the strategy record tied to a request id, so the result of a control request can be
     * traced.
     */
    @Override
    public HardwareStrategy getHardwareStrategyByRequestId(String requestId){
        return hardwareStrategyMapper.getHardwareStrategyByRequestId(requestId);
    }

    @Override
    public void deleteAllHardwareStrategy(){
        // Removes every strategy record at once without a condition, unlike
        // deleteHardwareStrategyById.
        hardwareStrategyMapper.deleteAllHardwareStrategy();
    };
}
