/*
 * Fans a health batch out to each Spring bean implementing HealthDataDeal, looking the beans up by
 * name in the application context on each call.
 */
package com.dortavel.ipcbutlerframe.health.processors;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;
import com.dortavel.ipcbutlerframe.health.HealthDataDeal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class HealthProcessor {

    private static final Logger log = LoggerFactory.getLogger(HealthProcessor.class);
    @Autowired
    private ApplicationContext applicationContext;

    public void dealData(List<HealthEvaluate> healths, List<HealthDetail> healthDetails) {
        // 获取 HealthDataDeal 接口的所有实现类
        String[] healthDealBeans = applicationContext.getBeanNamesForType(HealthDataDeal.class);
        log.info("healthDealBeans:{}", String.join(",", healthDealBeans));
        // 调用每个实现类的 dealData 方法
        for (String healthDealBean : healthDealBeans) {
            HealthDataDeal healthDealInstance = (HealthDataDeal) applicationContext.getBean(healthDealBean);
            //实际处理数据
            healthDealInstance.dealData(healths, healthDetails);
        }
    }

}
