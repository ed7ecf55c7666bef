/*
 * Holds the shared MQTT state for the service: topic strings, the current client, two bounded
 * outgoing queues and the listener beans for downlink topics. Callers queue messages with
 * persistMessage, and a consumer drains them with getSendMessages, returning failures through
 * saveForResend so that getResendMessages can hand them out later. Alive messages skip the queues
 * and are published straight through the client. Rebuilding and teardown of the client are
 * delegated to PahoMqttServiceLauncher, and a one-way destroyed flag stops any rebuild once
 * teardown has begun.
 */
package com.dortavel.ipcbutlerframe.common.pahomqttservice.context;

import cn.hutool.core.lang.UUID;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.pahomqtt.PahoMqttClient;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.callback.PahoMqttReceiveServiceHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.callback.PahoMqttReceiveSystemHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.callback.PahoMqttServiceBroadcastHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.worker.PahoMqttServiceLauncher;
import com.dortavel.ipcbutlerframe.system.AppHeartbeatTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.eclipse.paho.mqttv5.common.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PahoMqttServiceContext {

    private static final Logger log = LoggerFactory.getLogger(PahoMqttServiceContext.class);

    /**
     * Each template takes five values through String.format. The broadcast template below takes
     * only one.
     */
    public static final String SYSTEM_UP_TOPIC_TEMPLATE = "apq_ipc_plus/system/up/%s/%s/%s/%s/%s";
    public static final String ATTRIBUTES_UP_TOPIC_TEMPLATE = "apq_ipc_plus/attributes/up/%s/%s/%s/%s/%s";
    public static final String INCIDENT_UP_TOPIC_TEMPLATE = "apq_ipc_plus/incident/up/%s/%s/%s/%s/%s";
    public static final String SERVICE_UP_TOPIC_TEMPLATE = "apq_ipc_plus/service/up/%s/%s/%s/%s/%s";
    public static final String SYSTEM_DOWN_TOPIC_TEMPLATE = "apq_ipc_plus/system/down/%s/%s/%s/%s/%s";
    public static final String SERVICE_DOWN_TOPIC_TEMPLATE = "apq_ipc_plus/service/down/%s/%s/%s/%s/%s";
    public static final String SERVICE_DOWN_BROADCAST_TEMPLATE = "apq_ipc_plus/service/down/%s";
    /**
     * These start out equal to the templates, placeholders included, and are used as stored.
     * Nothing in this class formats them.
     */
    private String systemUpTopic = "apq_ipc_plus/system/up/%s/%s/%s/%s/%s";
    private String attributesUpTopic = "apq_ipc_plus/attributes/up/%s/%s/%s/%s/%s";
    private String incidentUpTopic = "apq_ipc_plus/incident/up/%s/%s/%s/%s/%s";
    private String serviceUpTopic = "apq_ipc_plus/service/up/%s/%s/%s/%s/%s";
    /**
     * The three downlink topics stay null until their setters are called.
     */
    private String serviceDownTopic;
    private String systemDownTopic;
    private String serviceDownBroadcast;

    private PahoMqttClient mqttClient;
    /**
     * Set by destroyMqttClient and never cleared here, so once it is true reInitMqttClient always
     * returns early.
     */
    private Boolean destroyed = false;

    /**
     * Both queues are created in init and are first-in first-out: adds go to the tail, and drops
     * and drains take from the head.
     */
    private ConcurrentLinkedDeque<MqttCacheMessage> sendBuffer;
    private ConcurrentLinkedDeque<MqttCacheMessage> resendBuffer;
    /**
     * Soft cap applied separately to each queue. Reaching it discards the oldest entry before the
     * new one is added.
     */
    private int maxMsgBuffers = 200;

    @Resource
    private PahoMqttReceiveServiceHandler pahoMqttReceiveServiceHandler;
    @Resource
    private PahoMqttReceiveSystemHandler pahoMqttReceiveSystemHandler;
    @Resource
    private PahoMqttServiceBroadcastHandler pahoMqttServiceBroadcastHandler;
    @Resource
    private AppHeartbeatTask appHeartbeatTask;
    @Resource
    private PahoMqttServiceLauncher pahoMqttServiceLauncher;


    @PostConstruct
    public void init() {
        sendBuffer = new ConcurrentLinkedDeque<>();
        resendBuffer = new ConcurrentLinkedDeque<>();
    }

    /**
     * 持久化消息，将数据加入缓冲区等待被发送
     *
     * @param topic   主题
     * @param message 消息
     */
    public void persistMessage(String topic, MqttStandardMessage message) {
        addMessageToBuffer(MqttCacheMessage.builder().topic(topic).message(JSONUtil.toJsonStr(message)).build());
    }

    public void persistMessage(String topic, String message) {
        addMessageToBuffer(MqttCacheMessage.builder().topic(topic).message(message).build());
    }

    /**
     * Example: with 200 queued, pollFirst drops the oldest, the log reports 199, and adding the
     * new message brings the count back to 200. A full queue therefore keeps the newest messages.
     */
    private void addMessageToBuffer(MqttCacheMessage message) {
        if (sendBuffer.size() >= maxMsgBuffers) {
            MqttCacheMessage mqttCacheMessage = sendBuffer.pollFirst();
            log.warn("Send message too long gt bufferSize [{}], Discard a message: {}", sendBuffer.size(), mqttCacheMessage);
        }
        sendBuffer.add(message);
    }


    /**
     * Messages are appended in list order, each under the same drop-oldest cap, so a list longer
     * than 200 leaves only its last 200 entries.
     */
    public void saveForResend(List<MqttCacheMessage> messages) {
        for (MqttCacheMessage message : messages) {
            saveForResend(message);
        }
    }

    private void saveForResend(MqttCacheMessage message) {
        if (resendBuffer.size() >= maxMsgBuffers) {
            MqttCacheMessage mqttCacheMessage = resendBuffer.pollFirst();
            log.warn("Resend message too long gt bufferSize [{}], Discard a message: {}", resendBuffer.size(), mqttCacheMessage);
        }
        resendBuffer.add(message);
    }

    /**
     * Drains the send queue. A second call returns only messages queued after the first one.
     */
    public List<MqttCacheMessage> getSendMessages() {
        return getMqttPersistentMessages(sendBuffer);
    }

    public List<MqttCacheMessage> getResendMessages() {
        return getMqttPersistentMessages(resendBuffer);
    }

    /**
     * Drains the buffer. It takes the messages out one by one in FIFO order, so one added meanwhile
     * is either taken or stays for the next call. An empty buffer gives an empty list.
     */
    private List<MqttCacheMessage> getMqttPersistentMessages(ConcurrentLinkedDeque<MqttCacheMessage> buffer) {
        List<MqttCacheMessage> messages = new ArrayList<>();
        MqttCacheMessage message;
        while ((message = buffer.poll()) != null) {
            messages.add(message);
        }
        return messages;
    }

    /**
     * Builds a message with function item "alive", empty sign and sub-function, a random UUID as
     * ID and the current time in milliseconds, then publishes it immediately on systemUpTopic.
     * mqttClient must already be set; only MqttException is caught and logged.
     */
    public void sendAliveMessage(String facilityCode) {
        try {
            Map<String,Object> data = new HashMap<>();
            data.put("facilityCode", facilityCode);
            MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                    .functionItem("alive")
                    .subFunctionItem("")
                    .createTime(System.currentTimeMillis())
                    .sign("")
                    .ID(UUID.randomUUID().toString())
                    .data(data)
                    .build();

            mqttClient.publish(JSONUtil.toJsonStr(mqttStandardMessage), systemUpTopic, false);
        } catch (MqttException e) {
            log.error("send alive message error.", e);
        }
    }

    public void sendHeartbeat() {
        appHeartbeatTask.sendHeartbeat();
    }

    /**
     * The launcher is asked to rebuild only when no client is held and destroy has not been
     * called. The start message is logged even when the method returns early.
     */
    public void reInitMqttClient() {
        log.info("start reInit mqtt client.");
        if (!Objects.isNull(mqttClient) || destroyed) {
            return;
        }
        pahoMqttServiceLauncher.reInitMqttClient();
        log.info("reInit mqtt client success.");
    }


    public void destroyMqttClient() {
        log.info("destroy mqtt client.");
        // The flag is set before the null check, so a destroy request made while no client exists
        // still blocks later rebuilds.
        destroyed = true;
        if (Objects.isNull(mqttClient)) {
            return;
        }
        try {
            pahoMqttServiceLauncher.destroy();
        } catch (Exception e) {
            log.error("destroy mqtt client error.", e);
        }
    }

    /**
     * Pairs a topic with an already serialized payload string. Lombok supplies accessors,
     * equality, the builder and both constructors.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class MqttCacheMessage {
        private String topic;
        private String message;
    }

    public String getSystemUpTopic() {
        return this.systemUpTopic;
    }

    public void setSystemUpTopic(final String systemUpTopic) {
        this.systemUpTopic = systemUpTopic;
    }

    public String getAttributesUpTopic() {
        return this.attributesUpTopic;
    }

    public void setAttributesUpTopic(final String attributesUpTopic) {
        this.attributesUpTopic = attributesUpTopic;
    }

    public String getIncidentUpTopic() {
        return this.incidentUpTopic;
    }

    public void setIncidentUpTopic(final String incidentUpTopic) {
        this.incidentUpTopic = incidentUpTopic;
    }

    public String getServiceUpTopic() {
        return this.serviceUpTopic;
    }

    public void setServiceUpTopic(final String serviceUpTopic) {
        this.serviceUpTopic = serviceUpTopic;
    }

    public String getServiceDownTopic() {
        return this.serviceDownTopic;
    }

    public void setServiceDownTopic(final String serviceDownTopic) {
        this.serviceDownTopic = serviceDownTopic;
    }

    public String getSystemDownTopic() {
        return this.systemDownTopic;
    }

    public void setSystemDownTopic(final String systemDownTopic) {
        this.systemDownTopic = systemDownTopic;
    }

    public String getServiceDownBroadcast() {
        return this.serviceDownBroadcast;
    }

    public void setServiceDownBroadcast(final String serviceDownBroadcast) {
        this.serviceDownBroadcast = serviceDownBroadcast;
    }

    /**
     * Null until setMqttClient is called. reInitMqttClient uses this null check to decide whether
     * a rebuild is needed.
     */
    public PahoMqttClient getMqttClient() {
        return mqttClient;
    }

    public void setMqttClient(final PahoMqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    /**
     * These return the injected listener beans, one each for service, system and broadcast
     * downlink handling.
     */
    public PahoMqttReceiveServiceHandler getPahoMqttReceiveServiceHandler() {
        return pahoMqttReceiveServiceHandler;
    }

    public PahoMqttReceiveSystemHandler getPahoMqttReceiveSystemHandler() {
        return pahoMqttReceiveSystemHandler;
    }

    public PahoMqttServiceBroadcastHandler getPahoMqttServiceBroadcastHandler() {
        return pahoMqttServiceBroadcastHandler;
    }
}
