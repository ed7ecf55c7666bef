/*
 * Holds the state shared by the MQTT client code. persistMessage queues an outgoing message in
 * sendBuffer and files its callbacks and future under a fresh random UUID. getPersistentMessages
 * drains that queue, saveForResend and getResendMessages do the same with a second queue, and
 * resolveFutureSuccess or resolveFutureFailed completes the future for an id. Incoming topic
 * filters are mapped to the injected handlers on first request. init must run before any of this,
 * because the buffers and maps are created there.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice.context;

import cn.hutool.core.map.MapUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttCallbackWrapper;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttDeliveryFuture;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttPersistentMessage;
import com.dortavel.ipcbutlercommon.mqtt.MqttClient;
import com.dortavel.ipcbutlercommon.mqtt.MqttClientCallback;
import com.dortavel.ipcbutlercommon.mqtt.MqttHandler;
import com.dortavel.ipcbutlerframe.common.mqttservice.config.PcCoreConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * MQTT服务上下文对象
 *
 */
@Component
public class MqttServiceContext {

    private static final Logger log = LoggerFactory.getLogger(MqttServiceContext.class);

  /**
   * mqtt客户端
   */
    private MqttClient mqttClient;

    /**
     * 消费消息
     */
    @Autowired
    private MqttHandler mqttReceiveDefaultHandler;
    @Autowired
    private MqttHandler mqttReceiveSystemHandler;
    @Autowired
    private MqttHandler mqttReceiveServiceHandler;
    /**
     * Empty until the first getMqttReceiveHandlers call fills it.
     */
    private Map<String, MqttHandler> mqttReceiveHandlers = new ConcurrentHashMap<>();


    /**
     * mqtt 回调函数
     */
    @Autowired
    private MqttClientCallback mqttClientStatusCallback;

    @Autowired
    private PcCoreConfiguration configuration;

    /**
     * pc ipc 存储待发送的消息
     */
    private ConcurrentLinkedDeque<MqttPersistentMessage> sendBuffer;

    /**
     * pc ipc 存储需要重新发送的消息
     */
    private ConcurrentLinkedDeque<MqttPersistentMessage> resendBuffer;

    /**
     * 保存发送后的回调
     */
    private ConcurrentMap<UUID, MqttCallbackWrapper> callbacks;
    /**
     * 异步的接送封装
     */
    private Map<UUID, MqttDeliveryFuture> futures;

    /**
     * 消息唯一标识ID
     */
    private final AtomicInteger msgIdSeq = new AtomicInteger();

    /**
     * 消息主题
     */
    public static final String DEVICES_ATTRS = "devices/attrs";
    /**
     * The "+" is the MQTT single-level wildcard, so this filter matches "devices/rpc/req/"
     * followed by exactly one more level.
     */
    public static final String DEVICES_RPC_REQ = "devices/rpc/req/+";
    /**
     * The leading "/" makes the first level empty, and four "+" levels must follow before
     * "system/down".
     */
    public static final String SYSTEM_DOWN_TOPIC = "/+/+/+/+/system/down";
    public static final String SERVICE_DOWN_TOPIC = "/+/+/+/+/service/down";


    /**
     * Runs after injection; until then callbacks, futures and both buffers are null, so
     * persistMessage or a drain called earlier would throw NullPointerException.
     */
    @PostConstruct
    public void init() {
        this.callbacks = new ConcurrentHashMap<>();
        this.futures = new ConcurrentHashMap<>();
        this.sendBuffer = new ConcurrentLinkedDeque<>();
        this.resendBuffer = new ConcurrentLinkedDeque<>();
    }

    /**
     * 构建MQTT消息
     */
    public MqttDeliveryFuture persistMessage(String topic, int msgId, byte[] payload, Consumer<Void> onSuccess, Consumer<Throwable> onFailure) throws IOException {
        // The random UUID is the key that ties this message to its callback wrapper and future;
        // msgId is stored as passed in and is not taken from msgIdSeq here.
        MqttPersistentMessage message = MqttPersistentMessage.builder()
                .id(UUID.randomUUID())
                .topic(topic)
                .messageId(msgId)
                .payload(payload)
                .build();

        MqttDeliveryFuture future = new MqttDeliveryFuture();
        addMessageToBuffer(message);
        callbacks.put(message.getId(), new MqttCallbackWrapper(onSuccess, onFailure));
        futures.put(message.getId(), future);
        // The future returned is the one later completed by resolveFutureSuccess or
        // resolveFutureFailed for the same message id.
        return future;
    }

    /**
     * 消息添加缓冲区列表中
     */
    private void addMessageToBuffer(MqttPersistentMessage message) throws IOException {
        // The limit only triggers a log line; the message is still added, so the buffer can grow
        // past bufferSize.
        if (sendBuffer.size() >= configuration.getPersistence().getBufferSize()) {
            log.info("Send message too long gt bufferSize [{}]", sendBuffer.size());
        }
        sendBuffer.add(message);
    }

    /**
     * 取出待发送的消息并清空缓冲区
     */
    public List<MqttPersistentMessage> getPersistentMessages() throws IOException {
        return getMqttPersistentMessages(sendBuffer);
    }

    public List<MqttPersistentMessage> getResendMessages() throws IOException {
        return getMqttPersistentMessages(resendBuffer);
    }

    private List<MqttPersistentMessage> getMqttPersistentMessages(ConcurrentLinkedDeque<MqttPersistentMessage> buffer) throws IOException {
        // Takes the messages out one by one, so one added meanwhile is either taken or stays for
        // the next call. An empty buffer yields an empty list.
        List<MqttPersistentMessage> messages = new ArrayList<>();
        MqttPersistentMessage message;
        while ((message = buffer.poll()) != null) {
            messages.add(message);
        }
        return messages;
    }

    /**
     *  成功后删除MQTT消息回调和异步封装
     */
    public void resolveFutureSuccess(UUID id) {
        callbacks.remove(id);
        MqttDeliveryFuture future = futures.remove(id);
        if (future != null) {
            future.complete(Boolean.TRUE);
        }
    }

    /**
     * Removes only the future, so the callback wrapper for this id stays in callbacks and
     * getFailureCallback can still find it afterwards.
     */
    public void resolveFutureFailed(UUID id, Throwable e) {
        MqttDeliveryFuture future = futures.remove(id);
        if (future != null) {
            future.completeExceptionally(e);
        }
    }

    /**
     * Leaves the future in place, unlike deleteMqttDeliveryFuture, which reports whether one was
     * present.
     */
    public Optional<MqttDeliveryFuture> getMqttDeliveryFuture(UUID id) { return Optional.ofNullable(futures.get(id));}

    public boolean deleteMqttDeliveryFuture(UUID id) { return futures.remove(id) != null;}

    /**
     * 获取MQTT成功回调函数
     */
    public Optional<Consumer<Void>> getSuccessCallback(UUID id) {
        MqttCallbackWrapper mqttCallbackWrapper = callbacks.get(id);
        // Empty both when no wrapper exists for the id and when the wrapper holds a null success
        // callback.
        if (mqttCallbackWrapper == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(mqttCallbackWrapper.getSuccessCallback());
    }

    /**
     * 获取MQTT失败回调函数
     */
    public Optional<Consumer<Throwable>> getFailureCallback(UUID id) {
        MqttCallbackWrapper mqttCallbackWrapper = callbacks.get(id);
        if (mqttCallbackWrapper == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(mqttCallbackWrapper.getFailureCallback());
    }

    /**
     * 重新抛入持久化消息集合
     */
    public void saveForResend(List<MqttPersistentMessage> messages) throws IOException {
        // Each message goes through the single-message overload, so the limit is checked and
        // logged per message and none is dropped.
        for (MqttPersistentMessage message : messages) {
            saveForResend(message);
        }
    }

    public void saveForResend(MqttPersistentMessage message) throws IOException {
        if (resendBuffer.size() >= configuration.getPersistence().getBufferSize()) {
            log.warn("Resend message too long gt bufferSize [{}]", resendBuffer.size());
        }
        resendBuffer.add(message);
    }

    public Map<String, MqttHandler> getMqttReceiveHandlers() {

        // A non-empty map means the four topic entries are already registered. Concurrent first
        // calls would only write the same four keys and values again.
        if (MapUtil.isNotEmpty(this.mqttReceiveHandlers)) {
            return this.mqttReceiveHandlers;
        }

        // 首次调用时按主题注册处理器
        mqttReceiveHandlers.put(DEVICES_ATTRS, this.mqttReceiveDefaultHandler);
        mqttReceiveHandlers.put(DEVICES_RPC_REQ, this.mqttReceiveDefaultHandler);
        mqttReceiveHandlers.put(SYSTEM_DOWN_TOPIC, this.mqttReceiveSystemHandler);
        mqttReceiveHandlers.put(SERVICE_DOWN_TOPIC, this.mqttReceiveServiceHandler);

        return mqttReceiveHandlers;
    }

  /**
   * Null until setMqttClient is called; this class never creates the client itself.
   */
  public MqttClient getMqttClient() {
    return mqttClient;
  }

  public void setMqttClient(final MqttClient mqttClient) {
    this.mqttClient = mqttClient;
  }

  public MqttHandler getMqttReceiveDefaultHandler() {
    return mqttReceiveDefaultHandler;
  }

  public void setMqttReceiveDefaultHandler(final MqttHandler mqttReceiveDefaultHandler) {
    this.mqttReceiveDefaultHandler = mqttReceiveDefaultHandler;
  }

  public MqttClientCallback getMqttClientStatusCallback() {
    return mqttClientStatusCallback;
  }

  /**
   * Returns the shared counter itself, so all callers increment one sequence.
   */
  public AtomicInteger getMsgIdSeq() {
    return msgIdSeq;
  }
}
