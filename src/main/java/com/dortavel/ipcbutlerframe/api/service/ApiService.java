/*
 * Declares operations for reading and setting EndpointMonitor strategies and for registering,
 * checking and unregistering ThirdClient entries.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitor;
import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;

import java.util.List;

public interface ApiService {
    List<EndpointMonitor> getStrategy();

    /**
     * Declares a checked Exception, so every caller must handle or rethrow it.
     */
    EndpointMonitor setStrategy(EndpointMonitor strategy) throws Exception;

    ThirdClient registerClient(ThirdClient client);

    ThirdClient checkClient(String clientId);

    int unRegisterClient(ThirdClient client);
}
