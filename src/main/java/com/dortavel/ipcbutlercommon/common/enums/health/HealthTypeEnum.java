package com.dortavel.ipcbutlercommon.common.enums.health;

/**
 * Groups of the health evaluation. The type is the "type" of a health detail and the "item" of a
 * health score; TOTAL is the weighted score of the other three.
 */
public enum HealthTypeEnum {

    LOAD("LOAD"),
    TEMPERATURE("TEMPERATURE"),
    SMART("SMART"),
    TOTAL("TOTAL");

    private final String type;

    HealthTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the group whose type equals the text (any case), or null
     */
    public static HealthTypeEnum getByType(String type) {
        for (HealthTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
