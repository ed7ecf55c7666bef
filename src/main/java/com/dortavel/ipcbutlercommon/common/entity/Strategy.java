package com.dortavel.ipcbutlercommon.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A persisted RPC policy (table strategy), keyed by method, e.g. "controll_local".
 *
 * @name: Strategy
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Strategy {

    private Integer id;

    /**
     * Key of the policy: the RPC method, possibly suffixed (e.g. "WhiteList_local").
     */
    private String method;

    /**
     * The MqttRpcDataMessage of the policy, as JSON.
     */
    private String mqttRpcDataMessage;
}
