/*
 * Declares disk attribute queries, each returning a FacilityAttrContent. They cover identity
 * (model, serial, capacity, type, protocol), partition layout and usage, total read and write
 * bytes, SMART status and temperature.
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface IDiskManager {

    FacilityAttrContent getDiskModel();

    FacilityAttrContent getDiskSN();

    FacilityAttrContent getDiskCap();

    FacilityAttrContent getDiskType();

    FacilityAttrContent getDiskProtocol();

    FacilityAttrContent getDiskPartitions();

    FacilityAttrContent getDiskTotalUsage();

    FacilityAttrContent getDiskTotalUsagePercentage();

    FacilityAttrContent getDiskMostUsedPartition();

    FacilityAttrContent getDiskPartitionDetails();

    FacilityAttrContent getDiskTotalReadBytes();

    FacilityAttrContent getDiskTotalWriteBytes();

    FacilityAttrContent getDiskSmartStatus();

    FacilityAttrContent getDiskTemp();
}
