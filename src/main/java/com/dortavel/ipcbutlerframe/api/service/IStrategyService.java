/*
 * Declares operations on Strategy records: CRUD by Integer id, exact and pattern lookup by method,
 * add-or-update from an MQTT RPC message, and removal of all records.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 操作策略表 服务类
 * </p>
 *
 */
public interface IStrategyService {

    Strategy getStrategyById(Integer id);

    Strategy getStrategy();

    List<Strategy> getStrategyList();

    Integer addStrategy(Strategy strategy);

    Integer updateStrategy(Strategy strategy);

    Integer deleteStrategyById(Integer id);

    /**
     * Returns one Strategy for an exact method.
     */
    Strategy getStrategyByMethod(String method);

    /**
     * Returns a list, unlike getStrategyByMethod, which returns a single Strategy.
     */
    List<Strategy> getStrategyByMethodLike(@Param("method") String method);

    /**
     * Takes the strategy method alongside the message, so callers must pass both.
     */
    void addOrUpdateStrategy(MqttRpcDataMessage mqttRpcDataMessage, String method);

    /**
     * Takes no argument and returns nothing.
     */
    void deleteAllStrategy();

}
