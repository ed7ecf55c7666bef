/*
 * Handles ATTR_MONITOR_START: it saves the message as a strategy, runs the endpoint monitor job
 * and the device-change monitor once, and, when an MQTT service is given, upserts the attribute
 * configs from params into the attribute table and replies. The strategy name depends on which
 * configuration source EventApplicationContext reports as enabled. Any exception gives a failure
 * reply when a reply channel exists.
 */
package com.dortavel.ipcbutlerframe.serve.handle.start;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.AttrMonitor;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.api.service.AttrMonitorService;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.event.job.monitor.ApqEndpointMonitorJob;
import com.dortavel.ipcbutlerframe.event.trigger.ApqDevChangeMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EndpointMonitorStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(EndpointMonitorStartHandler.class);

    @Resource
    private ApqEndpointMonitorJob apqEndpointMonitorJob;

    @Resource
    private ApqDevChangeMonitor devChangeMonitor;

    @Resource
    private IStrategyService strategyService;


    @Resource
    private AttrMonitorService attrMonitorService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, IPahoMqttService pahoMqttService) {
        String method = dataMessage.getMethod();
        if (!StrUtil.equals(method, RemoteRpcTask.ATTR_MONITOR_START.getMethod())) {
            return;
        }
        try {
            // The name gets a suffix only in local-only mode (remote off, local on) with a
            // non-blank bizId, e.g. bizId "7" gives method + "_7"; in every other case the bare
            // method name is used, so those starts share one strategy name.
            if (!EventApplicationContext.isRemoteConfigEnable() && EventApplicationContext.isLocalConfigEnable()) {
                if (StrUtil.isNotBlank(bizId)) {
                    method = method + "_" + bizId;
                }
            }
            // method may now carry the suffix, and both replies below reuse it, so local-only
            // replies report the suffixed name.
            strategyService.addOrUpdateStrategy(dataMessage, method);
            apqEndpointMonitorJob.doEndpointMonitor();
            devChangeMonitor.doEndpointMonitor();
            if (Objects.nonNull(pahoMqttService)) {
                // Table writes happen only when a reply channel exists and come before the success
                // reply; a failure here sends a failure reply although the strategy and monitors
                // have already run.
                writeToAttrTable(dataMessage);
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
            }
        } catch (Exception e) {
            log.error("Failed to process rpc command persistent", e);
            if (Objects.nonNull(pahoMqttService)) {
                pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
            }
        }
    }


    /**
     * attrMonitor表操作
     *
     * @param dataMessage MqttRpcDataMessage
     */
    private void writeToAttrTable(MqttRpcDataMessage dataMessage) {
        //先查出来attrMonitor表中已存在的数据，再和传过来的数据对比，如果有重复的则更新，否则插入
        List<AttrMonitor> existAttrMonitorList = attrMonitorService.selectAll(null);
        // Upsert by id: the ids already in the table are read once, then each incoming config is
        // updated if its id is among them and inserted otherwise. Example: table ids [1, 2] and
        // params [{id:2}, {id:5}] update 2 and insert 5.
        List<Integer> existAttrMonitorIdList = new ArrayList<>();
        if (!existAttrMonitorList.isEmpty()) {
            existAttrMonitorIdList = existAttrMonitorList.stream().map(AttrMonitor::getId).collect(Collectors.toList());
        }
        // Copied into an effectively final variable because the lambda below cannot capture the
        // reassigned list.
        List<Integer> finalExistAttrMonitorIdList = existAttrMonitorIdList;
        log.debug(" attrMonitor- params:{}", dataMessage.getParams());
        // params must be a JSON array of AttrMonitor objects; malformed JSON throws and handle
        // reports a failure.
        List<AttrMonitor> configs = JSONUtil.toList(dataMessage.getParams(), AttrMonitor.class);
        if (!configs.isEmpty()) {
            log.debug("attrmonitor-configs:{}", configs);
            // Ids are checked only against the table as first read, so two configs with the same
            // new id in one message are both inserted.
            configs.stream().forEach(attrMonitor -> {
                if (!finalExistAttrMonitorIdList.contains(attrMonitor.getId())) {
                    attrMonitorService.insert(attrMonitor);
                    log.debug("attrmonitor-insert:{}", attrMonitor);
                } else {
                    attrMonitorService.updateByPrimaryKey(attrMonitor);
                    log.debug("attrmonitor-update:{}", attrMonitor);
                }
            });
        }
    }
}
