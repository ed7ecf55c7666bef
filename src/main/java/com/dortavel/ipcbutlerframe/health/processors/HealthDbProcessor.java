/*
 * Persists a health batch as upserts. Each evaluation is matched by item, and each detail by type,
 * item and group name. When a match is found, the existing row's id is copied onto the incoming
 * object before an update; otherwise the object is inserted. Both lists share one timestamp, and
 * any failure is logged and rethrown wrapped in a RuntimeException.
 */
package com.dortavel.ipcbutlerframe.health.processors;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;
import com.dortavel.ipcbutlerframe.api.service.health.HealthDetailService;
import com.dortavel.ipcbutlerframe.api.service.health.HealthService;
import com.dortavel.ipcbutlerframe.health.HealthDataDeal;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HealthDbProcessor implements HealthDataDeal{

    @Resource
    protected HealthService healthService;
    @Resource
    protected HealthDetailService healthDetailService;

    @Override
    public void dealData(List<HealthEvaluate> healths, List<HealthDetail> healthDetails) {
        // 处理数据到DB
        log.info("deal health via DB - healths：{},healthDetails：{}",healths, healthDetails);
        try {
            // One timestamp for the whole call, so every evaluation and detail saved here carries
            // the same update time.
            LocalDateTime now = LocalDateTime.now();
            // 收集到healths 数据进行保存
            healths.stream().forEach(health -> {
                log.debug("health dealing collect data:{}",health);
                health.setUpdateTime(now);
                // 按item查询已有的health数据
                List<HealthEvaluate> healthEvaluates = healthService.selectByItem(health.getItem());
                // Only the first matching row's id is reused, so when several rows share an item,
                // just that row is updated.
                if (healthEvaluates.size() > 0) {
                    health.setId(healthEvaluates.get(0).getId());
                    healthService.updateByPrimaryKey(health);
                } else {
                    healthService.insert(health);
                }
            });

            // 收集到healthDetails 数据进行保存
            healthDetails.stream().forEach(detail -> {
                detail.setUpdateTime(now);
                // 查询healthDetail 数据
                List<HealthDetail> existHealthDetails = healthDetailService.selectByItem(detail.getType(), detail.getItem());
                if (existHealthDetails.size() > 0) { // 进行更新或者新增
                    Optional<HealthDetail> updateDetail = existHealthDetails.stream().filter(d -> {
                        return d.getType().equals(detail.getType()) && d.getItem().equals(detail.getItem()) && StrUtil.equalsIgnoreCase(d.getGroupName(), detail.getGroupName());
                    }).findFirst();
                    log.debug("healthDetails dealing check exist {}, collect data:{}",updateDetail,detail);
                    if (updateDetail.isPresent()) { // 更新detail
                        detail.setId(updateDetail.get().getId());
                        healthDetailService.updateByPrimaryKey(detail);
                    } else {
                        healthDetailService.insert(detail);
                    }
                } else {
                    healthDetailService.insert(detail);
                }
            });
        }catch (Exception e){
            log.error("保存健康度异常:{}",e.getMessage());
            // The rethrow reaches HealthProcessor's loop, so the HealthDataDeal beans after this
            // one are not called for this batch.
            throw new RuntimeException(e);
        }
    }
}
