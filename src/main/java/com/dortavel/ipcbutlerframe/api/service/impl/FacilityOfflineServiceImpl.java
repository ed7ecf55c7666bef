/*
 * Tells the management platform over MQTT that this device is going offline. It reads the cached
 * registration info and signs the product id, facility code, secret key, token and current
 * timestamp with SaltedSHA256Util. It then publishes a JSON MqttStandardMessage with function item
 * "offline" on the system up topic. Missing registration info, an empty secret key, a signing
 * failure or an MqttException during publish each end the call with only a log entry, so none of
 * them is thrown to the caller.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.utils.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityOfflineService;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.context.PahoMqttServiceContext;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.eclipse.paho.mqttv5.common.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FacilityOfflineServiceImpl implements IFacilityOfflineService {

    private static final Logger log = LoggerFactory.getLogger(FacilityOfflineServiceImpl.class);
    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private PahoMqttServiceContext pahoMqttServiceContext;

    @Resource
    private IDiskManager diskManager;

    @Resource
    private IBoardManager boardManager;

    //发送通知请求，送消息给管控平台
    @Override
    public void notifyFacilityOffline(String reason) {

        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the register info is empty.");
            return;
        }
        // Without a secret key no sign can be computed, so nothing is sent.
        if (StrUtil.isEmpty(facilityRegisterInfo.getSecretKey())) {
            log.warn("register info is abnormal.");
            return;
        }

        // The same timestamp feeds both the sign and the message createTime, so the two always
        // agree.
        long timestamp = System.currentTimeMillis();
        String sign = "";
        try {
            // The product id is converted to its decimal string before signing.
            sign = SaltedSHA256Util.generateSign(Long.toString(facilityRegisterInfo.getProductId()),
                    facilityRegisterInfo.getFacilityCode(),
                    facilityRegisterInfo.getSecretKey(), "salt",
                    facilityRegisterInfo.getToken(),
                    timestamp);
        } catch (NoSuchAlgorithmException e) {
            log.error("Failed to generate salt encryption check value：", e);
            return;
        }
        // The payload carries the caller's reason, the registration token and the device
        // identifier from AttributeApplicationContext.
        Map<String, Object> data = MapUtil.builder(new HashMap<String, Object>())
                .put("reason", reason)
                .put("token", facilityRegisterInfo.getToken())
                .put("deviceIdentifier", AttributeApplicationContext.getInstance().getDeviceIdentifier()).build();
        // Each notice gets a new random UUID as its ID and an empty sub-function item.
        MqttStandardMessage mqttStandardMessage = MqttStandardMessage
                .builder()
                .functionItem("offline")
                .subFunctionItem("")
                .createTime(timestamp)
                .sign(sign)
                .ID(UUID.randomUUID().toString())
                .data(data)
                .build();
        try {
            log.info("send FacilityOffline : {}", data);
            // The message is serialized to JSON once and published a single time; a failed publish
            // is only logged and is not retried.
            pahoMqttServiceContext.getMqttClient()
                    .publish(JSONUtil.toJsonStr(mqttStandardMessage), pahoMqttServiceContext.getSystemUpTopic(), false);
        } catch (MqttException e) {
            log.error("send mqtt msg failed.", e);
        }

    }
}
