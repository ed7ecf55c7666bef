/*
 * Stops black-list or white-list mode by clearing the stored strategy params and then rerunning
 * the matching control job. handle serves one RPC stop request: it writes a strategy with null
 * params under a key built from the list kind and the request's bizId, runs one job and reports
 * over MQTT. stopBlackList and stopWhiteList apply the same reset to each stored strategy found by
 * the start method that still has params, and send no report.
 */
package com.dortavel.ipcbutlerframe.serve.handle.stop;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.event.job.BlackListControlJob;
import com.dortavel.ipcbutlerframe.event.job.WhiteListControlJob;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <h1>黑白名单模式停止处理器</h1>
 */
@Component
public class BlackWhiteListStopHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(BlackWhiteListStopHandler.class);
    @Resource
    private BlackListControlJob blackListJob;
    @Resource
    private WhiteListControlJob whiteListJob;
    @Resource
    private IStrategyService strategyService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage mqttRpcDataMessage, IPahoMqttService mqttService) {
        String method = mqttRpcDataMessage.getMethod();
        if (!StrUtil.equalsAny(method, RemoteRpcTask.BLACK_LIST_STOP.getMethod(), RemoteRpcTask.WHITE_LIST_STOP.getMethod())) {
            return;
        }

        // Only the literal "WhiteList_allow" selects WhiteList; every other method that passed the
        // filter maps to BlackList.
        String resetMethod = StrUtil.equals(method, "WhiteList_allow") ? "WhiteList" : "BlackList";
        try {
            // 更新数据库内容
            MqttRpcDataMessage resetMqttRpcDataMessage = MqttRpcDataMessage.builder()
                    .sendTime(System.currentTimeMillis())
                    .method(resetMethod)
                    .params(null) // 这儿需要去除模式数据
                    .build();
            // The key drops everything from the first "_ALLOW" in bizId onward, so bizId
            // "x1_ALLOW" updates strategy "BlackList_x1"; a bizId without "_ALLOW" is used whole.
            // The saved message holds the reset method and null params, so the mode data is
            // cleared before the job runs.
            strategyService.addOrUpdateStrategy(resetMqttRpcDataMessage, resetMethod + "_" + StrUtil.subBefore(bizId, "_ALLOW", false));
            // 停止黑/白名单模式
            if (StrUtil.equals(method, RemoteRpcTask.BLACK_LIST_STOP.getMethod())) {
                blackListJob.doBlackListControl();
            } else if (StrUtil.equals(method, RemoteRpcTask.WHITE_LIST_STOP.getMethod())) {
                whiteListJob.doWhiteListControl();
            }
            // 上报结果
            mqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
        } catch (Exception e) {
            // 任何异常都会返回上报结果
            log.error("Failed to process rpc command persistent ", e);
            mqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
        }

    }

    /**
     * 停止黑名单模式
     */
    public void stopBlackList(){
        // 查询出所有配置过的黑名单规则, 并停止内容
        List<Strategy> blackList = strategyService.getStrategyByMethodLike(RemoteRpcTask.BLACK_LIST_START.getMethod());
        // Strategies are looked up by the black-list start method; a null or empty result ends the
        // stop here with nothing written.
        if (CollUtil.isEmpty(blackList)) return;
        // 构建黑名单配置规则实体集合
        List<MqttRpcDataMessage> mqttRpcDataMessageList = blackList.stream()
                .map(strategy -> JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class))
                .filter(mqttRpcDataMessage -> ObjectUtil.isNotEmpty(mqttRpcDataMessage.getParams()))
                .collect(Collectors.toList());

        // 遍历所有的黑名单规则，重置参数并停止内容
        if (CollUtil.isEmpty(mqttRpcDataMessageList)) return;
        // 遍历重置内容
        mqttRpcDataMessageList.forEach(mqttRpcDataMessage -> {
            // Entries whose params were already empty were filtered out above, so only these are
            // rewritten: each is saved under method_bizRequestId with null params, and the
            // black-list job runs once per entry, e.g. three entries run it three times.
            mqttRpcDataMessage.setParams(null);
            strategyService.addOrUpdateStrategy(mqttRpcDataMessage, mqttRpcDataMessage.getMethod() + "_" + mqttRpcDataMessage.getBizRequestId());
            blackListJob.doBlackListControl();
        });

    }

    /**
     * 停止白名单模式
     */
    public void stopWhiteList(){
        // 查询出所有配置过的白名单规则, 并停止内容
        List<Strategy> whiteList = strategyService.getStrategyByMethodLike(RemoteRpcTask.WHITE_LIST_START.getMethod());
        // 跳过 WhiteList_local 规则
        whiteList = whiteList.stream()
                .filter(strategy -> !"WhiteList_local".equals(strategy.getMethod()))
                .collect(Collectors.toList());
        // WhiteList_local is removed before this check, so its stored params are never reset here.
        if (CollUtil.isEmpty(whiteList)) return;
        // 构建白名单配置规则实体集合
        List<MqttRpcDataMessage> mqttRpcDataMessageList = whiteList.stream()
                .map(strategy -> JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class))
                .filter(mqttRpcDataMessage -> ObjectUtil.isNotEmpty(mqttRpcDataMessage.getParams()))
                .collect(Collectors.toList());

        // 遍历所有的白名单规则，重置参数并停止内容
        if (CollUtil.isEmpty(mqttRpcDataMessageList)) return;
        // 遍历重置内容
        mqttRpcDataMessageList.forEach(mqttRpcDataMessage -> {
            // Same reset as for black lists: null params saved under method_bizRequestId, then the
            // white-list job runs once per entry.
            mqttRpcDataMessage.setParams(null);
            strategyService.addOrUpdateStrategy(mqttRpcDataMessage, mqttRpcDataMessage.getMethod() + "_" + mqttRpcDataMessage.getBizRequestId());
            whiteListJob.doWhiteListControl();
        });
    }




}
