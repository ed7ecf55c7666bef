/*
 * Declares CRUD operations on HardwareStrategy records, plus lookup by a request id string and
 * removal of all records.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.HardwareStrategy;

import java.util.List;

/**
 * <p>
 * 硬件策略表 服务类
 * </p>
 *
 */
public interface IHardwareStrategyService {

    HardwareStrategy getHardwareStrategyById(Integer id);

    HardwareStrategy getHardwareStrategy();

    List<HardwareStrategy> getHardwareStrategyList();

    Integer addHardwareStrategy(HardwareStrategy hardwareStrategy);

    Integer updateHardwareStrategy(HardwareStrategy hardwareStrategy);

    Integer deleteHardwareStrategyById(Integer id);

    /**
     * The key here is a String requestId rather than the Integer primary key used by the id-based
     * getter.
     */
    HardwareStrategy getHardwareStrategyByRequestId(String requestId);

    /**
     * Takes no argument and returns nothing.
     */
    void deleteAllHardwareStrategy();

}
