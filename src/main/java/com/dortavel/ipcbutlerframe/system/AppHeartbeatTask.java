/*
 * Builds a signed heartbeat message from the cached registration info and hands it to
 * pahoMqttService.upSystemMsg. startAppHeartbeatTask repeats sendHeartbeat every heartbeatPeriod
 * seconds, and sendHeartbeat is public so it can also be called directly. A single timestamp
 * serves as both the sign input and createTime. Every exception is caught inside sendHeartbeat, so
 * a failed beat is only logged.
 */
package com.dortavel.ipcbutlerframe.system;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.utils.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * Sends the signed heartbeat to the platform on the system up topic, periodically and after every
 * MQTT reconnect. The reply (functionItem "heartbeat" on system down) is handled by MqttServiceImpl.
 */
@Component
public class AppHeartbeatTask {

    private static final Logger log = LoggerFactory.getLogger(AppHeartbeatTask.class);

    @Resource
    private TaskScheduler appSystemTasksExecutor;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private IPahoMqttService pahoMqttService;

    /**
     * Heartbeat period in seconds.
     */
    @Value("${apq.heartbeat.period:60}")
    private long heartbeatPeriod;

    public void startAppHeartbeatTask() {
        log.info("start app heartbeat task, period {} s.", heartbeatPeriod);
        // The period is in seconds; for example, the default 60 sends one heartbeat per minute.
        appSystemTasksExecutor.scheduleAtFixedRate(this::sendHeartbeat, Duration.ofSeconds(heartbeatPeriod));
    }

    /**
     * Queues the heartbeat for the sender. Nothing is sent without registration info and a secret
     * key, because the sign is built from them.
     */
    public void sendHeartbeat() {
        try {
            FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
            // Without registration info or a secret key, no sign can be built, so the beat is
            // skipped at debug level rather than logged as an error.
            if (Objects.isNull(facilityRegisterInfo) || StrUtil.isEmpty(facilityRegisterInfo.getSecretKey())) {
                log.debug("no register info, heartbeat skipped.");
                return;
            }
            // One timestamp feeds both the sign and createTime.
            long timestamp = System.currentTimeMillis();
            // The sign takes the product id as a decimal string, the facility code, the secret
            // key, the fixed salt, the token and the timestamp, in that order.
            String sign = SaltedSHA256Util.generateSign(Long.toString(facilityRegisterInfo.getProductId()),
                    facilityRegisterInfo.getFacilityCode(),
                    facilityRegisterInfo.getSecretKey(), "salt",
                    facilityRegisterInfo.getToken(),
                    timestamp);
            // The payload carries the token and the device identifier held in
            // AttributeApplicationContext.
            Map<String, Object> data = MapUtil.builder(new HashMap<String, Object>())
                    .put("token", facilityRegisterInfo.getToken())
                    .put("deviceIdentifier", AttributeApplicationContext.getInstance().getDeviceIdentifier()).build();
            // Each heartbeat gets a new random ID, and subFunctionItem is sent as an empty string.
            MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                    .functionItem("heartbeat")
                    .subFunctionItem("")
                    .createTime(timestamp)
                    .sign(sign)
                    .ID(UUID.randomUUID().toString())
                    .data(data)
                    .build();
            pahoMqttService.upSystemMsg(mqttStandardMessage);
        } catch (NoSuchAlgorithmException e) {
            log.error("Failed to generate salt encryption check value：", e);
        } catch (Exception e) {
            log.error("send heartbeat error.", e);
        }
    }
}
