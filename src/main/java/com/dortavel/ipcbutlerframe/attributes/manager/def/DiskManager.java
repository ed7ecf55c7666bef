/*
 * Base disk attribute manager whose every query delegates to the static builder of the same name
 * in AttrCommonBuildUtil. All collection logic lives there, and this class holds no state. None of
 * the fourteen readings is abstract, so subclasses inherit them all and may override single ones.
 * The class itself is still abstract and cannot be instantiated directly.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.attributes.utils.AttrCommonBuildUtil;

public abstract class DiskManager implements IDiskManager {
    @Override
    public FacilityAttrContent getDiskModel() {
        return AttrCommonBuildUtil.buildDiskModel();
    }

    @Override
    public FacilityAttrContent getDiskSN() {
        return AttrCommonBuildUtil.buildDiskSN();
    }

    @Override
    public FacilityAttrContent getDiskCap() {
        return AttrCommonBuildUtil.buildDiskCap();
    }

    @Override
    public FacilityAttrContent getDiskType() {
        return AttrCommonBuildUtil.buildDiskType();
    }

    @Override
    public FacilityAttrContent getDiskProtocol() {
        return AttrCommonBuildUtil.buildDiskProtocol();
    }

    @Override
    public FacilityAttrContent getDiskPartitions() {
        return AttrCommonBuildUtil.buildDiskPartitions();
    }

    @Override
    public FacilityAttrContent getDiskTotalUsage() {
        // Usage, usage percentage, most-used partition and partition details each come from a
        // separate builder call; nothing here combines them into one reading.
        return AttrCommonBuildUtil.buildDiskTotalUsage();
    }

    @Override
    public FacilityAttrContent getDiskTotalUsagePercentage() {
        return AttrCommonBuildUtil.buildDiskTotalUsagePercentage();
    }

    @Override
    public FacilityAttrContent getDiskMostUsedPartition() {
        return AttrCommonBuildUtil.buildDiskMostUsedPartition();
    }

    @Override
    public FacilityAttrContent getDiskPartitionDetails() {
        return AttrCommonBuildUtil.buildDiskPartitionDetails();
    }

    @Override
    public FacilityAttrContent getDiskTotalReadBytes() {
        // Read and write byte totals are fetched independently, each through its own builder.
        return AttrCommonBuildUtil.buildDiskTotalReadBytes();
    }

    @Override
    public FacilityAttrContent getDiskTotalWriteBytes() {
        return AttrCommonBuildUtil.buildDiskTotalWriteBytes();
    }

    @Override
    public FacilityAttrContent getDiskSmartStatus() {
        return AttrCommonBuildUtil.buildDiskSmartStatus();
    }

    @Override
    public FacilityAttrContent getDiskTemp() {
        return AttrCommonBuildUtil.buildDiskTemp();
    }
}
