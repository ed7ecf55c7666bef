package com.dortavel.ipcbutlercommon.common.enums;

/**
 * Severity of a reported incident. Configs and event JSON carry the constant name ("HIGH");
 * the level number (1 low to 3 high) is what the local incident record stores.
 */
public enum IncidentLevelEnum {

    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private final Integer level;

    IncidentLevelEnum(Integer level) {
        this.level = level;
    }

    public Integer getLevel() {
        return level;
    }

    /**
     * Looks a level up by its constant name (any case) or by its level number.
     *
     * @return the level, or null when the text names none
     */
    public static IncidentLevelEnum getIncidentLevel(String nameOrLevel) {
        if (nameOrLevel == null) {
            return null;
        }
        String text = nameOrLevel.trim();
        for (IncidentLevelEnum value : values()) {
            if (value.name().equalsIgnoreCase(text) || value.level.toString().equals(text)) {
                return value;
            }
        }
        return null;
    }
}
