/*
 * Checks that PahoMqttClient can be closed from inside one of its own message listeners, against a
 * broker on the loopback port named in MQTT_TEST_PORT, or 18830 if it is unset.
 */
package com.dortavel.ipcbutlercommon.pahomqtt;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

import cn.hutool.core.util.IdUtil;

class PahoMqttClientTest {

    private static final String PORT = System.getenv().getOrDefault("MQTT_TEST_PORT", "18830");

    /** the cancel-register path closes the link from inside a message listener */
    @Test
    void aMessageListenerCanCloseItsOwnClient() throws Exception {
        // A random id keeps the topic and client ids apart from other runs on a shared broker.
        String id = IdUtil.fastSimpleUUID();
        PahoMqttClientConfig config = new PahoMqttClientConfig();
        config.setBroker("127.0.0.1");
        config.setPort(PORT);
        config.setClientId("close-" + id);
        PahoMqttClient client = new PahoMqttClient(config, null);
        client.connect();
        CompletableFuture<Optional<Exception>> closed = new CompletableFuture<>();
        // The listener hands any exception from close to the future, since one thrown inside the
        // callback would not reach the test thread.
        client.subscribe("t5/close/" + id, (topic, message) -> {
            try {
                client.close();
                closed.complete(Optional.empty());
            } catch (Exception e) {
                closed.complete(Optional.of(e));
            }
        });

        // A plain Paho client publishes a single message at QoS 1 to trigger the listener.
        MqttClient platform = new MqttClient("tcp://127.0.0.1:" + PORT, "closer-" + id, new MemoryPersistence());
        platform.connect();
        platform.publish("t5/close/" + id, "bye".getBytes(StandardCharsets.UTF_8), 1, false);
        platform.disconnect();
        platform.close();

        // Empty means close returned without an exception, and the client must then report itself
        // disconnected.
        assertThat(closed.get(10, TimeUnit.SECONDS)).isEmpty();
        assertThat(client.isConnected()).isFalse();
    }
}
