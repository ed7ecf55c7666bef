package com.dortavel.ipcbutlercommon.common.enums.health;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * SMART health items, matched against the disk's SMART detail lines. The ATA items hold
 * substrings of the "name(id)" head of an ATA line (smartctl attribute names), checked in the
 * order BAD_SECTORS, PENDING_SECTOR, REALLOCATED_SECTOR, CURRENT_HELIUM_LEVEL, so no name of one
 * item is part of a name of another. The SSD items hold exact keys of the NVMe health log.
 */
public enum SmartHealthItemEnum {

    BAD_SECTORS(names("Offline_Uncorrectable", "Uncorrectable_Sector_Ct", "Runtime_Bad_Block")),
    PENDING_SECTOR(names("Current_Pending_Sector", "Pending_Sector_Count", "Current_Pending_ECC_Cnt")),
    REALLOCATED_SECTOR(names("Reallocated_Sector_Ct", "Reallocate_NAND_Blk_Cnt")),
    CURRENT_HELIUM_LEVEL(names("Helium_Level")),
    WRITE_LIFE_INSUFFICIENT(names("percentage_used")),
    AVAILABLE_SPARE(names("available_spare")),
    MEDIA_ERRORS(names("media_errors"));

    private final List<String> checkValue;

    SmartHealthItemEnum(List<String> checkValue) {
        this.checkValue = checkValue;
    }

    private static List<String> names(String... names) {
        return Collections.unmodifiableList(Arrays.asList(names));
    }

    public List<String> getCheckValue() {
        return checkValue;
    }

    /**
     * @return the SMART health type
     */
    public String getModule() {
        return HealthTypeEnum.SMART.getType();
    }

    public String getItemCode() {
        return name();
    }
}
