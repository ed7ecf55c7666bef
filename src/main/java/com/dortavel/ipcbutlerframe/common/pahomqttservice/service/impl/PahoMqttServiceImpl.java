/*
 * Bridges the MQTT client to the rest of the application. The up methods pass a message and a
 * topic read from PahoMqttServiceContext to the context's persistMessage, and publish nothing
 * themselves. The down methods take received raw strings. Service and system messages go to
 * MqttService, while broadcast messages are parsed and dispatched by their functionItem. The only
 * broadcast case handled, attrMonitor, is rebuilt as an RPC message and run through the
 * endpointMonitorStartHandler bean, which is given this service as its last argument.
 */
package com.dortavel.ipcbutlerframe.common.pahomqttservice.service.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlerframe.common.mqttservice.MqttService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.context.PahoMqttServiceContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PahoMqttServiceImpl implements IPahoMqttService {

    private static final Logger log = LoggerFactory.getLogger(PahoMqttServiceImpl.class);

    @Resource
    private PahoMqttServiceContext pahoMqttServiceContext;

    @Autowired
    private MqttService mqttService;

    @Resource
    @Qualifier("endpointMonitorStartHandler")
    private RpcCommandHandler endpointMonitorStartHandler;

    @Override
    public void upAttributesMsg(MqttStandardMessage upData) {
        // The topic is read from the context at call time, so it reflects whatever the launcher
        // last stored there.
        pahoMqttServiceContext.persistMessage(pahoMqttServiceContext.getAttributesUpTopic(), upData);
    }

    @Override
    public void downAttributesMsg(String message) {
    }

    @Override
    public void upEventMsg(MqttStandardMessage upData) {
        pahoMqttServiceContext.persistMessage(pahoMqttServiceContext.getIncidentUpTopic(), upData);
    }

    @Override
    public void downEventMsg(String message) {
    }

    @Override
    public void upServiceMsg(MqttStandardMessage upData) {
        pahoMqttServiceContext.persistMessage(pahoMqttServiceContext.getServiceUpTopic(), upData);
    }

    @Override
    public void downServiceMsg(String message) {
        log.info("receive  downServiceMsg {} ", message);
        mqttService.onServiceMessage("", message);
    }

    @Override
    public void upSystemMsg(MqttStandardMessage upData) {
        log.info("send to Topic {} upSystemMsg: {}", pahoMqttServiceContext.getSystemUpTopic(), upData);
        pahoMqttServiceContext.persistMessage(pahoMqttServiceContext.getSystemUpTopic(), upData);
    }

    @Override
    public void downSystemMsg(String message) {
        log.info("receive  downSystemMsg {} ", message);
        mqttService.onSystemMessage("", message);
    }

    @Override
    public void upCustomTopicMsg(String upTopic, String message) {
        pahoMqttServiceContext.persistMessage(upTopic, message);
    }

    @Override
    public void downServiceBroadcastMsg(String message) {
        // A message that parses to an empty object, such as "{}", is dropped here before any
        // conversion.
        JSONObject parseObj = JSONUtil.parseObj(message);

        if (ObjectUtil.isEmpty(parseObj)) {
            log.info("message为空！！！");
            return;
        }
        MqttStandardMessage params = JSONUtil.toBean(parseObj, MqttStandardMessage.class);

        // The data map is re-parsed only to test for emptiness; the typed params object is what is
        // dispatched.
        JSONObject data = JSONUtil.parseObj(params.getData());
        if (ObjectUtil.isEmpty(data)) {
            log.info("data为空！！！");
            return;
        }

        final String functionItem = params.getFunctionItem();
        log.info("handle service broadcast msg: {}", functionItem);
        // A switch on a String throws NullPointerException when functionItem is null, so only
        // messages that carry it reach the cases.
        switch (functionItem) {
            case "attrMonitor":
                onAttrMonitorDown(params);
                break;
            default:
                log.warn("Unrecognized down service broadcast message.");
                break;
        }
    }

    /**
     * Converts the broadcast into an RPC call with a fixed requestId of 0 and bizRequestId
     * "attrMonitor_", using functionItem as the method. Only the "configs" entry of data is
     * serialised as params; for example, data {"configs":[{"a":1}]} gives params "[{\"a\":1}]".
     */
    private void onAttrMonitorDown(MqttStandardMessage params) {
        // 处理属性监控通知的代码
        Map<String, Object> data = params.getData();
        MqttRpcDataMessage mqttRpcDataMessage = MqttRpcDataMessage.builder().requestId(0)
                .bizRequestId("attrMonitor_").method(params.getFunctionItem())
                .sendTime(System.currentTimeMillis())
                .params(JSONUtil.toJsonStr(data.get("configs")))
                .build();
        endpointMonitorStartHandler.handle(0, "", mqttRpcDataMessage, this);
    }

}
