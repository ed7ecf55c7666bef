/*
 * Stores strategy rows through StrategyMapper, keeping one row per method name.
 * addOrUpdateStrategy serialises an MQTT RPC message to JSON, then either inserts it under that
 * method or overwrites the JSON of the existing row. The other methods delegate directly to the
 * mapper.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlerframe.api.mapper.StrategyMapper;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class StrategyServiceImpl implements IStrategyService {


    @Resource
    private StrategyMapper strategyMapper;


    @Override
    public Strategy getStrategyById(Integer id) {
        return strategyMapper.getStrategyById(id);
    }

    @Override
    public Strategy getStrategy() {
        return strategyMapper.getStrategy();
    }

    @Override
    public List<Strategy> getStrategyList() {
        return strategyMapper.getStrategyList();
    }

    @Override
    public Integer addStrategy(Strategy strategy) {
        return strategyMapper.addStrategy(strategy);
    }

    @Override
    public Integer updateStrategy(Strategy strategy) {
        return strategyMapper.updateStrategy(strategy);
    }

    @Override
    public Integer deleteStrategyById(Integer id) {
        return strategyMapper.deleteStrategyById(id);
    }

    @Override
    public Strategy getStrategyByMethod(String method) {
        // Returns a single strategy; addOrUpdateStrategy relies on this lookup to choose between
        // insert and update.
        return strategyMapper.getStrategyByMethod(method);
    }

    @Override
    public List<Strategy> getStrategyByMethodLike(String method) {
        // The mapper's query decides how the method text is matched.
        return strategyMapper.getStrategyByMethodLike(method);
    }

    @Override
    public void addOrUpdateStrategy(MqttRpcDataMessage dataMessage, String method) {
        Strategy strategy = getStrategyByMethod(method);
        // ObjectUtil.isEmpty is true for null, so a method with no stored row is inserted.
        if(ObjectUtil.isEmpty(strategy)){
            addStrategy(Strategy.builder()
                    .method(method)
                    .mqttRpcDataMessage(JSONUtil.toJsonStr(dataMessage))
                    .build());
        }else{
            // The update object carries only the existing id and the new JSON text.
            updateStrategy(Strategy.builder()
                    .id(strategy.getId())
                    .mqttRpcDataMessage(JSONUtil.toJsonStr(dataMessage))
                    .build());
        }
    }

    @Override
    public void deleteAllStrategy() {
        // Removes all strategy rows and returns no count.
        strategyMapper.deleteAllStrategy();
    }

}
