/*
 * Starts the MQTT side after Spring creates this bean. On an executor thread it reads cached
 * registration info, formats the per-facility topics into PahoMqttServiceContext, builds and
 * connects a client with a will message, subscribes the three down topics, and then submits
 * PahoMqttMessageSender to the same executor. The context is the shared state that the sender
 * later reads for the client and topics. destroy stops the sender, shuts the executor down and
 * closes the client.
 */
package com.dortavel.ipcbutlerframe.common.pahomqttservice.worker;

import cn.hutool.core.lang.UUID;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlercommon.pahomqtt.PahoMqttClient;
import com.dortavel.ipcbutlercommon.pahomqtt.PahoMqttClientConfig;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.callback.PahoMqttCallback;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.context.PahoMqttServiceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class PahoMqttServiceLauncher {

    private static final Logger log = LoggerFactory.getLogger(PahoMqttServiceLauncher.class);

    /**
     * Runs the init task and the sender loop. The sender is submitted from inside the init task,
     * so it is queued only after initMqttClient returns.
     */
    @Resource
    private ThreadPoolTaskExecutor initMqttServiceExecutor;

    @Resource
    private PahoMqttServiceContext pahoMqttServiceContext;

    private Future<?> mqttSenderCheck;

    @Resource
    private PahoMqttCallback pahoMqttCallback;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    /**
     * Set by initMqttClient and read by buildWillMessage, so the will message depends on that
     * order.
     */
    private FacilityRegisterInfo facilityRegisterInfo;


    /**
     * init MqttClient and start the mqtt message sender asynchronously
     */
    @PostConstruct
    public void init() {
        // The sender starts even if client init returns early; it then finds a null client and
        // asks the context to re-create it.
        initMqttServiceExecutor.submit(() -> {
            this.initMqttClient();
            this.initMqttSender();
        });
    }

    private void initMqttClient() {
        // 获取设备的 mqtt 配置
        this.facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        // Without registration info or a broker host and port, no topics or client are set up.
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("register info is empty.");
            return;
        }
        if (StringUtils.isAnyBlank(facilityRegisterInfo.getMqttAddrHost(), facilityRegisterInfo.getMqttAddrPort())) {
            log.warn("mqtt addr is empty.");
            return;
        }

        // 处理 mqtt 的发布/订阅 topic
        initMqttClientTopic(facilityRegisterInfo);

        // 初始化 mqtt 的配置参数
        final PahoMqttClientConfig mqttClientConfig = getMqttClientConfig(facilityRegisterInfo);
        // Kept outside the try so the catch block can close a client that was built but failed
        // while connecting or subscribing.
        PahoMqttClient pahoMqttClient = null;
        try {
            pahoMqttClient = new PahoMqttClient(mqttClientConfig, pahoMqttCallback);
            pahoMqttClient.connect();
            // subscribe 服务下发的 topic 来接收服务端的消息
            pahoMqttClient.subscribe(pahoMqttServiceContext.getServiceDownTopic(), pahoMqttServiceContext.getPahoMqttReceiveServiceHandler());
            pahoMqttClient.subscribe(pahoMqttServiceContext.getSystemDownTopic(), pahoMqttServiceContext.getPahoMqttReceiveSystemHandler());
            // subscribe 服务下发的广播mqtt 通道来接收服务端的消息
            pahoMqttClient.subscribe(pahoMqttServiceContext.getServiceDownBroadcast(), pahoMqttServiceContext.getPahoMqttServiceBroadcastHandler());
            // The client is stored even if isConnected() is false, so the sender's reconnect path
            // can pick it up. If connect or subscribe throws, it is not stored but closed.
            pahoMqttServiceContext.setMqttClient(pahoMqttClient);
            final boolean connected = pahoMqttClient.isConnected();
            if (connected) {
                log.info("MQTT connected successfully");
                // 设备上线消息通知
                pahoMqttServiceContext.sendAliveMessage(facilityRegisterInfo.getFacilityCode());
            }
        } catch (Exception e) {
            log.error("init mqtt client error", e);
            try {
                if (Objects.nonNull(pahoMqttClient)) {
                    pahoMqttClient.close();
                }
            } catch (MqttException ex) {
                log.error("close mqtt client error.", ex);
            }
        }
    }

    /**
     * The will topic is read from the context, so initMqttClientTopic must run before this method
     * or the will topic is unset.
     */
    private PahoMqttClientConfig getMqttClientConfig(FacilityRegisterInfo facilityRegisterInfo) {
        String mqttAddrHost = facilityRegisterInfo.getMqttAddrHost();
        String mqttAddrPort = facilityRegisterInfo.getMqttAddrPort();
        String facilityCode = facilityRegisterInfo.getFacilityCode();
        facilityRegisterInfo.getSecretKey();
        final PahoMqttClientConfig pahoMqttClientConfig = new PahoMqttClientConfig();
        pahoMqttClientConfig.setBroker(mqttAddrHost);
        pahoMqttClientConfig.setPort(mqttAddrPort);
        pahoMqttClientConfig.setClientId(facilityCode);
        pahoMqttClientConfig.setWillTopic(pahoMqttServiceContext.getSystemUpTopic());
        pahoMqttClientConfig.setWillMessage(this.buildWillMessage());
        return pahoMqttClientConfig;
    }

    /**
     * Builds a "will" message whose data holds only the facility code, with an empty sign and
     * subFunctionItem and a random UUID as its ID.
     */
    private String buildWillMessage() {
        Map<String, Object> data = new HashMap<>();
        data.put("facilityCode", facilityRegisterInfo.getFacilityCode());
        // 构建遗嘱消息
        MqttStandardMessage willMsg = MqttStandardMessage.builder().functionItem("will").subFunctionItem("").createTime(System.currentTimeMillis()).sign("")
                .ID(UUID.randomUUID().toString()).data(data).build();
        return JSONUtil.toJsonStr(willMsg);
    }

    /**
     * The four up templates are the same strings that the sender's handleCacheMsgTopic recognises
     * and replaces with these formatted values.
     */
    private void initMqttClientTopic(FacilityRegisterInfo facilityRegisterInfo) {
        // 初始化 上行数据 mqtt topic
        pahoMqttServiceContext.setSystemUpTopic(this.buildPublishTopic("apq_ipc_plus/system/up/%s/%s/%s/%s/%s", facilityRegisterInfo));
        pahoMqttServiceContext.setAttributesUpTopic(this.buildPublishTopic("apq_ipc_plus/attributes/up/%s/%s/%s/%s/%s", facilityRegisterInfo));
        pahoMqttServiceContext.setIncidentUpTopic(this.buildPublishTopic("apq_ipc_plus/incident/up/%s/%s/%s/%s/%s", facilityRegisterInfo));
        pahoMqttServiceContext.setServiceUpTopic(this.buildPublishTopic("apq_ipc_plus/service/up/%s/%s/%s/%s/%s", facilityRegisterInfo));

        // 初始化 下行数据 mqtt topic subscribe
        pahoMqttServiceContext.setSystemDownTopic(this.buildPublishTopic("apq_ipc_plus/system/down/%s/%s/%s/%s/%s", facilityRegisterInfo));
        pahoMqttServiceContext.setServiceDownTopic(this.buildPublishTopic("apq_ipc_plus/service/down/%s/%s/%s/%s/%s", facilityRegisterInfo));

        // 初始化 下行广播 mqtt topic
        initMqttClientBroadcast(facilityRegisterInfo);
    }

    private void initMqttClientBroadcast(FacilityRegisterInfo facilityRegisterInfo) {
        // Uses the tenant only; for example, tenant 7 gives "apq_ipc_plus/service/down/7".
        pahoMqttServiceContext.setServiceDownBroadcast(String.format("apq_ipc_plus/service/down/%s", facilityRegisterInfo.getTenantId()));
    }

    /**
     * Fills the five placeholders with tenant, customer, facility code, product id and a literal
     * "default". A null or zero customer becomes "default"; for example, tenant 7, customer 0,
     * facility F1 and product P2 give "apq_ipc_plus/system/up/7/default/F1/P2/default".
     */
    private String buildPublishTopic(String topicTemplate, FacilityRegisterInfo facilityRegisterInfo) {
        Long customerId = facilityRegisterInfo.getCustomerId();
        return String.format(topicTemplate,
                String.valueOf(facilityRegisterInfo.getTenantId()),
                customerId == null || customerId == 0L ? "default" : String.valueOf(customerId),
                facilityRegisterInfo.getFacilityCode(),
                facilityRegisterInfo.getProductId(),
                "default");
    }

    /**
     * init mqtt message send checking scheduler
     */
    private void initMqttSender() {
        // The sender receives the context rather than the client, so it sees clients that are
        // replaced later.
        mqttSenderCheck = initMqttServiceExecutor.submit(new PahoMqttMessageSender(pahoMqttServiceContext));
    }

    @PreDestroy
    public void destroy() throws Exception {
        log.info("launcher destroy");
        // The sender is interrupted first, so it stops publishing before the executor and client
        // are shut down.
        mqttSenderCheck.cancel(true);
        initMqttServiceExecutor.destroy();
        PahoMqttClient mqttClient = pahoMqttServiceContext.getMqttClient();
        if (Objects.nonNull(mqttClient)) {
            mqttClient.close();
        }
    }

    /**
     * Closes the current client but leaves it stored in the context.
     */
    public void cleanTbClient() {
        try {
            PahoMqttClient mqttClient = pahoMqttServiceContext.getMqttClient();
            if (Objects.nonNull(mqttClient)) {
                mqttClient.close();
            }
        } catch (MqttException e) {
            log.error("clean mqtt client error.", e);
        }
    }

    /**
     * Reruns the full client setup on the caller's thread without starting another sender.
     */
    public void reInitMqttClient() {
        initMqttClient();
    }
}
