package com.dortavel.ipcbutlercommon.pahomqtt;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;

/**
 * A thin synchronous MQTT v5 client over Paho. Reconnecting is left to the caller: connect() may be
 * called again after the link dropped or after disconnect(), and subscriptions must then be made
 * again, since every connect starts a clean session.
 */
public class PahoMqttClient {

    private static final int QOS = 1;

    private static final long DISCONNECT_TIMEOUT_MS = 1000L;

    private final PahoMqttClientConfig clientConfig;

    private final MqttClient client;

    private final MqttConnectionOptions options;

    public PahoMqttClient(PahoMqttClientConfig clientConfig, MqttCallback callback) throws MqttException {
        this.clientConfig = clientConfig;
        String serverUri = "tcp://" + clientConfig.getBroker() + ":" + clientConfig.getPort();
        this.client = new MqttClient(serverUri, clientConfig.getClientId(), new MemoryPersistence());
        this.client.setCallback(callback);

        this.options = new MqttConnectionOptions();
        options.setCleanStart(true);
        options.setAutomaticReconnect(false);
        if (StringUtils.isNotBlank(clientConfig.getWillTopic()) && StringUtils.isNotEmpty(clientConfig.getWillMessage())) {
            MqttMessage will = new MqttMessage(clientConfig.getWillMessage().getBytes(StandardCharsets.UTF_8));
            will.setQos(QOS);
            will.setRetained(false);
            options.setWill(clientConfig.getWillTopic(), will);
        }
    }

    public void connect() throws MqttException {
        client.connect(options);
    }

    /**
     * Subscribes one topic filter with its own listener. The array form is used because
     * subscribe(String, int, IMqttMessageListener) recurses forever in Paho 1.2.5.
     */
    public void subscribe(String topicFilter, IMqttMessageListener listener) throws MqttException {
        client.subscribe(new MqttSubscription[]{new MqttSubscription(topicFilter, QOS)},
                new IMqttMessageListener[]{listener});
    }

    /**
     * Publishes the UTF-8 payload at QoS 1 and waits until the broker acknowledged it.
     */
    public void publish(String payload, String topic, boolean retained) throws MqttException {
        MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        message.setQos(QOS);
        message.setRetained(retained);
        client.publish(topic, message);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Sends DISCONNECT (the broker then drops the will message). Does nothing when not connected.
     * The forcible form is used because Paho refuses disconnect() from a message listener, where
     * the cancel-register path closes the client.
     */
    public void disconnect() throws MqttException {
        if (client.isConnected()) {
            client.disconnectForcibly(0, DISCONNECT_TIMEOUT_MS, true);
        }
    }

    /**
     * Disconnects cleanly if still connected, then releases the client; it cannot connect again.
     */
    public void close() throws MqttException {
        disconnect();
        client.close();
    }

    public PahoMqttClientConfig getClientConfig() {
        return clientConfig;
    }
}
