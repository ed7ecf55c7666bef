/*
 * Contract for health collectors; HealthEvaluateService gathers and scores the details from every
 * implementing bean.
 */
package com.dortavel.ipcbutlerframe.health.service;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;

import java.util.List;

public interface HealthCollectService {

    /**
     * 获取健康值
     */
    List<HealthDetail> getUnhealthyValue();

}
