/*
 * Keeps the latest attribute values in memory and also stores each reported attribute as a record.
 * A static map is shared by all instances and is seeded at class load with a fixed set of
 * attribute names, each mapped to null. dealData merges each batch into that map, stamps each
 * key's collection time in a per-instance map, writes one FacilityAttr per entry through the
 * monitor service, and then hands the whole cache to the attribute context. Both getters return
 * the live maps.
 */
package com.dortavel.ipcbutlerframe.attributes.processors;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.FacilityAttr;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.attributes.AttrDataDeal;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 处理设备在采集过程中产生的数据，使用缓存保存设备属性数据
 * </p>
 *
 */
@Component
public class AttrCacheAndSave implements AttrDataDeal {

    private static final Logger log = LoggerFactory.getLogger(AttrCacheAndSave.class);

    /**
     * Static and insertion-ordered, so seeded keys keep their declared order and keys not seeded
     * are appended after them. synchronizedMap makes single calls atomic, but anyone iterating the
     * map must lock on the map itself.
     */
    private static Map<String, FacilityAttrContent> cacheAttributesData = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Per-instance map from attribute key to the collectionTime of the last batch that contained
     * it. Unlike the value cache it starts empty, so keys that were never reported are absent.
     */
    private Map<String, Long> cacheAttrTimeRecord = Collections.synchronizedMap(new LinkedHashMap<>());

    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;

    static {
        // Runs once when the class loads, before Spring injects any field, so the seeded keys
        // exist before the first dealData call.
        initCacheAttributesData();
    }

    /**
     * 初始化全部的属性项，初始值为null
     */
    private static void initCacheAttributesData() {
        List<FacilityAttributes> facilityAttributes = Arrays.asList(FacilityAttributes.OPERATING_SYSTEM_INFO,
                FacilityAttributes.OPERATING_SYSTEM_VERSION, FacilityAttributes.CPU_NAME, FacilityAttributes.CPU_BASE_SPEED,
                FacilityAttributes.CPU_DRIVER, FacilityAttributes.CPU_FREQUENCY, FacilityAttributes.CPU_TEMP,
                FacilityAttributes.CPU_LOAD, FacilityAttributes.BOARD_TYPE, FacilityAttributes.BOARD_VERSION,
                FacilityAttributes.BOARD_DRIVER_INFO, FacilityAttributes.BOARD_FAN, FacilityAttributes.BOARD_TEMP,
                FacilityAttributes.MEMORY_CAP, FacilityAttributes.MEMORY_OCCUPY_RATE, FacilityAttributes.MEMORY_AVAILABLE,
                FacilityAttributes.GPU_NAME, FacilityAttributes.GPU_DRIVER_VERSION, FacilityAttributes.GPU_DRIVER_PROVIDER,
                FacilityAttributes.GPU_DRIVER_DESC, FacilityAttributes.GPU_RAM_TOTAL, FacilityAttributes.GPU_RAM_DEDICATED,
                FacilityAttributes.GPU_RAM_SHARE, FacilityAttributes.GPU_RUNNING_NAME, FacilityAttributes.GPU_TEMPERATURE,
                FacilityAttributes.GPU_FREQUENCY, FacilityAttributes.GPU_RAM_TOTAL_USED, FacilityAttributes.GPU_RAM_TOTAL_USED_RATE,
                FacilityAttributes.GPU_RAM_DEDICATED_USED, FacilityAttributes.GPU_RAM_DEDICATED_USED_RATE,
                FacilityAttributes.GPU_RAM_SHARE_USED, FacilityAttributes.GPU_RAM_SHARE_USED_RATE, FacilityAttributes.GPU_RAM_LOAD,
                FacilityAttributes.NETWORK_MODEL_NAME, FacilityAttributes.NETWORK_CLASSIFICATION, FacilityAttributes.NETWORK_MAC,
                FacilityAttributes.NETWORK_DRIVER, FacilityAttributes.NETWORK_SPEED, FacilityAttributes.NETWORK_DHCP_ENABLED,
                FacilityAttributes.NETWORK_IPV4_ADDRESS, FacilityAttributes.NETWORK_SUBNET_MASK, FacilityAttributes.NETWORK_GATEWAY,
                FacilityAttributes.NETWORK_REAL_TIME_RATE_SEND, FacilityAttributes.NETWORK_REAL_TIME_RATE_RECV,
                FacilityAttributes.NETWORK_LINK_STATUS, FacilityAttributes.NETWORK_WIFI_SIGNAL, FacilityAttributes.CAMERA_DRIVERS,
                FacilityAttributes.DISK_MODEL, FacilityAttributes.DISK_SN, FacilityAttributes.DISK_CAP, FacilityAttributes.DISK_TYPE,
                FacilityAttributes.DISK_PROTOCOL, FacilityAttributes.DISK_PARTITIONS, FacilityAttributes.DISK_TOTAL_USAGE,
                FacilityAttributes.DISK_TOTAL_USAGE_PERCENTAGE, FacilityAttributes.DISK_MOST_USED_PARTITION,
                FacilityAttributes.DISK_PARTITION_DETAILS, FacilityAttributes.DISK_TOTAL_READ_BYTES,
                FacilityAttributes.DISK_TOTAL_WRITE_BYTES, FacilityAttributes.DISK_SMART_STATUS, FacilityAttributes.DISK_TEMP);
        facilityAttributes.forEach(attr -> {
            // A null value marks an attribute that has not been collected yet; a later putAll with
            // the same key overwrites the null.
            cacheAttributesData.put(attr.getItemName(), null);
        });
    }

    /**
     * 处理从数采程序获取到的数据，更新缓存并保存至数据库
     *
     * @param category       属性类型
     * @param attributesData 属性数据
     * @param collectionTime 采集到数据的时间
     */
    @Override
    public void dealData(String category, Map<String, FacilityAttrContent> attributesData, long collectionTime) {
        log.debug("deal attr via cache and DB ");
        // 更新缓冲的属性数据
        cacheAttributesData.putAll(attributesData);
        // 更新数据到数据库
        attributesData.forEach((key, value) -> {
            // Every key in one batch gets the same timestamp, because collectionTime is given per
            // call, not per attribute.
            cacheAttrTimeRecord.put(key, collectionTime);
            // A null content becomes empty strings in both columns, while a non-null content whose
            // data is null is stored through String.valueOf as the text "null". The display name
            // is looked up using the key as an identifier.
            FacilityAttr facilityAttr = FacilityAttr.builder()
                    .attrName(FacilityAttributes.getCollectItemByIdentifier(key).getItemDesc())
                    .attrIdentifier(key)
                    .upsertTime(collectionTime)
                    .attrData(Objects.isNull(value) ? "" : String.valueOf(value.getAttrData()))
                    .attrDetails(Objects.isNull(value) ? "" : JSONUtil.toJsonStr(value.getAttrDetails()))
                    .build();
            // One insert call is made per entry inside the loop. An empty batch writes nothing,
            // but the whole cache, not just this batch, is still passed to the attribute context
            // afterwards.
            facilityAttrMonitorService.addFacilityAttr(facilityAttr);
        });

        // 将缓存数据同步至属性上下文
        AttributeApplicationContext.getInstance().setCacheNewData(cacheAttributesData);
    }

    /**
     * Returns the shared static map itself, so changes made through it alter the cache that every
     * instance reads.
     */
    public static Map<String, FacilityAttrContent> getCacheAttributesData() {
        return cacheAttributesData;
    }

    public Map<String, Long> getCacheAttrTimeRecord() {
        return cacheAttrTimeRecord;
    }
}
