package com.dortavel.ipcbutlerframe.common.mqttservice.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MessageFuturePair;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttPersistentMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.PcConnectionConfiguration;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.PcPersistenceConfiguration;
import com.dortavel.ipcbutlercommon.mqtt.MqttClient;
import com.dortavel.ipcbutlercommon.mqtt.MqttConnectResult;
import com.dortavel.ipcbutlercommon.mqtt.MqttHandler;
import com.dortavel.ipcbutlerframe.common.mqttservice.context.MqttServiceContext;
import com.google.common.collect.Lists;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.concurrent.Future;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Background loop that publishes the messages buffered in MqttServiceContext on the netty client
 * at QoS 1, and hands each publish future to the send monitor through the incoming queue. It
 * reconnects a client whose link dropped and subscribes the receive handlers again. It exits when
 * the thread is interrupted.
 */
@Slf4j
public class MqttMessageSender implements Runnable {

    private final PcPersistenceConfiguration persistence;

    private final PcConnectionConfiguration connection;

    private final Map<String, MqttHandler> mqttReceiveHandlers;

    private final MqttServiceContext mqttServiceContext;

    private final BlockingQueue<MessageFuturePair> incomingQueue;

    public MqttMessageSender(PcPersistenceConfiguration persistence, PcConnectionConfiguration connection,
                             Map<String, MqttHandler> mqttReceiveHandlers, MqttServiceContext mqttServiceContext,
                             BlockingQueue<MessageFuturePair> incomingQueue) {
        this.persistence = persistence;
        this.connection = connection;
        this.mqttReceiveHandlers = mqttReceiveHandlers;
        this.mqttServiceContext = mqttServiceContext;
        this.incomingQueue = incomingQueue;
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                // While there is no connected client the messages stay in the buffers.
                if (!checkClientConnected(mqttServiceContext.getMqttClient())) {
                    continue;
                }

                List<MqttPersistentMessage> storedMessages = getMessages();
                if (CollectionUtil.isNotEmpty(storedMessages)) {
                    Iterator<MqttPersistentMessage> iter = storedMessages.iterator();
                    while (iter.hasNext()) {
                        MqttClient mqttClient = mqttServiceContext.getMqttClient();
                        // On disconnect the unsent tail goes back for resend, the current message
                        // included.
                        if (Objects.nonNull(mqttClient) && mqttClient.isConnected()) {
                            MqttPersistentMessage message = iter.next();
                            log.debug("Sending message [{}]", message);
                            Future<Void> future = mqttClient.publish(message.getTopic(),
                                    Unpooled.wrappedBuffer(message.getPayload()), MqttQoS.AT_LEAST_ONCE);
                            incomingQueue.put(new MessageFuturePair(future, message));
                        } else {
                            mqttServiceContext.saveForResend(Lists.newArrayList(iter));
                            break;
                        }
                    }
                } else {
                    TimeUnit.MILLISECONDS.sleep(persistence.getPollingInterval());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable e) {
                log.error("send mqtt message error.", e);
                sleep(persistence.getPollingInterval());
            }
        }
    }

    /**
     * With no client, or one never configured (no secret key as username, so the launcher did not
     * connect it), it waits one polling interval. A client that is not connected is connected
     * again to its last broker and the receive handlers are subscribed again; on failure it waits
     * one connection timeout.
     */
    private boolean checkClientConnected(MqttClient mqttClient) {
        if (Objects.isNull(mqttClient) || StrUtil.isBlank(mqttClient.getClientConfig().getUsername())) {
            sleep(persistence.getPollingInterval());
            return false;
        }

        if (mqttClient.isConnected()) {
            return true;
        }

        long timeout = connection.getConnectionTimeout();
        try {
            log.info("MQTT connection lost. Reconnecting.");
            MqttConnectResult result = mqttClient.reconnect().get(timeout, TimeUnit.MILLISECONDS);
            if (!result.isSuccess()) {
                log.warn("MQTT reconnect refused: [{}]", result.getReturnCode());
                mqttClient.disconnect();
                sleep(timeout);
                return false;
            }
            for (Map.Entry<String, MqttHandler> handlerEntry : mqttReceiveHandlers.entrySet()) {
                mqttClient.on(handlerEntry.getKey(), handlerEntry.getValue()).await(timeout, TimeUnit.MILLISECONDS);
            }
            log.info("MQTT reconnected successfully");
            return mqttClient.isConnected();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            log.warn("reconnect mqtt client error: {}", e.toString());
            mqttClient.disconnect();
            sleep(timeout);
            return false;
        }
    }

    private List<MqttPersistentMessage> getMessages() {
        try {
            // Messages saved for resend go first, ahead of new ones.
            List<MqttPersistentMessage> resendMessages = mqttServiceContext.getResendMessages();
            if (CollectionUtil.isEmpty(resendMessages)) {
                return mqttServiceContext.getPersistentMessages();
            }
            resendMessages.addAll(mqttServiceContext.getPersistentMessages());
            return resendMessages;
        } catch (Exception e) {
            log.error("get messages error.", e);
            return Collections.emptyList();
        }
    }

    private static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
