package com.dortavel.ipcbutlercommon.mqtt;

/**
 * Connection events of a {@link MqttClient}.
 */
public interface MqttClientCallback {

    /**
     * The connection of a connected client dropped without disconnect() being called.
     */
    void connectionLost(Throwable cause);

    /**
     * A connect was accepted on a client that had been connected before.
     */
    void onSuccessfulReconnect();
}
