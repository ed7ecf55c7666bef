package com.dortavel.ipcbutlercommon.mqtt;

import cn.hutool.core.util.IdUtil;

import io.netty.handler.ssl.SslContext;

/**
 * Settings of a {@link MqttClient}. MQTT 3.1.1, clean session, a random client id, an optional
 * username (no password) and TLS when an SslContext is given.
 */
public class MqttClientConfig {

    private final SslContext sslContext;

    private final String clientId = "ipc-" + IdUtil.fastSimpleUUID().substring(0, 16);

    private String username;

    /**
     * Keep-alive in seconds: a PINGREQ goes out after this long without writes.
     */
    private final int keepAliveSeconds = 60;

    /**
     * Largest packet the decoder accepts.
     */
    private int maxBytesInMessage = 8092;

    public MqttClientConfig() {
        this(null);
    }

    public MqttClientConfig(SslContext sslContext) {
        this.sslContext = sslContext;
    }

    public SslContext getSslContext() {
        return sslContext;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public int getMaxBytesInMessage() {
        return maxBytesInMessage;
    }

    public void setMaxBytesInMessage(int maxBytesInMessage) {
        this.maxBytesInMessage = maxBytesInMessage;
    }
}
