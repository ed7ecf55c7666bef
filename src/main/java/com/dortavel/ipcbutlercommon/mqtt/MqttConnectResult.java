package com.dortavel.ipcbutlercommon.mqtt;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;

/**
 * Outcome of a CONNECT: the broker's CONNACK return code, success when it is ACCEPTED.
 */
public final class MqttConnectResult {

    private final boolean success;

    private final MqttConnectReturnCode returnCode;

    MqttConnectResult(boolean success, MqttConnectReturnCode returnCode) {
        this.success = success;
        this.returnCode = returnCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public MqttConnectReturnCode getReturnCode() {
        return returnCode;
    }
}
