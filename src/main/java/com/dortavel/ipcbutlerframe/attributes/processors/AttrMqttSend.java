/*
 * Publishes each attribute batch as one MQTT message, but only when cached registration info with
 * a secret key exists. dealData checks that info through isAbnormalRegisterInfo. It then builds a
 * message whose data and dataDetails maps mirror the batch keys and passes it to the MQTT service.
 * Any exception along the way is logged and swallowed, so the caller keeps going.
 */
package com.dortavel.ipcbutlerframe.attributes.processors;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.attributes.AttrDataDeal;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 处理设备在采集过程中产生的数据，使用mqtt发送数据
 * </p>
 *
 */
@Component
public class AttrMqttSend implements AttrDataDeal {

    private static final Logger log = LoggerFactory.getLogger(AttrMqttSend.class);

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Autowired
    private IPahoMqttService pahoMqttService;

    /**
     * 处理从数采程序获取到的数据，使用mqtt发送至客户端
     *
     * @param category       属性类型
     * @param attributesData 属性数据
     * @param collectionTime 采集到数据的时间
     */
    @Override
    public void dealData(String category, Map<String, FacilityAttrContent> attributesData, long collectionTime) {
        log.debug("deal attr via mqtt: {}", attributesData);
        // The catch covers the registration lookup, message building and publishing, so a failure
        // here never reaches AttrProcessor and the handlers after this one still run.
        try {
            // 从缓存中获取注册信息.
            FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();

            // 检查注册信息的填充情况
            if (isAbnormalRegisterInfo(facilityRegisterInfo)) {
                // The caller is not told about the skip: the batch is dropped, not queued, and
                // only the warning from the check is logged.
                return;
            }

            // 构造mqtt上报消息
            MqttStandardMessage mqttStandardMessage = MqttStandardMessage.builder()
                    .functionItem(category).subFunctionItem("").createTime(collectionTime).sign("")
                    .ID(UUID.randomUUID().toString())
                    .data(attributesData.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                                // Collectors.toMap throws on null values, so both a null content
                                // and a null data field are replaced with an empty string; for
                                // example, a key mapped to null is sent as key:"".
                                if (Objects.isNull(entry.getValue()))
                                {
                                    return "";
                                }
                                if (Objects.isNull(entry.getValue().getAttrData()))
                                {
                                    return "";
                                }
                                return entry.getValue().getAttrData();
                            }))).dataDetails(attributesData.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                                // Details follow the same null rules as data, so the two maps
                                // always have identical key sets.
                                if (Objects.isNull(entry.getValue()))
                                {
                                    return "";
                                }
                                if (Objects.isNull(entry.getValue().getAttrDetails()))
                                {
                                    return "";
                                }
                                return entry.getValue().getAttrDetails();
                            }))).build();
            // 发送属性上报消息
            pahoMqttService.upAttributesMsg(mqttStandardMessage);
        } catch (Exception e) {
            // Only the message and stack trace are logged; the batch is not retried.
            log.error("sendAttributesUsage error.", e);
        }
    }

    /**
     * 检查注册信息的填充情况
     *
     * @param facilityRegisterInfo 注册信息
     * @return false-注册信息正常
     * true-注册信息异常
     */
    private boolean isAbnormalRegisterInfo(FacilityRegisterInfo facilityRegisterInfo) {
        // A null result means no registration info is cached yet.
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the register info is empty, do not send attributes usage.");
            return true;
        }
        // StrUtil.isEmpty treats both null and the empty string as missing, so either one blocks
        // sending.
        if (StrUtil.isEmpty(facilityRegisterInfo.getSecretKey())) {
            log.warn("register info is abnormal, do not send attributes usage.");
            return true;
        }
        return false;
    }
}
