package com.dortavel.ipcbutlercommon.common.entity.health;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One evaluated health item (table health_detail), e.g. CPU load or one disk's SMART item.
 *
 * @name: HealthDetail
 * @package: com.dortavel.ipcbutlercommon.common.entity.health
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HealthDetail {

    private Integer id;

    /**
     * Health type the item counts for (HealthTypeEnum type).
     */
    private String type;

    /**
     * Item code.
     */
    private String item;

    /**
     * Group of the item, e.g. the disk name.
     */
    private String groupName;

    /**
     * Measured value of the item, as text.
     */
    private String score;

    /**
     * Abnormal level, 0 normal to 4.
     */
    private Integer level;

    /**
     * Points the item takes off the health score.
     */
    private Integer exceptionScores;

    /**
     * Threshold of the item.
     */
    private BigDecimal threshold;

    private LocalDateTime updateTime;
}
