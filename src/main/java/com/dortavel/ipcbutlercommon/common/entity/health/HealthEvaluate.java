package com.dortavel.ipcbutlercommon.common.entity.health;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Health score of one health type, or the total (table health_evaluate).
 *
 * @name: HealthEvaluate
 * @package: com.dortavel.ipcbutlercommon.common.entity.health
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HealthEvaluate {

    private Integer id;

    /**
     * Health type (HealthTypeEnum type).
     */
    private String item;

    /**
     * Score, 0 to 100.
     */
    private Integer score;

    /**
     * Level: "0" healthy, "1" below 80, "2" below 60.
     */
    private String level;

    private LocalDateTime updateTime;
}
