/*
 * Starts and stops the device's MQTT client. init copies the connection and persistence settings
 * from PcCoreConfiguration and replaces zero timeouts with defaults. It then runs one background
 * task that builds a client, using the registration secret key as its username. That task connects
 * to the host and port from the cached registration info, subscribes every handler in
 * MqttServiceContext under its map key, and requests shared attributes. It stores the client in
 * the context and then submits a sender and a send monitor that share one queue. destroy,
 * cleanTbClient and reInitMqttClient all work on the client held in the context, and
 * reInitMqttClient depends on the settings that init stores.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice.impl;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MessageFuturePair;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttClientSecurityConfiguration;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.PcConnectionConfiguration;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.PcPersistenceConfiguration;
import com.dortavel.ipcbutlercommon.common.exception.InitException;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlercommon.mqtt.AbstractListeningExecutor;
import com.dortavel.ipcbutlercommon.mqtt.MqttClient;
import com.dortavel.ipcbutlercommon.mqtt.MqttClientConfig;
import com.dortavel.ipcbutlercommon.mqtt.MqttConnectResult;
import com.dortavel.ipcbutlercommon.mqtt.MqttHandler;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.common.mqttservice.config.PcCoreConfiguration;
import com.dortavel.ipcbutlerframe.common.mqttservice.context.MqttServiceContext;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Resources;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.Promise;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * MqttService服务启动
 */
@Slf4j
@Component
public class MqttServiceLauncher {

    private static final String DEVICE_RPC_REQ_TOPIC = "devices/rpc/req";
    /**
     * The MQTT "+" wildcard matches exactly one topic level, so this filter covers any single
     * level after devices/rpc/req.
     */
    private static final String DEVICE_RPC_TOPIC = DEVICE_RPC_REQ_TOPIC + "/+";
    /**
     * sendSharedKeys publishes its attribute request to this topic.
     */
    private static final String DEVICE_GET_ATTRIBUTES_REQUEST_TOPIC = "devices/attrs/req/1";
    private static final String DEVICE_GET_ATTRIBUTES_RESPONSE_PLUS_TOPIC = "devices/attrs/res/+";
    private static final String DEVICE_GET_ATTRIBUTES_RESPONSE_TOPIC = "devices/attrs/res/1";

    /**
     * Key store type used by both SSL helpers when they load the trust store and key store.
     */
    private static final String JKS = "JKS";
    /**
     * Milliseconds, because the connection timeout is used with TimeUnit.MILLISECONDS; it replaces
     * a configured value of 0.
     */
    private static final long DEFAULT_CONNECTION_TIMEOUT = 10000L;
    /**
     * Replaces a persistence polling interval that is configured as 0.
     */
    private static final long DEFAULT_POLLING_INTERVAL = 1000L;

    /**
     * Runs the setup task, and then also the sender and monitor tasks that the setup task submits;
     * destroy shuts it down.
     */
    @Resource
    private ThreadPoolTaskExecutor initMqttServiceExecutor;
    @Autowired
    private PcCoreConfiguration configuration;
    /**
     * Set only by init, so initMqttClient and reInitMqttClient need init to have run first.
     */
    private PcConnectionConfiguration connection;
    private PcPersistenceConfiguration persistence;
    @Autowired
    MqttServiceContext mqttServiceContext;

    @Autowired
    private NioEventLoopGroup nioEventLoopGroup;

    @Autowired
    private AbstractListeningExecutor handlerExecutor;

    /**
     * Largest message size given to the client config; it is 65536 when the property is absent.
     */
    @Value("${core.mqtt.netty.max_payload_size:65536}")
    private Integer maxPayloadSize;

    /**
     * Supplies the secret key used as the MQTT username and the broker host and port.
     */
    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    /**
     * 初始化
     */
    public void init() {
        //初始化Mqtt客户端->订阅
        BlockingQueue<MessageFuturePair> incomingQueue = new LinkedBlockingQueue<>();
        // Both settings objects are read before initTimeouts, because that method writes its
        // defaults into them.
        connection = configuration.getConnection();
        persistence = configuration.getPersistence();
        initTimeouts();
        // Setup runs asynchronously, so init returns at once. If initMqttClient throws
        // InitException, the task ends before the sender and monitor are submitted. If it returns
        // normally, both are submitted even when the client did not connect.
        initMqttServiceExecutor.submit(() -> {
            initMqttClient();
            initMqttSender(incomingQueue);
            initMqttMessageSendMonitor(incomingQueue);

        });
    }

    private void initTimeouts() {
        // Zero means unset: a configured 0 becomes 10000 ms, while any nonzero value is kept as it
        // is.
        if (connection.getConnectionTimeout() == 0) {
            connection.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
        }

        if (persistence.getPollingInterval() == 0) {
            persistence.setPollingInterval(DEFAULT_POLLING_INTERVAL);
        }
    }

    /**
     * 初始化Mqtt客户端，进行Mqtt订阅
     */
    private void initMqttClient() {
        // Declared outside the try block so that the interrupt handler can disconnect a client
        // that was already created.
        MqttClient tbClient = null;
        try {
            //构建 MqttClientConfig
            MqttClientConfig mqttClientConfig = getMqttClientConfig();
            //构建MqttClient Mqtt处理器、处理器执行实现在构造的时候已经指定了
            tbClient = MqttClient.create(mqttClientConfig, mqttServiceContext.getMqttReceiveDefaultHandler(),
                    handlerExecutor);
            //设置回调到MqttClientStatusCallback内部
            tbClient.setCallback(mqttServiceContext.getMqttClientStatusCallback());
            // The client runs on the shared NioEventLoopGroup bean rather than on its own event
            // loop.
            tbClient.setEventLoop(nioEventLoopGroup);
            //连接到服务端
            connectTbClient(tbClient);

            // connectTbClient returns without throwing when the key is empty, when the broker
            // refuses the connection, or when the connect times out, so this check decides whether
            // subscriptions are made.
            if (tbClient.isConnected()) {
                //连接成功则开始订阅响应Topic  从mqttServiceContext中获取所有的MqttHandler
                long connTimeout = connection.getConnectionTimeout();
                // Keys are the topic filters to subscribe to, and the values are the handlers that
                // receive the matching messages.
                Map<String, MqttHandler> mqttReceiveHandlers = mqttServiceContext.getMqttReceiveHandlers();
                for (Map.Entry<String, MqttHandler> handlerEntry : mqttReceiveHandlers.entrySet()) {
                    // Subscriptions are made one at a time, and the code waits up to the
                    // connection timeout for each one.
                    tbClient.on(handlerEntry.getKey(), handlerEntry.getValue()).await(connTimeout, TimeUnit.MILLISECONDS);
                }
                // Sent only after every handler is subscribed, so a response on the attribute
                // topics can already be routed.
                sendSharedKeys();
            }
            // Reached on every normal return, including when the client is not connected, so
            // destroy and cleanTbClient can still reach this client.
            mqttServiceContext.setMqttClient(tbClient);
        } catch (InterruptedException e) {
            log.error("InterruptedException", e);
            // Restores the interrupt flag; the client is not stored on this path, so it is
            // disconnected here.
            Thread.currentThread().interrupt();
            if (Objects.nonNull(tbClient)) {
                tbClient.disconnect();
            }
        } catch (ExecutionException e) {
            // The checked exception is rethrown as InitException, and the client is neither stored
            // nor disconnected on this path.
            log.error("ExecutionException.", e);
            throw new InitException(e.getMessage());
        }
    }

    private void sendSharedKeys() {
        // If JSON building fails, this empty array is what gets persisted.
        byte[] msgData = new byte[0];
        try {
            // Produces the UTF-8 bytes of {"sharedKeys":"configuration"}.
            msgData = new ObjectMapper().writeValueAsString(new ObjectMapper().createObjectNode()
                            .put("sharedKeys", "configuration"))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            log.error("build json error.", e);
        }

        try {
            // Each call takes the next id from the context's shared message-id sequence. Errors
            // reported through the lambda are only logged.
            mqttServiceContext.persistMessage(DEVICE_GET_ATTRIBUTES_REQUEST_TOPIC
                    , mqttServiceContext.getMsgIdSeq().incrementAndGet()
                    , msgData
                    , null
                    , (error) -> {
                        log.warn("Error getiing attributes", error);
                    });
        } catch (IOException e) {
            log.error("send init message error.", e);
        }
    }

    /**
     * 连接到mqtt服务器
     *
     * @param tbClient
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private void connectTbClient(MqttClient tbClient) throws InterruptedException, ExecutionException {
        // getMqttClientConfig already set the username, so the key is read again only when that
        // username is blank.
        String username = tbClient.getClientConfig().getUsername();
        if (StrUtil.isBlank(username)) {
            String clientSecurityKey = getClientSecurityKey();
            // With no key the method returns without connecting, and the caller then sees a client
            // that is not connected.
            if (StrUtil.isEmpty(clientSecurityKey)) {
                log.warn("the accessToken is empty, abandon this connection.");
                return;
            }
            tbClient.getClientConfig().setUsername(clientSecurityKey);
        }
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        log.info("mqtt connect to [{}:{}]",facilityRegisterInfo.getMqttAddrHost(),facilityRegisterInfo.getMqttAddrPort());
        // The port is stored as a string, so Integer.parseInt throws NumberFormatException when it
        // is not numeric.
        Promise<MqttConnectResult> connectResult = tbClient.connect(facilityRegisterInfo.getMqttAddrHost(), Integer.parseInt(facilityRegisterInfo.getMqttAddrPort()));
        // The listener only logs the outcome; the blocking get below decides what happens next.
        connectResult.addListener(future -> {
            if (future.isSuccess()) {
                MqttConnectResult result = connectResult.getNow();
                log.info("mqtt connect result code: [{}]", result.getReturnCode());
            } else {
                log.warn("Unable to connect to mqtt server!");
                if (future.cause() != null) {
                    log.error("mqtt connect failed!", future.cause());
                }
            }
        });
        try {
            //设置超时时间为 connection.getConnectionTimeout()
            MqttConnectResult mqttConnectResult = connectResult.get(connection.getConnectionTimeout(), TimeUnit.MILLISECONDS);
            // A completed connect that the broker refused leads to a disconnect, while a timeout
            // is only logged and the client is left as it is.
            if (!mqttConnectResult.isSuccess()) {
                log.error("Unable to sucess connect to mqtt server!");
                tbClient.disconnect();
            }
        } catch (TimeoutException e) {
            log.error("Connection timed out after [{}] milliseconds, Unable to connect to mqtt server!", connection.getConnectionTimeout(), e);
        }
    }

    //使用注册信息中的密钥作为用户名构建 MqttClientConfig
    private MqttClientConfig getMqttClientConfig() {
        // A plain config without an SSL context; authentication relies on the username alone.
        MqttClientConfig mqttClientConfig = new MqttClientConfig();
        // The value is an empty string when no registration info is cached.
        mqttClientConfig.setUsername(getClientSecurityKey());
        mqttClientConfig.setMaxBytesInMessage(maxPayloadSize);

        return mqttClientConfig;
    }

    private MqttClientConfig buildMqttClientConfigByConfig() {
        MqttClientConfig mqttClientConfig;
        //基于ssl认证的方式
        if (!StringUtils.isEmpty(connection.getSecurity().getAccessToken())) {
            //单向认证
            if (StringUtils.isEmpty(connection.getSecurity().getTruststore())) {
                mqttClientConfig = new MqttClientConfig();
                mqttClientConfig.setUsername(connection.getSecurity().getAccessToken());
            } else {
                try {
                    SslContext sslCtx = initOneWaySslContext(connection.getSecurity());
                    mqttClientConfig = new MqttClientConfig(sslCtx);
                } catch (Exception e) {
                    log.error("One-way authentication failed.", e);
                    throw new InitException(e.getMessage());
                }
            }
        } else {
            //双向认证
            try {
                SslContext sslCtx = initTwoWaySslContext(connection.getSecurity());
                mqttClientConfig = new MqttClientConfig(sslCtx);
            } catch (Exception e) {
                log.error("Two-way authentication failed.", e);
                throw new InitException(e.getMessage());
            }
        }
        return mqttClientConfig;
    }

    /**
     * 单向认证
     *
     * @param configuration
     * @return
     * @throws Exception
     */
    private SslContext initOneWaySslContext(MqttClientSecurityConfiguration configuration) throws Exception {
        // The trust store is looked up on the classpath and then opened as a file with its
        // configured password.
        URL tsUrl = Resources.getResource(configuration.getTruststore());
        File tsFile = new File(tsUrl.toURI());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trustStore = KeyStore.getInstance(JKS);
        try (InputStream tsFileInputStream = new FileInputStream(tsFile)) {
            trustStore.load(tsFileInputStream, configuration.getTruststorePassword().toCharArray());
        }
        tmf.init(trustStore);
        // This client context checks the server against the trust store and presents no client
        // key.
        return SslContextBuilder.forClient().trustManager(tmf).build();
    }

    /**
     * 双向验证
     *
     * @param configuration
     * @return
     * @throws Exception
     */
    private SslContext initTwoWaySslContext(MqttClientSecurityConfiguration configuration) throws Exception {
        // Two-way authentication loads both a key store and a trust store from classpath
        // resources.
        URL ksUrl = Resources.getResource(configuration.getKeystore());
        File ksFile = new File(ksUrl.toURI());
        URL tsUrl = Resources.getResource(configuration.getTruststore());
        File tsFile = new File(tsUrl.toURI());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trustStore = KeyStore.getInstance(JKS);
        try (InputStream tsFileInputStream = new FileInputStream(tsFile)) {
            trustStore.load(tsFileInputStream, configuration.getTruststorePassword().toCharArray());
        }
        tmf.init(trustStore);
        KeyStore keyStore = KeyStore.getInstance(JKS);
        try (InputStream ksFileInputStream = new FileInputStream(ksFile)) {
            keyStore.load(ksFileInputStream, configuration.getKeystorePassword().toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key store password unlocks both the store and the private keys inside it.
        kmf.init(keyStore, configuration.getKeystorePassword().toCharArray());
        return SslContextBuilder.forClient().keyManager(kmf).trustManager(tmf).build();
    }

    private String getClientSecurityKey() {
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        // Returns an empty string when no registration info is cached, otherwise whatever secret
        // key the info holds.
        return Objects.nonNull(facilityRegisterInfo) ? facilityRegisterInfo.getSecretKey() : "";
    }


    //初始化消息发送者
    private void initMqttSender(BlockingQueue<MessageFuturePair> incomingQueue) {
        // Runs as its own task on the shared executor. It takes the queue that the monitor also
        // receives, together with the handler map and the settings.
        initMqttServiceExecutor.submit(new MqttMessageSender(persistence, connection, mqttServiceContext.getMqttReceiveHandlers(), mqttServiceContext, incomingQueue));
    }

    //初始化消息发送的监控
    private void initMqttMessageSendMonitor(BlockingQueue<MessageFuturePair> incomingQueue) {
        // The monitor watches the same queue, using the warning threshold from the connection
        // settings.
        initMqttServiceExecutor.submit(new MqttMessageSendMonitor(mqttServiceContext, incomingQueue, connection.getIncomingQueueWarningThreshold()));

    }

    @PreDestroy
    public void destroy() throws Exception {
        // The executor is shut down before the client disconnects.
        initMqttServiceExecutor.destroy();
        // This is null when setup has not finished or ended with an exception.
        MqttClient tbClient = mqttServiceContext.getMqttClient();
        if (Objects.nonNull(tbClient)) {
            tbClient.disconnect();
        }
    }

    public void cleanTbClient() {
        MqttClient tbClient = mqttServiceContext.getMqttClient();
        if (Objects.nonNull(tbClient)) {
            // Cached parameters are cleared before the disconnect; the client object stays in the
            // context.
            tbClient.cleanCacheParam();
            tbClient.disconnect();
        }
    }

    /**
     * 重启Mqtt客户端
     */
    public void reInitMqttClient(){
        // Repeats only the client creation, connection and subscription; no new sender or monitor
        // is started. On a normal return, the new client replaces the one held in the context.
        this.initMqttClient();
    }
}
