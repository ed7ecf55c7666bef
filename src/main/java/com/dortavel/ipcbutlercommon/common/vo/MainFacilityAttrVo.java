package com.dortavel.ipcbutlercommon.common.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Overview of the device: CPU, memory and disks.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MainFacilityAttrVo {

    /** percent */
    private Double cpuLoad;

    private Double cpuFrequency;

    /** degrees Celsius */
    private Integer cpuTemp;

    /** percent */
    private Double memoryOccupyRate;

    private String memoryAvailable;

    private String memoryCap;

    private List<SubDiskVo> subDisks;

    /**
     * One physical disk.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SubDiskVo {

        private String subDiskName;

        /** percent */
        private Double subDiskUsage;

        private String subDiskUsed;

        private String subDiskCap;

        /** degrees Celsius */
        private Integer subDiskTemp;

        /** a DiskHealthStatus name */
        private String subDiskStatus;

        private List<LogicalDiskVo> logicalDisks;
    }

    /**
     * One partition of a disk.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LogicalDiskVo {

        private String logicalDiskName;

        /** percent */
        private Double logicalDiskUsage;

        private String logicalDiskUsed;

        private String logicalDiskCap;
    }
}
