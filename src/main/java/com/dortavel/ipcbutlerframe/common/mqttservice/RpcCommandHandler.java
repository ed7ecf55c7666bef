package com.dortavel.ipcbutlerframe.common.mqttservice;

import cn.hutool.core.lang.UUID;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.util.HashMap;
import java.util.Map;

/**
 * Each implementation handles one RPC command. The default method builds the standard reply packet
 * sent back for it.
 */
public interface RpcCommandHandler {


    /**
     * 处理RPC命令
     * @param requestId 请求ID
     * @param bizId 业务请求ID
     * @param message MQTT消息体
     * @param pahoMqttService MQTT客户端
     */
    void handle(int requestId, String bizId, MqttRpcDataMessage message, IPahoMqttService pahoMqttService);

    /**
     * 构建MQTT回应包
     * @param isSuccess 是否成功
     * @param method 方法名称
     * @param bizRequestId 请求ID
     * @return MqttStandardMessage
     */
    default MqttStandardMessage buildMqttStandardMessage(boolean isSuccess, String method, String bizRequestId){

        Map<String, Object> params = new HashMap<>();
        // code is the string "1" on success and "0" on failure, not a number.
        params.put("code", isSuccess ? "1" : "0");
        params.put("msg", isSuccess ? "success" : "fail");
        params.put("status", isSuccess ?"success" : "fail");
        // resTime is read separately here and below, so the two stamps can differ by a
        // millisecond.
        params.put("resTime",System.currentTimeMillis());

        Map<String, Object> data = new HashMap<>();
        data.put("requestId", bizRequestId);
        data.put("method", method);
        data.put("resTime",System.currentTimeMillis());
        // params is serialised to a JSON string, so "response" carries nested JSON text rather
        // than an object.
        data.put("response", JSONUtil.toJsonStr(params));

        // Every reply gets a fresh random ID. functionItem echoes the method name, and
        // subFunctionItem and sign are left empty.
        return MqttStandardMessage.builder().functionItem(method).subFunctionItem("")
        .createTime(System.currentTimeMillis()).sign("").ID(UUID.randomUUID().toString()).data(data).build();

    }
}
