/*
 * Reads the device-change monitoring strategy, remote when remote config is enabled and otherwise
 * local, and turns the JSON params of its RPC message into EndpointMonitorConfig entries. Each
 * entry is routed to the handler whose type key contains the entry's code, using the handler map
 * built by TriggerMonitorHandlerServer. Each handler that received entries is then called once
 * with its whole group, and it starts or stops its own monitor from that group. Nothing is
 * dispatched when no strategy is found or when the message lacks a request id or params.
 */
package com.dortavel.ipcbutlerframe.event.trigger;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.trigger.handler.TriggerMonitorHandlerServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 按策略配置分发设备变化监测任务
 *
 */
@Component
public class ApqDevChangeMonitor {
    private static final Logger log = LoggerFactory.getLogger(ApqDevChangeMonitor.class);

    @Resource
    private IStrategyService strategyService;

    @Resource
    private TriggerMonitorHandlerServer handlerServer;

    /**
     * Each call pushes the complete current config set to the handlers. The handlers compare it
     * with the monitors already running, so repeated calls act as a refresh.
     */
    public void doEndpointMonitor() {
        Strategy strategy = null;
        // The remote strategy wins when both modes are enabled. With neither mode enabled,
        // strategy stays null and the method does nothing.
        if (EventApplicationContext.isRemoteConfigEnable()){
            strategy = strategyService.getStrategyByMethod(RemoteRpcTask.ATTR_MONITOR_START.getMethod());
            log.debug("运行监测-devChangeMonitor-使用远程策略：{}", strategy);
        }else if (EventApplicationContext.isLocalConfigEnable()){
            strategy = strategyService.getStrategyByMethod("attrMonitor_local");
            log.debug("运行监测-devChangeMonitor-使用本地策略：{}", strategy);
        }
        if (ObjectUtil.isNotEmpty(strategy)) {
            MqttRpcDataMessage mqttRpcDataMessage = JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
            String params = mqttRpcDataMessage.getParams();
            // A message without a business request id or without params is treated as having no
            // work, so no handler is called and running monitors keep their state.
            if (StrUtil.isEmpty(mqttRpcDataMessage.getBizRequestId()) || StrUtil.isEmpty(params))
                return;
            log.debug("handle MonitorAttrJob params:{}", params);

            JSONArray configArray = JSONUtil.parseArray(params);
            List<EndpointMonitorConfig> configs = JSONUtil.toList(configArray, EndpointMonitorConfig.class);
            log.debug("handle MonitorAttrJob configs:{}", configs);


            // 根据 handler 类型分组
            List<String> triggerCodes = handlerServer.getHandlers().keySet().stream().collect(Collectors.toList());
            Map<String, List<EndpointMonitorConfig>> devChangeConfigs = new HashMap<>();
            configs.stream().forEach(c -> {
                // Keys are matched by substring, which lets one handler own several codes. For
                // example, code "NET_WIFI" is contained in "NET_ETH,NET_WIFI,NET_MOBILE", so it
                // routes to the network handler. A config whose code is in no key is dropped.
                Optional<String> code = triggerCodes.stream().filter(t -> t.contains(c.getCode())).findFirst();
                if (code.isPresent()) {
                    String codeKey = code.get();
                    List<EndpointMonitorConfig> monitorConfigs = devChangeConfigs.get(codeKey);
                    // The list is created on the first config for a key and reused for later ones.
                    // Re-putting an existing list only replaces it with itself.
                    if (monitorConfigs != null) {
                        monitorConfigs.add(c);
                    } else {
                        monitorConfigs = new ArrayList<>();
                        monitorConfigs.add(c);
                    }
                    devChangeConfigs.put(codeKey, monitorConfigs);
                }
            });

            // 调用对应的 handler 处理任务
            devChangeConfigs.forEach((k, v) -> {
                // The key came from this same handler map, so the lookup finds the handler that
                // claimed the configs. A handler with no configs in this round is not called, and
                // its monitor state stays as it was.
                TriggerMonitorHandler handler = handlerServer.getHandlers().get(k);
                handler.handleMonitorTask(v);
            });
        }
    }
}
