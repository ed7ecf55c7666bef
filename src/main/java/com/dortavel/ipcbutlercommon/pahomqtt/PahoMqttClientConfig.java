package com.dortavel.ipcbutlercommon.pahomqtt;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Connection settings of a {@link PahoMqttClient}: the broker host and port (plain TCP), the client
 * id, and the will message the broker publishes on willTopic if the client drops without a clean
 * disconnect.
 */
@Data
@NoArgsConstructor
public class PahoMqttClientConfig {

    private String broker;

    private String port;

    private String clientId;

    private String willTopic;

    private String willMessage;
}
