package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The values a platform message is signed with (SaltedSHA256Util.generateSign).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MqttTransportParams {

    private String productId;

    /**
     * The facility code.
     */
    private String deviceId;

    /**
     * The facility secret key.
     */
    private String secret;

    private String salt;

    private String token;

    /**
     * The message createTime, epoch milliseconds.
     */
    private Long timestamp;
}
