/*
 * Contract for a sink that takes a batch of health evaluations and their details; HealthProcessor
 * calls each Spring bean implementing it.
 */
package com.dortavel.ipcbutlerframe.health;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;

import java.util.List;

public interface HealthDataDeal {
    /**
     * 健康度数据处理
     * @param healths
     * @param healthDetails
     */
    void dealData(List<HealthEvaluate> healths, List<HealthDetail> healthDetails);
}
