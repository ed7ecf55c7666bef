package com.dortavel.ipcbutlercommon.common.entity.attr.disk;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Usage of a partition.
 *
 * @name: DiskPartitionDetails
 * @package: com.dortavel.ipcbutlercommon.common.entity.attr.disk
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiskPartitionDetails {

    /**
     * Drive letter or mount point of the partition.
     */
    private String driveLetter;

    /**
     * Used space, GB.
     */
    private Double partitionUsage;

    /**
     * Used space, percent of the capacity.
     */
    private Double partitionUsagePercentage;
}
