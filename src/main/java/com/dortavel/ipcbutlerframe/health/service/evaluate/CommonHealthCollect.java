/*
 * Produces health details for each CommonHealthItemEnum value from monitored attribute history.
 * Items other than PARTITION_USED are scored by the share of the past day's samples above the
 * item's threshold, and calcValue maps that share to points. PARTITION_USED is instead scored from
 * the latest most-used-partition record, using its largest usage percentage, through
 * calcDiskValue. Both paths start from genDefaultValue, so an item with no data or an error still
 * yields a zero-point detail.
 */
package com.dortavel.ipcbutlerframe.health.service.evaluate;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.enums.health.CommonHealthItemEnum;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.health.service.HealthCollectService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 通用健康项采集
 **/
@Service
public class CommonHealthCollect implements HealthCollectService {

    private static final Logger log = LoggerFactory.getLogger(CommonHealthCollect.class);

    @Resource
    protected IFacilityAttrMonitorService facilityAttrMonitorService;

    @Override
    public List<HealthDetail> getUnhealthyValue() {
        // PARTITION_USED is skipped here because it is scored from one latest record, not a day of
        // samples. It is appended below, so the list holds one detail per enum value.
        List<HealthDetail> commonHealthItems = Arrays.asList(CommonHealthItemEnum.values()).parallelStream().filter(item -> !item.equals(CommonHealthItemEnum.PARTITION_USED))
                .map(healthItemEnum -> getUnhealthyValue(healthItemEnum)).collect(Collectors.toList());

        commonHealthItems.add(getPartitionHighUsedUnhealthyValue());
        return commonHealthItems;
    }


    /**
     * Takes the fraction of samples over threshold, from 0 to 1. For example, 0.45 falls in the
     * 0.2 to 0.6 band and gives level 2, 10 points and score "45.0". Bands include their lower
     * bound, so exactly 0.8 already gives 60 points. Below 0.2 only the level changes, and exactly
     * 0 leaves level 0.
     */
    public static void calcValue(HealthDetail healthDetail, Double unHealthPercent) {
        // 0.8&& 异常得分60 等级4 重度异常
        // 0.6-0.8迁移 异常得分30 等级3 中度异常
        // 0.2-0.6迁移 异常得分10 等级2 轻度异常
        // 0-0.2，健康 异常得分0 等级1 健康
        Integer abnormalScore = 0;
        Integer abnormalLevel = 0;
        if (unHealthPercent >= 0.8) {
            abnormalScore = 60;
            abnormalLevel = 4;
        } else if (unHealthPercent >= 0.6 && unHealthPercent < 0.8) {
            abnormalScore = 30;
            abnormalLevel = 3;
        } else if (unHealthPercent >= 0.2 && unHealthPercent < 0.6) {
            abnormalScore = 10;
            abnormalLevel = 2;
        } else if (unHealthPercent > 0 && unHealthPercent < 0.2) {
            abnormalLevel = 1;
        }
        //保留1位小数
        healthDetail.setScore(BigDecimal.valueOf(unHealthPercent * 100).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
        healthDetail.setLevel(abnormalLevel);
        healthDetail.setExceptionScores(abnormalScore);
        log.info("caculate value:{},result:{}", unHealthPercent, healthDetail);
    }

    /**
     * Baseline for a healthy item: level 0, no exception points and score "0.0". Callers fill in
     * type, item and threshold, and they keep this result when there is no data or an error
     * occurs.
     */
    public static HealthDetail genDefaultValue() {
        HealthDetail healthDetail = new HealthDetail();
        healthDetail.setScore(BigDecimal.valueOf(0.0).toString());
        healthDetail.setLevel(0);
        healthDetail.setExceptionScores(0);
        return healthDetail;
    }

    public HealthDetail getUnhealthyValue(CommonHealthItemEnum healthItem) {
        HealthDetail healthDetail = genDefaultValue();
        healthDetail.setType(healthItem.getModule());
        healthDetail.setItem(healthItem.getItemCode());
        healthDetail.setThreshold(BigDecimal.valueOf(healthItem.getThreshold().doubleValue()));

        try {
            List<HistoryFacilityAttrVo> facilityAttrs = getHistoryData(healthItem);
            //不健康的数据
            long notHealthTimes = facilityAttrs.stream().filter(attrs -> {
                //有值且超过阈值的数据不合格
                if (StrUtil.isNotBlank(attrs.getOriginalValue()) && Double.valueOf(attrs.getOriginalValue()) > healthItem.getThreshold()) {
                    return true;
                }
                return false;
            }).count();
            // When no sample is over threshold, including an empty history, the default is
            // returned and the division is never reached.
            if (notHealthTimes > 0) {
                Double noHealthPercent = notHealthTimes * 1.0 / Long.valueOf(facilityAttrs.size());
                log.info("collection item{}  notHealthTimes:{},totalsize:{},noHealthPercent:{}", healthItem, notHealthTimes, facilityAttrs.size(), noHealthPercent);
                calcValue(healthDetail, noHealthPercent);
            }
            return healthDetail;
        } catch (Exception e) {
            log.error("CpuLoadHealth error.", e);
            return healthDetail;
        }
    }


    /**
     * The window runs from one day before now up to now, passed as epoch milliseconds.
     */
    public List<HistoryFacilityAttrVo> getHistoryData(CommonHealthItemEnum healthItem) {
        // 获取当前时间
        DateTime today = DateUtil.date();
        // 获取昨天日期
        DateTime yesterday = DateUtil.yesterday();
        return facilityAttrMonitorService.getHistoryFacilityAttrs(healthItem.getAttrIdentifier(), yesterday.getTime(), today.getTime());
    }

    public HistoryFacilityAttrVo getPartitionHistoryData(String identifier) {
        return facilityAttrMonitorService.getLastOneHistoryFacilityAttrs(identifier);
    }


    public HealthDetail getPartitionHighUsedUnhealthyValue() {
        HealthDetail healthDetail = genDefaultValue();
        healthDetail.setType(CommonHealthItemEnum.PARTITION_USED.getModule());
        healthDetail.setItem(CommonHealthItemEnum.PARTITION_USED.getItemCode());
        healthDetail.setThreshold(BigDecimal.valueOf(CommonHealthItemEnum.PARTITION_USED.getThreshold().doubleValue()));
        try {
            // The value detail is read as a JSON array of objects, each with a "value" object
            // holding partitionUsagePercentage. Entries without that field are dropped, and if
            // none remain the maximum is 0, which keeps level 0. A missing record keeps the
            // default, and a parse failure is caught and returns it as well.
            HistoryFacilityAttrVo history = facilityAttrMonitorService.getLastOneHistoryFacilityAttrs(FacilityAttributes.DISK_MOST_USED_PARTITION.getItemName());
            if (history != null) {
                String value = history.getValueDetail();
                List<Object> jsonObjects = JSONUtil.parseArray(value);
                Double maxPartition = jsonObjects.stream().map(obj -> {
                    JSONObject jsonObject = (JSONObject) obj;
                    JSONObject attr = jsonObject.getJSONObject("value");
                    return attr.getDouble("partitionUsagePercentage");
                }).filter(Objects::nonNull).max(Double::compare).orElse(0D);
                calcDiskValue(healthDetail, maxPartition);
            }
            return healthDetail;
        } catch (Exception e) {
            log.error("MemLoadHealth error.", e);
            return healthDetail;
        }
    }


    /**
     * Unlike calcValue, this takes a percentage on a 0 to 100 scale. For example, 96.5 gives 30
     * points at level 3, 85 gives level 1 with no points, and anything under 80 keeps level 0. The
     * value is stored as given, without rounding.
     */
    public static void calcDiskValue(HealthDetail healthDetail, Double unHealthPercent) {
        // 98%-100%    60分   负载百分比过大     重度异常
        // 95%-98%     30分   负载百分比温度偏大   中度异常
        // 90%-95%     10分   负载百分比温度偏大   轻度异常
        // 80%-90%     0分    负载百分比正常偏大   健康
        Integer abnormalScore = 0;
        Integer abnormalLevel = 0;
        if (unHealthPercent >= 98) {
            abnormalScore = 60;
            abnormalLevel = 4;
        } else if (unHealthPercent >= 95 && unHealthPercent < 98) {
            abnormalScore = 30;
            abnormalLevel = 3;
        } else if (unHealthPercent >= 90 && unHealthPercent < 95) {
            abnormalScore = 10;
            abnormalLevel = 2;
        } else if (unHealthPercent >= 80 && unHealthPercent < 90) {
            abnormalLevel = 1;
        }
        healthDetail.setScore(BigDecimal.valueOf(unHealthPercent).toString());
        healthDetail.setLevel(abnormalLevel);
        healthDetail.setExceptionScores(abnormalScore);
    }
}
