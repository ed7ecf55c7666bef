package com.dortavel.ipcbutlercommon.common.entity.attr.disk;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A partition of a disk and its capacity.
 *
 * @name: DiskPartitions
 * @package: com.dortavel.ipcbutlercommon.common.entity.attr.disk
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiskPartitions {

    /**
     * Partition name, e.g. "C".
     */
    private String partitionName;

    /**
     * Capacity, GB.
     */
    private Double partitionCap;
}
