/*
 * Each constant ties one checked ATA SMART attribute to the attribute names that can label its
 * row, the incident name shown for it, a hutool message template and an incident level. All state
 * is fixed at construction and read through getters, and the name lists come from names(), so they
 * cannot be changed through getIdentifier(). Renaming a constant changes its incident id.
 */
package com.dortavel.ipcbutlercommon.common.enums.attr.smart;

import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Checked ATA SMART attributes. The identifier holds the attribute names smartctl prints in
 * "ata_smart_attributes.table[].name" for the attribute (its default name and the vendor names of
 * its drive database). The incident id is the constant's name. Template arguments (hutool "{}"):
 * UDMA_CRC_ERROR_COUNT value and increase; RATED_LIFETIME_USED and SSD_LIFE_LEFT attribute name
 * and normalized value; SSD_LIFE_USED_UP attribute name; the others the raw value.
 */
public enum SsdAtaSmartHealthInfo {

    /**
     * Its template has two placeholders filled in order: for a count of 12 that rose by 3, pass 12
     * and then 3.
     */
    UDMA_CRC_ERROR_COUNT(names("UDMA_CRC_Error_Count", "SATA_CRC_Error_Count", "CRC_Error_Count",
            "SATA_CRC_Error"),
            "接口CRC错误增加", "硬盘接口CRC错误计数为{}，较上次增加{}", IncidentLevelEnum.MEDIUM),
    REALLOCATED_SECTOR_CT(names("Reallocated_Sector_Ct", "Reallocate_NAND_Blk_Cnt"),
            "存在重映射扇区", "硬盘重映射扇区数为{}", IncidentLevelEnum.HIGH),
    CURRENT_PENDING_SECTOR(names("Current_Pending_Sector", "Pending_Sector_Count", "Current_Pending_ECC_Cnt"),
            "存在待映射扇区", "硬盘待映射扇区数为{}", IncidentLevelEnum.HIGH),
    OFFLINE_UNCORRECTABLE(names("Offline_Uncorrectable", "Uncorrectable_Sector_Ct"),
            "存在无法校正扇区", "硬盘脱机无法校正扇区数为{}", IncidentLevelEnum.HIGH),
    END_TO_END_ERROR(names("End-to-End_Error", "End-to-End_Error_Count", "End_to_End_Err_Detect"),
            "端到端校验错误", "硬盘端到端校验错误数为{}", IncidentLevelEnum.HIGH),
    RATED_LIFETIME_USED(names("Perc_Rated_Life_Used", "Percent_Life_Used", "Drive_Life_Used%",
            "DriveLife_Used%"),
            "SSD额定寿命即将耗尽", "{}的归一化值为{}，额定寿命即将耗尽", IncidentLevelEnum.MEDIUM),
    SSD_LIFE_LEFT(names("SSD_Life_Left", "SSD_Life_Left_Perc", "Percent_Lifetime_Remain",
            "Perc_Rated_Life_Remain", "Remaining_Lifetime_Perc", "Lifetime_Remaining%",
            "Drive_Life_Remaining%", "DriveLife_Remaining%", "Media_Wearout_Indicator", "Wear_Leveling_Count"),
            "SSD剩余寿命不足", "{}的归一化值为{}，剩余寿命不足", IncidentLevelEnum.MEDIUM),
    /**
     * Holds the ten SSD_LIFE_LEFT names followed by the four RATED_LIFETIME_USED names, so a row
     * named by either of those constants also matches this one, and the three lists must be edited
     * together. Its template takes only the attribute name.
     */
    SSD_LIFE_USED_UP(names("SSD_Life_Left", "SSD_Life_Left_Perc", "Percent_Lifetime_Remain",
            "Perc_Rated_Life_Remain", "Remaining_Lifetime_Perc", "Lifetime_Remaining%",
            "Drive_Life_Remaining%", "DriveLife_Remaining%", "Media_Wearout_Indicator", "Wear_Leveling_Count",
            "Perc_Rated_Life_Used", "Percent_Life_Used", "Drive_Life_Used%", "DriveLife_Used%"),
            "SSD寿命已耗尽", "{}的归一化值已降为0，寿命已耗尽", IncidentLevelEnum.HIGH),
    /**
     * The two names differ only in the case of "off", and both are kept.
     */
    POWER_OFF_RETRACT_COUNT(names("Power-Off_Retract_Count", "Power-off_Retract_Count"),
            "异常断电次数增加", "硬盘断电磁头收回计数增加，当前为{}", IncidentLevelEnum.LOW);

    private final Collection<String> identifier;

    private final String incidentName;

    private final String outlierDescTemplate;

    private final IncidentLevelEnum level;

    SsdAtaSmartHealthInfo(Collection<String> identifier, String incidentName, String outlierDescTemplate,
                          IncidentLevelEnum level) {
        this.identifier = identifier;
        this.incidentName = incidentName;
        this.outlierDescTemplate = outlierDescTemplate;
        this.level = level;
    }

    /**
     * Keeps the given order and any duplicates. The unmodifiable wrapper makes add, remove or set
     * on a returned identifier throw UnsupportedOperationException, so the one list every caller
     * shares stays as built.
     */
    private static List<String> names(String... names) {
        return Collections.unmodifiableList(Arrays.asList(names));
    }

    public Collection<String> getIdentifier() {
        return identifier;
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
