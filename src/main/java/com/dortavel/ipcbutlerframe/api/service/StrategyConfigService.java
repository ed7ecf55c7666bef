/*
 * Declares reading all local EndpointMonitor strategies and configuring one of them.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitor;

import java.util.List;

public interface StrategyConfigService {
    /**
     * 获取所有本地策略
     */
    List<EndpointMonitor> getEndpointMonitor();

    /**
     * 配置本地配置
     */
    EndpointMonitor configLocal(EndpointMonitor endpointMonitor) throws Exception;
}
