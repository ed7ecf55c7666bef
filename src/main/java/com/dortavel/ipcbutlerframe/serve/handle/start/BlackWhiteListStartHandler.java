/*
 * Handles BLACK_LIST_START and WHITE_LIST_START: it saves the message as a strategy named
 * method_bizId, then runs the matching list-control job once, then acknowledges over MQTT. When
 * the MQTT service is null both replies are skipped, so the handler still does its work without a
 * reply channel.
 */
package com.dortavel.ipcbutlerframe.serve.handle.start;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.event.job.BlackListControlJob;
import com.dortavel.ipcbutlerframe.event.job.WhiteListControlJob;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BlackWhiteListStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(BlackWhiteListStartHandler.class);

    @Resource
    private BlackListControlJob blackListJob;

    @Resource
    private WhiteListControlJob whiteListJob;

    @Resource
    private IStrategyService strategyService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, IPahoMqttService pahoMqttService) {
        String method = dataMessage.getMethod();
        if (!StrUtil.equalsAny(method, RemoteRpcTask.BLACK_LIST_START.getMethod(), RemoteRpcTask.WHITE_LIST_START.getMethod())) {
            return;
        }
        try {
            // Saved before the job runs; if saving throws, no job runs and a failure reply is
            // sent.
            strategyService.addOrUpdateStrategy(dataMessage, method + "_" + bizId);
            // The guard above leaves only these two methods, so exactly one branch runs.
            if (StrUtil.equals(method, RemoteRpcTask.BLACK_LIST_START.getMethod())) {
                blackListJob.doBlackListControl();
            } else if (StrUtil.equals(method, RemoteRpcTask.WHITE_LIST_START.getMethod())) {
                whiteListJob.doWhiteListControl();
            }
            if (Objects.nonNull(pahoMqttService)){
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
            }
        } catch (Exception e) {
            // Catches failures from both the save and the job; a job that throws after the save
            // leaves the strategy stored but reports failure.
            log.error("Failed to process rpc command persistent", e);
            if (Objects.nonNull(pahoMqttService)) {
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
            }
        }
    }
}
