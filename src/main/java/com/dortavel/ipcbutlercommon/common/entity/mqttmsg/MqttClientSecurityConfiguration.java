package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import lombok.Data;

/**
 * core.connection.security.*: access token, or classpath JKS trust/key stores for TLS.
 */
@Data
public class MqttClientSecurityConfiguration {

    private String accessToken;

    private String truststore;

    private String truststorePassword;

    private String keystore;

    private String keystorePassword;
}
