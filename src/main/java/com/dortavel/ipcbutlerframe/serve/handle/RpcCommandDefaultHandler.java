/*
 * Acts as the fallback handler for incoming RPC commands: each method not on a fixed exclusion
 * list is saved as a strategy through IStrategyService and then acknowledged over MQTT. Methods on
 * the list are neither saved nor answered here. persistenceTaskHandler picks the strategy name as
 * the method plus a suffix taken from the message or from bizId.
 */
package com.dortavel.ipcbutlerframe.serve.handle;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RpcCommandDefaultHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(RpcCommandDefaultHandler.class);

    @Resource
    private IStrategyService strategyService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, IPahoMqttService pahoMqttService) {
        // Read before the try so the failure reply can reuse it.
        String method = dataMessage.getMethod();
        // The exclusion list is rebuilt on each call and checked with exact, case-sensitive
        // equals, so a method that differs only in letter case is persisted.
        try {
            // 不在以下列表中的任务才做持久化
            if (!Arrays.asList(
                    RemoteRpcTask.POWER_OPS_START.getMethod(),
                    RemoteRpcTask.REMOTE_CONTROL_START.getMethod(),
                    RemoteRpcTask.REMOTE_CONTROL_STOP.getMethod(),
                    RemoteRpcTask.REMOTE_CONTROL_ACCEPT.getMethod(),
                    RemoteRpcTask.REAL_DATA_MONITOR_START.getMethod(),
                    RemoteRpcTask.FACILITY_SCAN_START.getMethod(),
                    RemoteRpcTask.REMOTE_RTC_START.getMethod(),
                    RemoteRpcTask.HARDWARE_CONTROL_STOP.getMethod(),
                    RemoteRpcTask.HARDWARE_CONTROL_START.getMethod(),
                    RemoteRpcTask.PORT_CONTROL_STOP.getMethod(),
                    RemoteRpcTask.BLACK_LIST_STOP.getMethod(),
                    RemoteRpcTask.WHITE_LIST_STOP.getMethod()
            ).contains(method)) {
                // The success reply goes out only after persistence returns, so a true reply
                // always follows a completed save.
                persistenceTaskHandler(dataMessage, bizId);
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
            }
        } catch (IOException e) {
            // Only IOException is caught here; any other exception from persistence propagates to
            // the caller of handle without a reply.
            log.error("Failed to process rpc command persistent", e);
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
        }
    }

    /**
     * OM_TASK_START, matched ignoring case, takes the message's bizRequestId as suffix; every
     * other method takes bizId. Example: method "m" with bizId "42" is stored under "m_42".
     */
    private void persistenceTaskHandler(MqttRpcDataMessage mqttRpcDataMessage, String bizId) throws IOException {
        String method = mqttRpcDataMessage.getMethod();
        if (StrUtil.equalsIgnoreCase(method, RemoteRpcTask.OM_TASK_START.getMethod())) {
            // 运维任务start
            // 运维策略id使用bizRequestId
            String strategyName = method + "_" + mqttRpcDataMessage.getBizRequestId();
            strategyService.addOrUpdateStrategy(mqttRpcDataMessage, strategyName);
        } else {
            //以bizid区分
            strategyService.addOrUpdateStrategy(mqttRpcDataMessage, method + "_" + bizId);
        }
    }


}
