package com.dortavel.ipcbutlercommon.common.enums.health;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;

/**
 * Load and temperature health items. Each is judged from the last day of stored samples of its
 * attribute: the share of samples above the threshold. PARTITION_USED is judged from the latest
 * partition usage (percent) instead.
 */
public enum CommonHealthItemEnum {

    CPU_LOAD(HealthTypeEnum.LOAD, 80D, FacilityAttributes.CPU_LOAD),
    MEMORY_LOAD(HealthTypeEnum.LOAD, 80D, FacilityAttributes.MEMORY_OCCUPY_RATE),
    PARTITION_USED(HealthTypeEnum.LOAD, 80D, FacilityAttributes.DISK_MOST_USED_PARTITION),
    CPU_TEMP(HealthTypeEnum.TEMPERATURE, 85D, FacilityAttributes.CPU_TEMP),
    BOARD_TEMP(HealthTypeEnum.TEMPERATURE, 70D, FacilityAttributes.BOARD_TEMP),
    GPU_TEMP(HealthTypeEnum.TEMPERATURE, 85D, FacilityAttributes.GPU_TEMPERATURE);

    private final HealthTypeEnum type;

    private final Double threshold;

    private final FacilityAttributes attribute;

    CommonHealthItemEnum(HealthTypeEnum type, Double threshold, FacilityAttributes attribute) {
        this.type = type;
        this.threshold = threshold;
        this.attribute = attribute;
    }

    /**
     * @return the health type this item counts toward
     */
    public String getModule() {
        return type.getType();
    }

    public String getItemCode() {
        return name();
    }

    public Double getThreshold() {
        return threshold;
    }

    /**
     * @return the item name of the attribute whose history is judged
     */
    public String getAttrIdentifier() {
        return attribute.getItemName();
    }
}
