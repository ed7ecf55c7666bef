package com.dortavel.ipcbutlercommon.common.result;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of a remote tunnel start, reported back to the platform.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MqttTransportVerifyResult {

    /**
     * FacilityRemoteStatus code.
     */
    private Integer mqttTransportCode;

    private String mqttTransportMsg;
}
