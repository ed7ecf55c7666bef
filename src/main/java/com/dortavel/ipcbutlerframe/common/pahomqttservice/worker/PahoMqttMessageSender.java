/*
 * Runs as a background loop until its thread is interrupted, publishing messages that
 * PahoMqttServiceContext has collected. Each pass first tries to restore the connection, then
 * reads the resend list followed by the new-message list. It publishes them one at a time and
 * returns unsent or failed messages to the context for resend. The client, the topics and both
 * message lists live in the shared context, so clients that are replaced or reconnected elsewhere
 * are picked up on the next read.
 */
package com.dortavel.ipcbutlerframe.common.pahomqttservice.worker;

import cn.hutool.core.collection.CollectionUtil;

import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.pahomqtt.PahoMqttClient;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.context.PahoMqttServiceContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.context.PahoMqttServiceContext.MqttCacheMessage;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PahoMqttMessageSender implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(PahoMqttMessageSender.class);

    /**
     * This is the idle wait when nothing is queued, the pause after an error or failed reconnect,
     * and, multiplied by three (30 s), the wait before a null client is re-created.
     */
    private static final long DEFAULT_POLLING_INTERVAL = 10000L;

    private PahoMqttServiceContext mqttServiceContext;

    public PahoMqttMessageSender(PahoMqttServiceContext mqttServiceContext) {
        this.mqttServiceContext = mqttServiceContext;
    }

    @Override
    public void run() {
        // Thread.interrupted() also clears the flag; the launcher's destroy stops this loop
        // through cancel(true).
        while (!Thread.interrupted()) {
            try {
                // The result is ignored: sending proceeds anyway, and a still-disconnected client
                // is handled inside the loop by saving the messages for resend.
                checkClientConnected(mqttServiceContext.getMqttClient());

                List<MqttCacheMessage> storedMessages = getMessages();
                if (CollectionUtil.isNotEmpty(storedMessages)) {
                    Iterator<MqttCacheMessage> iter = storedMessages.iterator();

                    while (iter.hasNext()) {
                        // The wait comes before every message, including the first, so 20 messages
                        // take at least one second.
                        WaitUtil.waitMilli(50);
                        PahoMqttClient mqttClient = mqttServiceContext.getMqttClient();

                        if (Objects.isNull(mqttClient)) {
                            break;
                        }
                        if (mqttClient.isConnected()) {
                            // next() is called only once the client is known to be connected, so
                            // an element is never consumed without a publish attempt.
                            MqttCacheMessage message = iter.next();
                            log.debug("Sending message [{}]", message);
                            publishMqttMessage(message, mqttClient);
                        } else {
                            // Guava copies only the elements the iterator has not yet returned.
                            // With 5 messages, 2 sent and a disconnect, the remaining 3 go back
                            // for resend.
                            mqttServiceContext.saveForResend(Lists.newArrayList(iter));
                            break;
                        }
                    }

                } else {
                    WaitUtil.waitMilli(DEFAULT_POLLING_INTERVAL);
                }
            } catch (Throwable e) {
                log.error("send mqtt message error.", e);
                WaitUtil.waitMilli(DEFAULT_POLLING_INTERVAL);
            }
        }
    }

    /**
     * A null client leads to a 30 s wait and a re-creation request, then returns false. For an
     * existing but disconnected client it reconnects, repeats the three down-topic subscriptions
     * made at launch, and on success sends alive and heartbeat messages and stores the client
     * again. Any exception disconnects, waits 10 s and returns false.
     */
    private boolean checkClientConnected(PahoMqttClient mqttClient) {
        if (Objects.isNull(mqttClient)) {
            WaitUtil.waitMilli(3 * DEFAULT_POLLING_INTERVAL);
            mqttServiceContext.reInitMqttClient();
            return false;
        }

        if (mqttClient.isConnected()) {
            return true;
        }

        try {
            log.info("MQTT connection failed. Reconnecting in [{}] milliseconds", DEFAULT_POLLING_INTERVAL);
            mqttClient.connect();
            mqttClient.subscribe(mqttServiceContext.getServiceDownTopic(), mqttServiceContext.getPahoMqttReceiveServiceHandler());
            mqttClient.subscribe(mqttServiceContext.getSystemDownTopic(), mqttServiceContext.getPahoMqttReceiveSystemHandler());
            mqttClient.subscribe(mqttServiceContext.getServiceDownBroadcast(), mqttServiceContext.getPahoMqttServiceBroadcastHandler());
            final boolean connected = mqttClient.isConnected();
            if (connected) {
                log.info("MQTT reconnected successfully");
                // The client id is set from the facility code in the launcher's config, so this
                // matches the alive message sent at launch.
                mqttServiceContext.sendAliveMessage(mqttClient.getClientConfig().getClientId());
                mqttServiceContext.sendHeartbeat();
                mqttServiceContext.setMqttClient(mqttClient);
            }
            return connected;
        } catch (Exception e) {
            log.error("reconnect mqtt client error.", e);
            try {
                mqttClient.disconnect();
            } catch (MqttException ex) {
                log.error("disconnect mqtt client error.");
            }
            WaitUtil.waitMilli(DEFAULT_POLLING_INTERVAL);
            return false;
        }
    }

    /**
     * Resend messages come before new ones, so earlier failures go out first. Any exception yields
     * an empty list, and the caller then idles for 10 s.
     */
    private List<MqttCacheMessage> getMessages() {
        try {
            List<MqttCacheMessage> resendMessages = mqttServiceContext.getResendMessages();
            if (CollectionUtil.isEmpty(resendMessages)) {
                return mqttServiceContext.getSendMessages();
            }
            //重复的消息会发送
            resendMessages.addAll(mqttServiceContext.getSendMessages());
            return resendMessages;
        } catch (Exception e) {
            log.error("get messages error.", e);
            return Collections.emptyList();
        }
    }

    /**
     * Only MqttException puts the message back for resend; other exceptions reach run's catch
     * block and its 10 s pause.
     */
    private void publishMqttMessage(MqttCacheMessage message, PahoMqttClient mqttClient) {
        try {
            handleCacheMsgTopic(message);
            mqttClient.publish(message.getMessage(), message.getTopic(), false);
            log.info("publish message [{}] success", message);
        } catch (MqttException e) {
            log.error("publish message error.", e);
            mqttServiceContext.saveForResend(Collections.singletonList(message));
        }
    }

    /**
     * A topic that still equals one of the four unformatted up-topic templates is replaced with
     * the matching formatted topic now held by the context; any other topic is left as it is.
     */
    private void handleCacheMsgTopic(MqttCacheMessage message) {
        if (StringUtils.equalsAny(message.getTopic(), "apq_ipc_plus/system/up/%s/%s/%s/%s/%s", "apq_ipc_plus/attributes/up/%s/%s/%s/%s/%s", "apq_ipc_plus/incident/up/%s/%s/%s/%s/%s", "apq_ipc_plus/service/up/%s/%s/%s/%s/%s")) {
            // 是旧的topic，就刷新为新的
            switch (message.getTopic()) {
                case "apq_ipc_plus/system/up/%s/%s/%s/%s/%s":
                    message.setTopic(mqttServiceContext.getSystemUpTopic());
                    break;
                case "apq_ipc_plus/attributes/up/%s/%s/%s/%s/%s":
                    message.setTopic(mqttServiceContext.getAttributesUpTopic());
                    break;
                case "apq_ipc_plus/incident/up/%s/%s/%s/%s/%s":
                    message.setTopic(mqttServiceContext.getIncidentUpTopic());
                    break;
                case "apq_ipc_plus/service/up/%s/%s/%s/%s/%s":
                    message.setTopic(mqttServiceContext.getServiceUpTopic());
                    break;
                default:
                    log.warn("invalid topic:{}", message.getTopic());
                    break;
            }
        }
    }
}
