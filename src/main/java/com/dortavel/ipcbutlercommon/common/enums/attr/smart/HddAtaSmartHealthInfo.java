package com.dortavel.ipcbutlercommon.common.enums.attr.smart;

import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;

import java.util.Collection;
import java.util.Collections;

/**
 * HDD-only ATA SMART checks. The free-fall checks find their row by the attribute names in the
 * identifier ("ata_smart_attributes.table[].name"); the level checks find it by attribute id:
 * 22 "Helium_Level" (helium-filled drives) and 200, the Seagate "Pressure_Limit". The incident
 * id is the constant's name. Templates (hutool "{}"): the free-fall checks take the raw value and
 * its increase, the level checks the normalized value.
 */
public enum HddAtaSmartHealthInfo {

    FREE_FALL_SENSOR_INCREASE(Collections.singletonList("Free_Fall_Sensor"), 254,
            "跌落传感器计数增加", "硬盘跌落传感器计数为{}，较上次增加{}", IncidentLevelEnum.LOW),
    FREE_FALL_SENSOR_INCREASE_RAPIDLY(Collections.singletonList("Free_Fall_Sensor"), 254,
            "跌落传感器计数快速增加", "硬盘跌落传感器计数为{}，较上次增加{}", IncidentLevelEnum.MEDIUM),
    CURRENT_HELIUM_LEVEL(Collections.singletonList("Helium_Level"), 22,
            "氦气水平下降", "硬盘氦气水平归一化值降为{}", IncidentLevelEnum.HIGH),
    CURRENT_LEVEL(Collections.singletonList("Pressure_Limit"), 200,
            "压力水平下降", "硬盘压力水平归一化值降为{}", IncidentLevelEnum.HIGH);

    private final Collection<String> identifier;

    private final int id;

    private final String incidentName;

    private final String outlierDescTemplate;

    private final IncidentLevelEnum level;

    HddAtaSmartHealthInfo(Collection<String> identifier, int id, String incidentName, String outlierDescTemplate,
                          IncidentLevelEnum level) {
        this.identifier = identifier;
        this.id = id;
        this.incidentName = incidentName;
        this.outlierDescTemplate = outlierDescTemplate;
        this.level = level;
    }

    public Collection<String> getIdentifier() {
        return identifier;
    }

    /**
     * Primitive, so that comparing it with a boxed table id compares values.
     */
    public int getId() {
        return id;
    }

    public String getIncidentId() {
        return name();
    }

    public String getIncidentName() {
        return incidentName;
    }

    public String getOutlierDescTemplate() {
        return outlierDescTemplate;
    }

    public IncidentLevelEnum getLevel() {
        return level;
    }
}
