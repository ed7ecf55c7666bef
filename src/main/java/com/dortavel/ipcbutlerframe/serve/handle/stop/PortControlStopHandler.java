/*
 * Removes Windows firewall rules for port-control policies, either when a stop command arrives
 * over MQTT or in bulk from stored start strategies. handle checks the method, deletes the rules
 * named in the JSON params, saves a start strategy with null params and replies with success or
 * failure. stopPortControlList runs the same deletion for each stored start strategy that still
 * carries params, then clears those params. Both paths share processSoftwareLinkPortPolicies,
 * which builds and runs two netsh delete commands for each policy entry.
 */
package com.dortavel.ipcbutlerframe.serve.handle.stop;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.NetPortControllerDto;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PortControlStopHandler implements RpcCommandHandler {

    private final static Logger log = LoggerFactory.getLogger(PortControlStopHandler.class);

    @Resource
    private IStrategyService strategyService;


    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, IPahoMqttService pahoMqttService) {
        String method = dataMessage.getMethod();
        // Messages for any other method return at once, without sending a reply.
        if (!StrUtil.equals(method, RemoteRpcTask.PORT_CONTROL_STOP.getMethod())) {
            return;
        }

        String params = dataMessage.getParams();
        // Empty params end the call with only a log line and no reply.
        if (StrUtil.isEmpty(params)) {
            log.info("未获取到获取硬件RESET监控配置");
            return;
        }
        try {
            processSoftwareLinkPortPolicies(dataMessage, params);
            MqttRpcDataMessage resetMqttRpcDataMessage = MqttRpcDataMessage.builder()
                    .sendTime(System.currentTimeMillis())
                    .method(RemoteRpcTask.PORT_CONTROL_START.getMethod())
                    .params(null)
                    .build();
            // The key is the start method plus the bizId cut before its first "_ALLOW", so
            // "abc_ALLOW" gives "abc"; a bizId without "_ALLOW" is used whole. The saved message
            // has null params, and stopPortControlList filters out such entries.
            strategyService.addOrUpdateStrategy(resetMqttRpcDataMessage, RemoteRpcTask.PORT_CONTROL_START.getMethod() + "_" +StrUtil.subBefore(bizId, "_ALLOW", false));
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
        } catch (Exception e) {
            log.error("Failed to process rpc command persistent ", e);
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
        }
    }

    private static void processSoftwareLinkPortPolicies(MqttRpcDataMessage dataMessage, String params) throws IOException {
        Long sendTime = dataMessage.getSendTime();
        // params must be a JSON array of policy objects; a parse error propagates to the caller.
        List<NetPortControllerDto> netPortControllerDtos = JSONUtil.toList(params, NetPortControllerDto.class);
        log.info("收到软件链路端口策略Reset下发请求, sendTime:{}, params:{}", sendTime, params);

        for (NetPortControllerDto netPortControllerDto : netPortControllerDtos) {
            netPortControllerDto.getKey();
            String value = netPortControllerDto.getValue();
            // The value goes inside a double-quoted rule name on a command line, where a quote or
            // line break would change the command. Such entries are skipped and the rest still
            // run.
            if (StrUtil.containsAny(value, '"', '\r', '\n')) {
                log.warn("软件链路端口策略规则名称包含非法字符, 已跳过, value:{}", value);
                continue;
            }
            int doType = netPortControllerDto.getDoType();
            String deleteShellPre = "netsh advfirewall firewall del rule name=\"_apq_" + value;

            // For value "app1" and doType 2 this runs netsh advfirewall firewall del rule
            // name="_apq_app1_tcp_2", then the same name with _udp_. Both results are only logged,
            // not checked.
            String deleteCmd = deleteShellPre +"_tcp_" + doType + "\"";
            List<String> executeCmdResult = CommandExecutionUtil.executeWinCommand(deleteCmd);
            log.info("处理软件链路端口策略, deleteShell:{}, executeCmdResult:{}", deleteCmd, executeCmdResult);

            deleteCmd = deleteShellPre +"_udp_" + doType + "\"";
            executeCmdResult = CommandExecutionUtil.executeWinCommand(deleteCmd);
            log.info("处理软件链路端口策略, deleteShell:{}, executeCmdResult:{}", deleteCmd, executeCmdResult);
        }
    }

    public void stopPortControlList() {
        List<Strategy> portControlList = strategyService.getStrategyByMethodLike(RemoteRpcTask.PORT_CONTROL_START.getMethod());
        // No stored start strategies means there is nothing to stop.
        if (CollUtil.isEmpty(portControlList)) {
            return;
        }
        List<MqttRpcDataMessage> mqttRpcDataMessageList = portControlList
                .stream()
                .map(strategy-> JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class))
                .filter(mqttRpcDataMessage-> ObjectUtil.isNotEmpty(mqttRpcDataMessage.getParams()))
                .collect(Collectors.toList());
        // Entries with empty params, such as those saved by handle, were dropped by the filter
        // above.
        if (CollUtil.isEmpty(mqttRpcDataMessageList)) {
            return;
        }
        mqttRpcDataMessageList.forEach(mqttRpcDataMessage-> {
            try {
                processSoftwareLinkPortPolicies(mqttRpcDataMessage, mqttRpcDataMessage.getParams());
            } catch (Exception e) {
                log.error("mqttRpcDataMessage不能为空", e);
            }
            mqttRpcDataMessage.setParams(null);
            // The message is saved again with null params under method_bizRequestId, so the filter
            // above drops it on a later call.
            strategyService.addOrUpdateStrategy(mqttRpcDataMessage, mqttRpcDataMessage.getMethod() + "_" + mqttRpcDataMessage.getBizRequestId());
        });
    }

}
