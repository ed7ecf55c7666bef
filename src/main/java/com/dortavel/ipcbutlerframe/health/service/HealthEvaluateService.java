/*
 * Runs one health evaluation pass. It looks up every bean implementing HealthCollectService,
 * merges their details into one list, scores the load, temperature and SMART categories from it,
 * and combines those into a weighted total. The four evaluations go to HealthProcessor.dealData
 * together with the raw details, in the order load, temperature, SMART, total. Each call builds
 * fresh lists, so no state is kept between passes.
 */
package com.dortavel.ipcbutlerframe.health.service;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthEvaluate;
import com.dortavel.ipcbutlercommon.common.enums.health.HealthTypeEnum;
import com.dortavel.ipcbutlerframe.health.processors.HealthProcessor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class HealthEvaluateService {

    private static final Logger log = LoggerFactory.getLogger(HealthEvaluateService.class);

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private HealthProcessor processor;

    /**
     * 计算健康值
     */
    public void calculateHealth() {

        List<HealthDetail> healthDetails = new ArrayList<>();
        List<HealthEvaluate> healths = new ArrayList<>();

        //遍历收集器
        String[] collectionBeans = applicationContext.getBeanNamesForType(HealthCollectService.class);
        log.info("collectionBeans:{}", String.join(",", collectionBeans));
        // Details from all collectors go into one list. calcItemScores filters them by type, so a
        // collector may return any mix of types. A collector that fails adds nothing; the others
        // are still scored.
        for (String implBean : collectionBeans) {
            HealthCollectService collectionInstance = (HealthCollectService) applicationContext.getBean(implBean);
            try {
                healthDetails.addAll(collectionInstance.getUnhealthyValue());
            } catch (Exception e) {
                log.error("collect health details error, collector: {}", implBean, e);
            }
        }

        //计算评分
        //计算负载评分
        HealthEvaluate loadHealthItem = calcItemScores(HealthTypeEnum.LOAD, healthDetails);
        //计算温度评分
        HealthEvaluate tempHealthItem = calcItemScores(HealthTypeEnum.TEMPERATURE, healthDetails);
        //计算硬盘评分
        HealthEvaluate smartHealthItem = calcItemScores(HealthTypeEnum.SMART, healthDetails);

        healths.add(loadHealthItem);
        healths.add(tempHealthItem);
        healths.add(smartHealthItem);

        //计算总评分=硬盘评分*70%+温度评分*20%+负载*10%
        HealthEvaluate healthEvaluate = new HealthEvaluate();
        healthEvaluate.setItem(HealthTypeEnum.TOTAL.getType());
        // The weights sum to 1, so the total stays within 0 to 100. For example, SMART 100,
        // temperature 74 and load 100 give 70 + 14.8 + 10 = 94.8, which is stored as score 95 with
        // level "0". The level is taken from the unrounded value.
        double totalHealth = 0.7 * smartHealthItem.getScore() + 0.2 * tempHealthItem.getScore() + 0.1 * loadHealthItem.getScore();
        healthEvaluate.setScore(BigDecimal.valueOf(totalHealth).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        healthEvaluate.setLevel(getLevel(totalHealth));
        healths.add(healthEvaluate);

        processor.dealData(healths, healthDetails);

    }

    /**
     * 通过评分项类型计算评分：100 * e^(-异常分数总和 / 100)
     */
    private static HealthEvaluate calcItemScores(HealthTypeEnum typeEnum, List<HealthDetail> healthDetails) {
        // Only the exception points of details whose type equals this category are counted. A
        // category with no matching details sums to 0 and scores 100.
        int sum = healthDetails.stream()
                .filter(detail -> typeEnum.getType().equals(detail.getType()))
                .mapToInt(HealthDetail::getExceptionScores)
                .sum();

        HealthEvaluate healthEvaluate = new HealthEvaluate();
        healthEvaluate.setItem(typeEnum.getType());
        // The score decays with the accumulated points and never reaches 0. A sum of 30 gives 100
        // * e^-0.3 ≈ 74.08, stored as 74; a sum of 120 gives about 30.1, stored as 30.
        double result = 100 * Math.exp(-0.01 * sum);
        healthEvaluate.setScore(BigDecimal.valueOf(result).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        healthEvaluate.setLevel(getLevel(result));
        return healthEvaluate;
    }

    /**
     * Lower codes are healthier. Since callers pass the unrounded value, 79.6 yields "1" even
     * though its rounded score is 80.
     */
    private static String getLevel(double result) {
        if (result < 60) {
            return "2";
        } else if (result >= 60 && result < 80) {
            return "1";
        } else {
            return "0";
        }
    }


}
