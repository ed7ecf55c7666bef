/*
 * Watches disks in two ways on each check. It first reports any SMART abnormality entries found in
 * the application-wide disk info, one event per entry. It then compares the current disk model map
 * from OSHI against a cached baseline under the key "hard_disk". The baseline lives in a static
 * map shared by all instances and is reloaded from the persisted "hardware_warning" strategy when
 * empty. It is replaced and persisted again whenever a difference is reported or no baseline
 * exists yet.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.common.utils.OshiUtils;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MonitorHardDiskChangesJob extends MonitorJob {

    private final static Logger log = LoggerFactory.getLogger(MonitorHardDiskChangesJob.class);

    @Resource
    private IStrategyService strategyService;

    /**
     * Maps a type key to its name-to-value map. It is static, so it outlives any instance, and it
     * is loaded from persistence only while completely empty.
     */
    private static Map<String, Map<String, String> > hardwareCache = new HashMap<>();
    private static Map<String, Integer> diskSmartCacheStatus = new HashMap<>();
    @Override
    public void startTask(EndpointMonitorConfig config) {
        if (config.getEnabled() == 0) {
            return;
        }
        executeMonitorAttrTask(config, () -> {
            try {
                // Each value is a JSON string for one disk; an entry without a non-empty
                // "diskSmartAbnormalInfos" array sends nothing.
                Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
                if (MapUtil.isNotEmpty(diskInfoFromSmart)) {
                    for (Map.Entry<String, String> smartInfosEntry : diskInfoFromSmart.entrySet()) {
                        JSONObject smartInfo = JSONUtil.parseObj(smartInfosEntry.getValue());
                        JSONArray abnormalInfos = smartInfo.getJSONArray("diskSmartAbnormalInfos");
                        if (CollectionUtil.isNotEmpty(abnormalInfos)) {
                            sendEventMessage(config, abnormalInfos);
                        }
                    }
                }
                //获取基础信息并对比

                String collectForCheck = OshiUtils.getDiskStoresModelJsonFromOshi();
                // The OSHI JSON becomes a name-to-value map, which checkDiskHardware compares by
                // value against the cached one.
                Map<String, String> hardwareCacheRefresh = JSONUtil.toBean(collectForCheck, Map.class);
                // This runs after the SMART part in the same try, so a SMART parse error skips the
                // hardware comparison on that check.
                checkDiskHardware("hard_disk", hardwareCacheRefresh, config);

            } catch (Exception e){
                log.error("MonitorHardDiskChanges error", e);
            }
        });
    }
    @Override
    public void startTask(List<EndpointMonitorConfig> configs) {

    }

    /**
     * Builds one event per array element from the element's own fields; only class, type and
     * subtype come from the config. Each event carries the config id as request id and the
     * config's identifier as method name.
     */
    private void sendEventMessage(EndpointMonitorConfig config, JSONArray abnormalInfos) {
        abnormalInfos.stream().map(o -> (JSONObject) o)
                .map(o -> EventMessage.EventMessageDetail.builder()
                        .incidentId(o.getStr("incidentId"))
                        .reportIncidentName(o.getStr("reportIncidentName"))
                        .reportIncidentLevel(IncidentLevelEnum.getIncidentLevel(o.getStr("reportIncidentLevel")))
                        .outlierDesc(o.getStr("outlierDesc"))
                        .actionType(o.getStr("actionType"))
                        .result(o.getStr("result"))
                        .collectionTime(o.getLong("collectionTime"))
                        .build()
                ).forEach(o -> {
                    o.setReportIncidentClass(config.getReportIncidentClass());
                    o.setReportIncidentType(config.getReportIncidentType());
                    o.setReportIncidentSubType(config.getReportIncidentSubType());
                    EventMessage eventMessage = EventMessage.builder().requestId(config.getId())
                            .methodName(config.getReportIncidentIdentifier()).params(o).build();
                    sendEventMessage(eventMessage);
                });
    }

    /**
     * Returns nothing; its effects are an event for any difference plus updates to the static
     * cache and the persisted strategy. On a first run with no persisted strategy, the cache stays
     * empty, so the else branch stores the current map as baseline, persists it and sends no
     * event.
     */
    private void checkDiskHardware(String type, Map<String, String> hardwareCacheRefresh, EndpointMonitorConfig config) {
        try {
            // The cache is loaded only when no type at all is cached. A failed load is logged and
            // the method carries on as if nothing was persisted.
            if (hardwareCache.isEmpty()){
                //没有缓存，则从持久化的策略中获取
                try {
                    Strategy strategy = strategyService.getStrategyByMethod("hardware_warning");
                    if (null != strategy) {
                        MqttRpcDataMessage body = JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
                        String params = body.getParams();
                        if (StrUtil.isNotBlank(params)) {
                            Map<String, Map<String, String>> hardwareCacheFromPersistence = JSONUtil.toBean(params, Map.class);
                            hardwareCache.putAll(hardwareCacheFromPersistence);
                        }
                    }
                } catch (Exception e) {
                    log.error("采集数据异常", e);
                }
            }

            //缓存与现存的信息进行对比
            Map<String, String> hardwareCache4ThisTypeMap = hardwareCache.get(type);
            // An empty cached map counts as no baseline, so it is replaced rather than compared.
            if (null != hardwareCache4ThisTypeMap && !hardwareCache4ThisTypeMap.isEmpty()){
                Map<String, Object> mapRequest = new HashMap<>();

                //遍历现存数据，查找自缓存后新增项
                BiConsumer<String, String> searchForAdd = (k, v) -> {

                    if (!hardwareCache4ThisTypeMap.containsValue(v)){//没有对应值，表示名称更改或新增
                        Map<String, String >  mapRequestDetail = new HashMap<>();
                        mapRequestDetail.put("name", k);
                        mapRequestDetail.put("value", v);
                        mapRequestDetail.put("type", "Add");
                        mapRequest.put(k, mapRequestDetail);
                    }
                };
                //遍历缓存数据，查找现存中无对应项
                BiConsumer<String, String> searchForLoss = (k, v) -> {

                    if (!hardwareCacheRefresh.containsValue(v)){//没有对应值，表示名称更改或移除
                        Map<String, String >  mapRequestDetail = new HashMap<>();
                        mapRequestDetail.put("name", k);
                        mapRequestDetail.put("value", v);
                        mapRequestDetail.put("type", "Reduce");
                        mapRequest.put(k, mapRequestDetail);
                    }
                };
                // Matching is by value only, so a renamed key with the same value is no change:
                // cached {disk0: A} and current {disk1: A} report nothing. Both passes write into
                // mapRequest by key and the loss pass runs second. So with cached {disk0: A} and
                // current {disk0: B}, the Add entry for disk0 is replaced by a Reduce entry for A.
                hardwareCacheRefresh.forEach(searchForAdd);
                hardwareCache4ThisTypeMap.forEach(searchForLoss);
                if (!mapRequest.isEmpty()){
                    // The "type" entry is added only after both passes, so it never counts as a
                    // difference in the isEmpty check above.
                    mapRequest.put("type", type);
                    EventMessage eventMessage = EventMessage.builder().requestId(config.getId())
                            .methodName(config.getReportIncidentIdentifier())
                            .params(EventMessage.EventMessageDetail.builder()
                                    .incidentId(config.getIncidentId())
                                    .reportIncidentName(config.getReportIncidentName())
                                    .reportIncidentLevel(config.getReportIncidentLevel())
                                    .reportIncidentType(config.getReportIncidentType())
                                    .reportIncidentSubType(config.getReportIncidentSubType())
                                    .outlierDesc(JSONUtil.toJsonStr(mapRequest))
                                    .actionType("记录")
                                    .result("success")
                                    .build().init().addMessageDetails(mapRequest)
                            ).build();

                    // The event is sent before the cache is updated. If sending throws, the outer
                    // catch skips the update and the same difference is found again on the next
                    // check.
                    sendEventMessage(eventMessage);
                    log.info("存在硬件扫描告警，上报告警事件: mapData:{}",eventMessage);
                    //更新缓存
                    hardwareCache.put(type, hardwareCacheRefresh);
                    try {
                        MqttRpcDataMessage mqttRpcDataMessage = MqttRpcDataMessage.builder()
                                .sendTime(System.currentTimeMillis())
                                .method("hardware_warning")
                                .params(JSONUtil.toJsonStr(hardwareCache))
                                .build();
                        // A failed persist is only logged. The in-memory cache already holds the
                        // new baseline, so the difference is not reported again, but the persisted
                        // copy keeps the older state.
                        strategyService.addOrUpdateStrategy(mqttRpcDataMessage, "hardware_warning");
                    } catch (Exception e) {
                        log.error("采集数据异常", e);
                    }
                }

            }else {
                //如果没有缓存、更新缓存
                hardwareCache.put(type, hardwareCacheRefresh);
                try {
                    MqttRpcDataMessage mqttRpcDataMessage = MqttRpcDataMessage.builder()
                            .sendTime(System.currentTimeMillis())
                            .method("hardware_warning")
                            .params(JSONUtil.toJsonStr(hardwareCache))
                            .build();
                    strategyService.addOrUpdateStrategy(mqttRpcDataMessage, "hardware_warning");
                } catch (Exception e) {
                    log.error("采集数据异常", e);
                }
            }


        } catch (Exception e){
           log.error("硬盘型号/ID变化后报警异常", e);
        }
    }

}
