/*
 * Publishes a health batch as one MQTT attributes message, but only when cached registration info
 * exists and has a non-empty secret key. Evaluations are keyed by item, and details are grouped
 * into lists by type. Both are wrapped with a random id and the current time and sent through
 * IPahoMqttService. Any exception is logged and swallowed, so a failed send does not stop the
 * other HealthDataDeal beans.
 */
package com.dortavel.ipcbutlerframe.health.processors;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.health.HealthDataDeal;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HealthMqttProcessor implements HealthDataDeal{

    /**
     * 设备注册信息服务
     */
    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    /**
     * Mqtt服务
     */
    @Autowired
    private IPahoMqttService pahoMqttService;

    @Override
    public void dealData(List<HealthEvaluate> healths, List<HealthDetail> healthDetails) {
        // 处理回写到Mqtt
        log.debug("deal health via mqtt- healths：{},healthDetails：{}",healths, healthDetails);
        try {
            //获取注册信息
            FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
            //检查注册信息是否异常
            if (isAbnormalRegisterInfo(facilityRegisterInfo)) {
                // The reason was already logged by the check; nothing is sent and the caller is
                // not told.
                return;
            }
            //上报消息格式化
            MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                    // 功能项
                    .functionItem("health")
                    // 子功能项
                    .subFunctionItem("")
                    // 创建时间戳
                    .createTime(System.currentTimeMillis())
                    // 签名
                    .sign("")
                    // 消息唯一标识
                    .ID(UUID.randomUUID().toString())
                    // 健康度数据，按item
                    .data(healths.stream().collect(Collectors.toMap(h -> h.getItem(), h -> h)))
                    // 健康度明细，按类型分组
                    .dataDetails(healthDetails.stream().collect(Collectors.groupingBy(HealthDetail::getType, Collectors.toList())).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,entry -> entry.getValue() ) ))
                    .build();
            //记录日志操作
            log.info("send health msg:{}", mqttStandardMessage);
            //上报健康度信息
            pahoMqttService.upAttributesMsg(mqttStandardMessage);
        } catch (Exception e) {
            log.error("sendHealthMsg error.", e);
        }

    }

    /**
     * Returns true, meaning do not send, when the info is null or its secret key is null or empty,
     * since StrUtil.isEmpty treats both alike.
     */
    private boolean isAbnormalRegisterInfo(FacilityRegisterInfo facilityRegisterInfo) {
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the register info is empty, do not send health msg.");
            return true;
        }
        if (StrUtil.isEmpty(facilityRegisterInfo.getSecretKey())) {
            log.warn("register info is abnormal, do not send health msg.");
            return true;
        }
        return false;
    }
}
