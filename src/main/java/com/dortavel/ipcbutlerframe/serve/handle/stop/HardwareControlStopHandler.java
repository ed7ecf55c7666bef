/*
 * Stops hardware port control rules: a stop request removes the given rules from the stored
 * "controll_4_merge" strategy and then hands them to HwPortControllerUtil, reporting the result
 * over MQTT. handle parses the JSON array, runs it through
 * HardwareControlStartHandler.normalizedConditions, and drops keyless and duplicate entries before
 * updateStrategyData subtracts them from the stored condition list and reportIncident map.
 * stopHardwareList sends every stored condition down the same path, which leaves the stored
 * condition list empty, and sends no report.
 */
package com.dortavel.ipcbutlerframe.serve.handle.stop;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.HwPortControllerDto;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.event.utils.HwPortControllerUtil;
import com.dortavel.ipcbutlerframe.serve.handle.start.HardwareControlStartHandler;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 硬件控制策略停止处理器
 */
@Component
public class HardwareControlStopHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(HardwareControlStopHandler.class);

    @Resource
    private HardwareControlStartHandler hardwareControlStartHandler;
    @Resource
    private IStrategyService strategyService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage mqttRpcDataMessage, IPahoMqttService mqttService) {
        String method = mqttRpcDataMessage.getMethod();
        if (!StrUtil.equals(method, RemoteRpcTask.HARDWARE_CONTROL_STOP.getMethod())) {
            return;
        }

        String params = mqttRpcDataMessage.getParams();
        // Empty params end the request without any MQTT report, unlike parse errors below, which
        // report failure.
        if(StrUtil.isEmpty(params)){
            log.info("未获取到获取硬件RESET监控配置");
            return;
        }

        try {
            JSONArray condition = JSONUtil.parseArray(params);
            hardwareControlStartHandler.normalizedConditions(condition, true);
            List<HwPortControllerDto> hwPortControllerDtos = JSONUtil.toList(condition, HwPortControllerDto.class);
            // Dropping keyless entries keeps getKey().name() in updateStrategyData from meeting a
            // null key; distinct uses the DTO's equals, the same test removeAll applies to stored
            // rules later.
            hwPortControllerDtos = hwPortControllerDtos.stream().filter(dto -> Objects.nonNull(dto.getKey())).distinct().collect(Collectors.toList());
            Long sendTime = mqttRpcDataMessage.getSendTime();
            log.info("收到硬件策略RESET下发请求, sendTime:{}, params:{}", sendTime, params);
            // 处理硬件控制策略
            handlingHardwareControlPolicies(hwPortControllerDtos);
            // 上报结果
            mqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
        } catch (Exception e) {
            log.error("APQ_HWPORT ERROR.", e);
            // 任何异常都会返回上报结果
            mqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
        }

    }

    /**
     * 更新硬件配置数据, 并处理硬件控制策略信息
     *
     * @param hwPortControllerDtos 硬件控制策略信息
     */
    private void handlingHardwareControlPolicies(List<HwPortControllerDto> hwPortControllerDtos) {
        // 更新硬件配置内容
        updateStrategyData(hwPortControllerDtos);
        // 处理硬件控制策略信息
        HwPortControllerUtil.handlingHardwareControlPoliciesNew(hwPortControllerDtos);
    }

    /**
     * Rewrites the controll_4_merge strategy without the given rules: reads the stored message,
     * subtracts the rules from its condition list and reportIncident map, and saves the result
     * stamped with the current time.
     */
    private void updateStrategyData(List<HwPortControllerDto> hwPortControllerDtos) {

        MqttRpcDataMessage persistentEntity = null;
        // With no stored strategy, condition is written as null and no reportIncident is kept.
        // An unreadable one fails the stop, so it is not overwritten.
        try {
            Strategy strategy = strategyService.getStrategyByMethod("controll_4_merge");
            if (ObjectUtil.isNotEmpty(strategy)) {
                persistentEntity = JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
            }
        } catch (Exception e) {
            log.error("硬件监控上报异常merge", e);
            throw e;
        }
        // newParams starts empty, so only reportIncident and condition are written back; any other
        // key in the stored params is not carried over.
        JSONObject newParams = new JSONObject();
        List<HwPortControllerDto> persistentHwPortControllerDtos = null;
        if (null != persistentEntity) {
            JSONObject persistentEntityTaskParams = JSONUtil.parseObj(persistentEntity.getParams());
            JSONArray persistentEntityCondition = persistentEntityTaskParams.getJSONArray("condition");
            JSONObject reportIncident = persistentEntityTaskParams.getJSONObject("reportIncident");
            if (null != reportIncident) {
                // Removes the entry named by each stopped key's enum name: if the stopped key's
                // name is A, {A: ..., B: ...} becomes {B: ...}.
                hwPortControllerDtos.stream().map(dto -> dto.getKey().name()).forEach(reportIncident::remove);
            }
            newParams.set("reportIncident", reportIncident);
            if (CollectionUtil.isNotEmpty(persistentEntityCondition)) {
                persistentHwPortControllerDtos = JSONUtil.toList(persistentEntityCondition, HwPortControllerDto.class);
                // removeAll matches by the DTO's equals, so a stored rule goes only when it equals
                // a stopped one; stored [A, B] minus stopped [B] gives [A].
                persistentHwPortControllerDtos.removeAll(hwPortControllerDtos);
            }
        }

        // Stays null when no strategy is stored or its condition is empty; subtracting every
        // stored rule gives an empty list instead.
        newParams.set("condition", persistentHwPortControllerDtos);

        MqttRpcDataMessage resetMqttRpcDataMessage = MqttRpcDataMessage.builder()
                .sendTime(System.currentTimeMillis())
                .method("controll_4_merge")
                .params(JSONUtil.toJsonStr(newParams))
                .build();
        // 更新硬件数据配置内容
        strategyService.addOrUpdateStrategy(resetMqttRpcDataMessage, "controll_4_merge");

    }


    /**
     * 停止硬件配置
     */
    public void stopHardwareList() {
        Strategy strategyHardware = strategyService.getStrategyByMethod("controll_4_merge");
        // A missing strategy, empty params or an empty condition each end the method with nothing
        // changed.
        if (ObjectUtil.isEmpty(strategyHardware)) {
            return;
        }
        MqttRpcDataMessage mqttRpcDataMessage = JSONUtil.toBean(strategyHardware.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
        // 获取真实的配置内容
        String params = mqttRpcDataMessage.getParams();
        if (StrUtil.isEmpty(params)) {
            return;
        }
        // 组装成硬件配置需要的内容信息
        JSONObject parseObj = JSONUtil.parseObj(params);
        JSONArray condition = parseObj.getJSONArray("condition");
        if (CollUtil.isEmpty(condition)) {
            return;
        }
        // The whole stored condition is passed on, so updateStrategyData subtracts it from itself,
        // leaving an empty condition list and removing the matching reportIncident entries.
        List<HwPortControllerDto> hwPortControllerDtos = JSONUtil.toList(parseObj.getJSONArray("condition"), HwPortControllerDto.class);
        // 停止硬件监控任务
        log.info("停止所有硬件任务, params:{}", params);
        handlingHardwareControlPolicies(hwPortControllerDtos);
    }
}
