/*
 * Keeps the state shared by attribute collection in one eagerly created instance. The collected
 * data map keyed by code, the disk SMART map and the nvidia-smi flag are static, so every caller
 * shares them. The jtop map, fan rotation flags, last collection time and device identifier are
 * instance fields, reached through getInstance(). Collected data is merged into the existing map,
 * never replaced, and entries with no attribute data are dropped on the way in.
 */
package com.dortavel.ipcbutlerframe.common.context;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.utils.JtopUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 属性采集缓存
 */
public class AttributeApplicationContext {

    private static final Logger log = LoggerFactory.getLogger(AttributeApplicationContext.class);

    /**
     * Hutool LRU cache of at most 100 entries; once it is full, adding a new key evicts the least
     * recently used one.
     */
    public static final Cache<String, Object> networkInfoCache = CacheUtil.newLRUCache(100);
    private Map<String, Boolean> fanHasRotatedMap = new ConcurrentHashMap<>();

    // 属性采集缓存数据
    // <code(编码), data(编码数据)>
    private static Map<String, FacilityAttrContent> cacheNewData = Collections.synchronizedMap(new LinkedHashMap<>());
    private static Map<String, String> diskSmartInfos = new ConcurrentHashMap<>();
    private static boolean hasNvidiaSmi = false;
    private Long collectionTime;
    private Map<String, Object> jtopInfoCache = new ConcurrentHashMap<>();


    public Map<String, Boolean> getFanHasRotatedMap() {
        return fanHasRotatedMap;
    }

    public void setFanHasRotatedMap(Map<String, Boolean> fanHasRotatedMap) {
        this.fanHasRotatedMap = fanHasRotatedMap;
    }

    public Map<String, FacilityAttrContent> getCacheNewData() {
        return cacheNewData;
    }

    /**
     * Merges rather than replaces: a null value or null attribute data is skipped, so any older
     * entry under that key stays as it was, and keys missing from cacheData are never removed.
     */
    public void setCacheNewData(Map<String, FacilityAttrContent> cacheData) {
        cacheData.forEach((k, v) -> {
            if (Objects.isNull(v) || Objects.isNull(v.getAttrData())) {
            } else {
                cacheNewData.put(k, v);
            }
        });

    }

    public Map<String, Object> getJtopInfoCache() {
        return jtopInfoCache;
    }

    /**
     * Replaces the whole map with a fresh parse of the jtop output, so keys absent from the latest
     * output disappear instead of keeping old values.
     */
    public void setJtopInfoCache() {
        this.jtopInfoCache = JSONUtil.parseObj(JtopUtil.getJtopInfo());
    }

    public static Map<String, String> getDiskSmartInfos() {
        return diskSmartInfos;
    }

    /**
     * Swaps the static reference, so a map obtained earlier from getDiskSmartInfos stays the old
     * one.
     */
    public static void setDiskSmartInfos(Map<String, String> diskSmartInfos) {
        AttributeApplicationContext.diskSmartInfos = diskSmartInfos;
    }

    public static boolean isHasNvidiaSmi() {
        return hasNvidiaSmi;
    }

    public static void setHasNvidiaSmi(boolean hasNvidiaSmi) {
        AttributeApplicationContext.hasNvidiaSmi = hasNvidiaSmi;
    }

    private AttributeApplicationContext() {
    }

    /**
     * Created when the class loads, so getInstance always returns this same object and never null.
     */
    private static final AttributeApplicationContext INSTANCE = new AttributeApplicationContext();

    public static AttributeApplicationContext getInstance() {
        return INSTANCE;
    }

    private String deviceIdentifier;

    /**
     * 上一次采集时间
     */
    public Long getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(final Long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(final String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }
}
