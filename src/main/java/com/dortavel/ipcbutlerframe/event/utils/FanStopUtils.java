/*
 * Detects board fans that have stopped after having rotated. dealFan reads the first detail value
 * as a map of fan name to speed. It then updates a per-fan "has rotated" map held in
 * AttributeApplicationContext; that map is seeded from the last stored FanHasRotatedHistory record
 * when empty and stored again whenever it changes. Finally, checkFanStop reports fans that had
 * rotated and now read 0, plus known fans missing from the reading. buildCPUFan works separately
 * from the same two maps, picking the CPU fan's speed and rotated flag.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.FacilityAttr;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 风扇停转判断
 * <p>
 */
public class FanStopUtils {
    private static final Logger log = LoggerFactory.getLogger(FanStopUtils.class);

    /**
     * 获取风扇停转详情
     *
     * @param boardFan
     */
    public static FacilityAttrContent dealFan(FacilityAttrContent boardFan, IFacilityAttrMonitorService facilityAttrMonitorService) {
        List<FacilityAttrDetail> detailList = boardFan.getAttrDetails();
        // An empty detail list is logged and yields null, and the rotated map is not touched.
        if (!detailList.isEmpty()) {
            Object detailValue = detailList.get(0).getValue();
            Map<String, Integer> boardFanDetail = Collections.emptyMap();
            // A non-map value leaves an empty reading. Every fan already in the rotated map then
            // counts as missing and is reported as stopped.
            if (detailValue instanceof Map) {
                // Unchecked cast; the speeds are expected to be Integers, which checkNewFans and
                // checkFanStop unbox.
                boardFanDetail = (Map<String, Integer>) detailValue;
            }
            /**
             * record hasFanRotated
             */
            Map<String, Boolean> fanHasRotatedMap = updateFanHasRotatedMap(boardFanDetail, facilityAttrMonitorService);
            /**
             * check if FanStopped , it only can check fan that rotated some times after boot.
             */
            FacilityAttrContent fanStop = checkFanStop(boardFanDetail, fanHasRotatedMap);
            log.info("checkFanStop:{}", fanStop);
            return fanStop;
        } else {
            log.warn("boardFan detail is empty.");
        }
        return null;
    }

    /**
     * 更新风扇是否转过缓存
     *
     * @param boardFan
     * @param facilityAttrMonitorService
     */
    public static Map<String, Boolean> updateFanHasRotatedMap(Map<String, Integer> boardFan, IFacilityAttrMonitorService facilityAttrMonitorService) {
        // The shared map from AttributeApplicationContext is modified in place by the steps below.
        Map<String, Boolean> fanHasRotatedMap = AttributeApplicationContext.getInstance().getFanHasRotatedMap();
        // An empty map is filled from the last stored history record, so a fan seen rotating
        // before a restart keeps its flag.
        if (fanHasRotatedMap == null || fanHasRotatedMap.isEmpty()) {
            initFanHasRotatedMapFromHistory(fanHasRotatedMap, facilityAttrMonitorService);
        }
        // True when a new fan appeared or a known fan rotated for the first time; only then is the
        // map stored again.
        Boolean update = checkNewFans(boardFan, fanHasRotatedMap);
        if (update) {
            log.debug("\nupdateFanHasRotatedMap hasFanRotated: {}", fanHasRotatedMap);
            /**
             * update history from cache
             */
            saveFanHasRotated(fanHasRotatedMap, facilityAttrMonitorService);
        }
        return fanHasRotatedMap;
    }

    /**
     * 对比风扇新旧列表
     *
     * @param boardFan
     * @param fanHasRotatedMap
     * @return
     */
    private static boolean checkNewFans(Map<String, Integer> boardFan, Map<String, Boolean> fanHasRotatedMap) {
        // AtomicBoolean is used because a lambda cannot assign a local variable.
        AtomicBoolean update = new AtomicBoolean(false);
        boardFan.entrySet().stream()
                .forEach(entry -> {
                    String fanName = entry.getKey();
                    Integer fanSpeed = entry.getValue();
                    if (fanHasRotatedMap.containsKey(fanName)) {
                        // A flag only moves from false to true and is never reset. For example,
                        // fanA false with speed 1200 becomes true and triggers a save; fanA true
                        // with speed 0 stays true.
                        if (fanHasRotatedMap.get(fanName) == false && fanSpeed > 0) {
                            fanHasRotatedMap.put(fanName, true);
                            update.set(true);
                        }

                    } else {
                        /**
                         * put new a fan
                         */
                        if (fanSpeed > 0) {
                            fanHasRotatedMap.put(fanName, true);
                        } else {
                            fanHasRotatedMap.put(fanName, false);
                        }
                        /**
                         * have new fans
                         */
                        update.set(true);
                    }
                });
        return update.get();
    }

    /**
     * 更新风扇转动机录到转动缓存和历史表
     *
     * @param fanHasRotatedMap
     * @param facilityAttrMonitorService
     */
    private static void saveFanHasRotated(Map<String, Boolean> fanHasRotatedMap, IFacilityAttrMonitorService facilityAttrMonitorService) {
        if (fanHasRotatedMap != null && !fanHasRotatedMap.isEmpty()) {
            // attrData holds the value of whichever entry findAny returns. The full map goes into
            // attrDetails as JSON, which initFanHasRotatedMapFromHistory later reads back.
            FacilityAttr fanHasRotatedHistory = FacilityAttr.builder()
                    .attrName("风扇转过").attrIdentifier("FanHasRotatedHistory")
                    .upsertTime(System.currentTimeMillis())
                    .attrData(String.valueOf(fanHasRotatedMap.values().stream().findAny().get()))
                    .attrDetails(JSONUtil.toJsonStr(FacilityAttrContent.createFacilityAttrContentList(fanHasRotatedMap)))
                    .build();
            // The record is stored before the map is set in the context.
            facilityAttrMonitorService.addFacilityAttr(fanHasRotatedHistory);
            AttributeApplicationContext.getInstance().setFanHasRotatedMap(fanHasRotatedMap);
        }
    }

    /**
     * 从历史表中初始化风扇转动状态缓存
     *
     * @param fanHasRotatedMap
     * @param facilityAttrMonitorService
     */
    private static boolean initFanHasRotatedMapFromHistory(Map<String, Boolean> fanHasRotatedMap, IFacilityAttrMonitorService facilityAttrMonitorService) {
        // Reads the "value" object of the first element in the latest record's detail array and
        // merges it into the map. It returns false when there is no record or the array is empty;
        // dealFan's path ignores the result.
        HistoryFacilityAttrVo historyFacilityAttrs = facilityAttrMonitorService.getLastOneHistoryFacilityAttrs("FanHasRotatedHistory");
        if (historyFacilityAttrs != null) {
            JSONArray details = JSONUtil.parseArray(historyFacilityAttrs.getValueDetail());
            if (!details.isEmpty()) {
                JSONObject historyHasRotated = details.getJSONObject(0)
                        .getJSONObject("value");
                fanHasRotatedMap.putAll(historyHasRotated.toBean(Map.class));
                AttributeApplicationContext.getInstance().setFanHasRotatedMap(fanHasRotatedMap);
                log.debug("history hasFanRotated: {}", fanHasRotatedMap);
                return true;
            }
        }
        return false;
    }

    /**
     * 构建CPU风扇参数
     *
     * @param boardFan
     * @param fanHasRotatedMap
     * @return
     */
    public static FacilityAttrContent buildCPUFan(Map<String, Integer> boardFan, Map<String, Boolean> fanHasRotatedMap) {
        // The "boardFan(CPU)" key is preferred and "boardFan1" is the fallback; either one is
        // chosen by its presence in the rotated map. The speed comes from the current reading and
        // defaults to 0 when the fan is absent. For example, a map of {boardFan1: true} with a
        // reading of {boardFan1: 0} gives speed 0 and hasFanRotated true.
        String cpuFan = "boardFan(CPU)";
        String noCpuFan = "boardFan1";
        Integer cpuFanSpeed = 0;
        boolean hasFanRotated = false;
        if (fanHasRotatedMap.containsKey(cpuFan)) {
            if (boardFan.containsKey(cpuFan)) {
                cpuFanSpeed = boardFan.get(cpuFan);
            }
            hasFanRotated = fanHasRotatedMap.get(cpuFan);
            log.debug("CPUFan build from boardFan(CPU) attr -cpuFanSpeed:{},hasFanRotated:{}", cpuFanSpeed, hasFanRotated);
        } else if (fanHasRotatedMap.containsKey(noCpuFan)) {
            if (boardFan.containsKey(noCpuFan)) {
                cpuFanSpeed = boardFan.get(noCpuFan);
            }
            hasFanRotated = fanHasRotatedMap.get(noCpuFan);
            log.debug("CPUFan build from boardFan1 attr -cpuFanSpeed:{},hasFanRotated:{}", cpuFanSpeed, hasFanRotated);
        } else {
            // 获取bios attr 为空时，fanHasRotatedMap 刚加载完，此时为空
            log.warn("buildCPUFan attr no value,fanHasRotatedMap keys: {}", fanHasRotatedMap.keySet());
        }

        return genCpuFan(cpuFanSpeed, hasFanRotated);
    }

    /**
     * attrData 风扇转速
     * attrDetail 风扇转过
     *
     * @param cpuFanSpeed
     * @param hasFanRotated
     * @return
     */
    private static FacilityAttrContent genCpuFan(Integer cpuFanSpeed, boolean hasFanRotated) {
        // attrData carries the speed as a string, and a single detail holds a map with the
        // hasFanRotated flag; the map is filled by an anonymous HashMap initializer block.
        return FacilityAttrContent.builder()
                .attrData(String.valueOf(cpuFanSpeed))
                .attrDetails(Collections.singletonList(
                        FacilityAttrDetail.builder()
                                .value(new HashMap() {
                                    {
                                        put("hasFanRotated", hasFanRotated);
                                    }
                                })
                                .build()))
                .build();
    }

    /**
     * 获取风扇状态（开机后曾经转动过的风扇，如果转速变为0判定为风扇停转。）
     *
     * @param boardFan
     * @param fanHasRotatedMap
     * @return
     */
    public static FacilityAttrContent checkFanStop(Map<String, Integer> boardFan, Map<String, Boolean> fanHasRotatedMap) {
        // Every fan in boardFan must already have an entry in fanHasRotatedMap, or unboxing the
        // null lookup throws; dealFan ensures this by running checkNewFans first.
        AtomicBoolean fanStopFlag = new AtomicBoolean(false);
        Set<String> fanStopNames = new HashSet<>();
        boardFan.entrySet().stream()
                .forEach(entry -> {
                    String fanName = entry.getKey();
                    Integer fanSpeed = entry.getValue();
                    if (fanHasRotatedMap.get(fanName) == true && fanSpeed == 0) {
                        log.debug("after boot FanStopped: {}", entry.getKey());
                        fanStopFlag.set(true);
                        fanStopNames.add(entry.getKey());
                    }
                });

        // Fans known to the rotated map but absent from this reading also count as stopped,
        // whatever their flag.
        List<String> noExistsFanNames = fanHasRotatedMap.keySet().stream()
                .filter(fanName -> !boardFan.containsKey(fanName))
                .collect(Collectors.toList());
        if (noExistsFanNames.size() > 0) {
            log.debug("stop capture fans: {}", noExistsFanNames);
            fanStopFlag.set(true);
            fanStopNames.addAll(noExistsFanNames);
        }
        // For example, readings {A:0, B:900} with the map {A:true, B:true, C:false} report A,
        // which rotated and now reads 0, and C, which is missing. The flag is true and the names
        // are {A, C}. The flag becomes attrData, and the names go in one detail with the recordId
        // "fanStopNames".
        return FacilityAttrContent.builder().attrData(fanStopFlag.get())
                .attrDetails(Collections.singletonList(
                        FacilityAttrDetail.builder().recordId("fanStopNames").value(fanStopNames).build()
                ))
                .build();
    }
}
