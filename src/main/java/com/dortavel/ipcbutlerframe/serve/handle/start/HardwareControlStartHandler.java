/*
 * Handles HARDWARE_CONTROL_START: it parses the condition list, report settings and action from
 * params, normalises the conditions and turns them into HwPortControllerDto entries that
 * HwPortControllerUtil applies. In remote-config mode the new entries are merged into one shared
 * stored strategy, where equal entries are replaced and report settings are kept per device key;
 * in local-config mode the raw message is stored under method_bizId instead. normalizedConditions
 * and adaptHardwareTasks change the parsed JSON in place, so they must run before the conditions
 * are converted.
 */
package com.dortavel.ipcbutlerframe.serve.handle.start;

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
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.event.utils.HwPortControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HardwareControlStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(HardwareControlStartHandler.class);

    @Resource
    private IStrategyService strategyService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, IPahoMqttService pahoMqttService) {
        String method = dataMessage.getMethod();
        if (!StrUtil.equals(method, RemoteRpcTask.HARDWARE_CONTROL_START.getMethod())) {
            return;
        }
        // Empty params end the call with a log line only and no reply.
        String params = dataMessage.getParams();
        if (StrUtil.isEmpty(params)) {
            log.info("未获取到获取硬件监控配置");
            return;
        }
        try {
            Long sendTime = dataMessage.getSendTime();
            log.info("处理硬件策略, sendTime:{}, params:{}", sendTime, params);
            JSONObject taskParams = JSONUtil.parseObj(params);
            // A missing condition array stays null, and normalizedConditions returns at once on
            // it.
            JSONArray condition = taskParams.getJSONArray("condition");
            JSONObject reportIncident = taskParams.getJSONObject("reportIncident");
            // action may be null; it is stored as given in the merged strategy.
            Integer action = taskParams.getInt("action");
            // Must run before the conversions below, since it rewrites doType and legacy key
            // values inside condition.
            normalizedConditions(condition, false);
            // Stays empty when neither configuration source is enabled; then nothing is stored and
            // an empty list is applied.
            List<HwPortControllerDto> hwPortControllerDtos = new ArrayList<>();
            if (EventApplicationContext.isRemoteConfigEnable()) {
                // Conversion leaves key null when the string matches no enum value, so the next
                // step drops such entries, and distinct relies on HwPortControllerDto.equals.
                hwPortControllerDtos = JSONUtil.toList(condition, HwPortControllerDto.class);
                // 过滤无效 key 并去重
                hwPortControllerDtos = hwPortControllerDtos.stream().filter(dto -> Objects.nonNull(dto.getKey())).distinct().collect(Collectors.toList());

                // 更新策略 增量更新
                updateStrategyData(reportIncident, hwPortControllerDtos, action);

            }else if (EventApplicationContext.isLocalConfigEnable()) {
                //持久化
                strategyService.addOrUpdateStrategy(dataMessage, method + "_" + bizId);
                log.info("硬件保存本地策略：{}",taskParams);
                // Local mode builds the entries through HwPortControllerUtil from the normalised
                // JSON instead of a direct bean mapping.
                hwPortControllerDtos = HwPortControllerUtil.adapterLocalConfigConditionToHwDtos(condition);
            }

            // Sent before the policies are applied, so an exception while applying is logged and a
            // failure reply follows the success reply.
            if (Objects.nonNull(pahoMqttService)) {
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
            }
            HwPortControllerUtil.handlingHardwareControlPoliciesNew(hwPortControllerDtos);
        } catch (Exception e) {
            log.error("Failed to process rpc command persistent", e);
            if (Objects.nonNull(pahoMqttService)) {
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
            }
        }
    }

    /**
     * 将本次上报配置按设备 key 合并到已持久化的上报配置中
     *
     * @param reportIncident             本次上报配置
     * @param hwPortControllerDtos       设备配置
     * @param persistentEntityTaskParams 已持久化的策略参数
     * @return 合并后的上报配置，本次上报配置或设备配置为空时返回已持久化的上报配置
     */
    private JSONObject buildPersistentReportIncConfigs(JSONObject reportIncident, List<HwPortControllerDto> hwPortControllerDtos, JSONObject persistentEntityTaskParams) {
        // Nothing to merge: the stored reportIncident stays as it is.
        if (JSONUtil.isNull(reportIncident) || CollectionUtil.isEmpty(hwPortControllerDtos)) {
            return persistentEntityTaskParams.getJSONObject("reportIncident");
        }
        // Each device key in this request maps to the whole new reportIncident, replacing that
        // key's old value and keeping every other key. Example: stored {USB_DRIVE: A}, new value B
        // for USB_DRIVE and another key K gives {USB_DRIVE: B, K: B}.
        JSONObject reportIncidents = persistentEntityTaskParams.getJSONObject("reportIncident");
        if (JSONUtil.isNull(reportIncidents)) {
            reportIncidents = new JSONObject();
        }
        for (HwPortControllerDto hwPortControllerDto : hwPortControllerDtos) {
            if (Objects.isNull(hwPortControllerDto.getKey())) {
                continue;
            }
            reportIncidents.set(hwPortControllerDto.getKey().name(), reportIncident);
        }
        return reportIncidents;
    }

    /**
     * 增量更新策略
     *
     * @param reportIncident        上报配置
     * @param hwPortControllerDtos       设备配置
     * @param action                操作类型
     */
    private void updateStrategyData(JSONObject reportIncident, List<HwPortControllerDto> hwPortControllerDtos, Integer action) {
        //获取存在策略
        MqttRpcDataMessage persistentEntity = null;
        try {
           // Every remote start shares this one strategy name. A read failure fails the start,
           // so the stored strategy is not overwritten.
           Strategy strategy = strategyService.getStrategyByMethod("controll_4_merge");
            // With no stored strategy persistentEntity stays null, which selects the first-merge
            // branch below.
            if (ObjectUtil.isNotEmpty(strategy)) {
                persistentEntity = JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
            }
        } catch (Exception e) {
            log.error("硬件监控上报异常获取已有请求merge", e);
            throw e;
        }
        JSONObject persistentReportIncConfigs = null;//历史上报配置
        List<HwPortControllerDto> persistentHwPortControllerDtos = null;
        if (null != persistentEntity) {
            // 数据库存在策略
            JSONObject persistentEntityTaskParams = JSONUtil.parseObj(persistentEntity.getParams());
            //上报配置处理 历史上报设置和新增上报配置 逻辑
            persistentReportIncConfigs = buildPersistentReportIncConfigs(reportIncident, hwPortControllerDtos, persistentEntityTaskParams);
            // An empty or missing stored condition array means the new list is stored as it is.
            JSONArray persistentEntityCondition = persistentEntityTaskParams.getJSONArray("condition");
            if (CollectionUtil.isNotEmpty(persistentEntityCondition)) {
                persistentHwPortControllerDtos = JSONUtil.toList(persistentEntityCondition, HwPortControllerDto.class);
                log.debug("persistentHwPortControllerDtos before removeAll:{}",persistentHwPortControllerDtos);
                // 依赖 equals 移除与本次相同的设备配置，再追加本次配置
                persistentHwPortControllerDtos.removeAll(hwPortControllerDtos);
                log.debug("persistentHwPortControllerDtos after removeAll:{}",persistentHwPortControllerDtos);
                persistentHwPortControllerDtos.addAll(hwPortControllerDtos);
            } else {
                // 如果没有历史设置的情况
                persistentHwPortControllerDtos = hwPortControllerDtos;
            }
        } else {
            // 无已有策略时以空的历史配置合并
            persistentReportIncConfigs = buildPersistentReportIncConfigs(reportIncident, hwPortControllerDtos, new JSONObject());
            persistentHwPortControllerDtos = hwPortControllerDtos;
        }
        // params are rebuilt whole: condition and reportIncident hold the merged values, while
        // action takes only this request's value.
        JSONObject newParams = new JSONObject();
        newParams.set("condition", persistentHwPortControllerDtos);
        newParams.set("reportIncident", persistentReportIncConfigs);
        newParams.set("action", action);
        // Only sendTime, method and params are set on the merged message, with sendTime stamped to
        // now.
        MqttRpcDataMessage mergeMqttRpcDataMessage = MqttRpcDataMessage.builder()
                .sendTime(System.currentTimeMillis())
                .method("controll_4_merge")
                .params(JSONUtil.toJsonStr(newParams))
                .build();
        // Written back under the same fixed name that was read above, so the next remote start
        // merges against this result.
        strategyService.addOrUpdateStrategy(mergeMqttRpcDataMessage,"controll_4_merge");
    }

    /**
     * 对condition进行一些必要的归一化调整
     * 1. 转换 doType 为设备端取值
     * 2. 旧版 key 无法识别时修改为 USB_DRIVE
     *
     * @param conditions 条件列表
     * @param cancel     是否为取消任务
     */
    public void normalizedConditions(JSONArray conditions, boolean cancel) {
        // Null or empty arrays are left untouched.
        if (CollectionUtil.isEmpty(conditions)) {
            return;
        }
        for (int index = 0; index < conditions.size(); index++) {
            // The element object is changed in place, and the caller converts the same array
            // afterwards.
            JSONObject condition = conditions.getJSONObject(index);
            adaptHardwareTasks(condition, cancel);
            // Converted only to test whether the key matches the enum; the bean is then discarded.
            HwPortControllerDto deviceHardware = JSONUtil.toBean(condition, HwPortControllerDto.class);
            // 将旧版的“SECURE_MEDIUM”，“NON_SECURE_MEDIUM”相关内容 修改为新版的USB_DRIVE
            if (ObjectUtil.isNull(deviceHardware.getKey()) &&
                    StrUtil.equalsAny(condition.getStr("key"), "SECURE_MEDIUM", "NON_SECURE_MEDIUM")) {
                // Only these two legacy names are rewritten; other unmatched keys stay as they are
                // and are dropped later in remote mode.
                condition.set("key", HwPortControllerDto.DeviceHardwareEnum.USB_DRIVE.name());
            }
        }
    }

    /**
     * 将服务器端 doType 转换为设备端取值：
     * 服务器下发 "doType": 0 时设备端为 1，否则为 2；取消任务时固定为 2
     *
     * @param condition 旧条件
     */
    private void adaptHardwareTasks(JSONObject condition, boolean cancel) {
        // Applies only in remote-config mode; in local mode doType stays as received.
        if (EventApplicationContext.isRemoteConfigEnable()) {
            Integer serverDoType = condition.getInt("doType");
            Integer clientDoType = 2;
            if (!cancel) {
                // serverDoType is unboxed here, so a missing doType throws and the start is
                // reported as failed. Example: 0 gives 1 and 3 gives 2; with cancel true the
                // result is 2 without comparing.
                clientDoType = serverDoType == 0 ? 1 : 2;
            }
            condition.set("doType", clientDoType);
        }
    }
}
