/*
 * Declares GPU attribute queries that return FacilityAttrContent. They cover device and driver
 * identity, dedicated, shared and total memory with usage, temperature, frequency, 3D utilisation,
 * PCIe data, clock throttle reasons, temperature details and ECC errors. GpuManager fills some of
 * these from nvidia-smi and leaves the rest abstract.
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface IGpuManager {
    FacilityAttrContent getGpuDeviceName();

    FacilityAttrContent getGpuDriverVersion();

    FacilityAttrContent getGpuDriverProviderName();

    FacilityAttrContent getGpuDriverDescription();

    FacilityAttrContent getGpuVideoRamMB();

    FacilityAttrContent getGpuDedicatedRamMB();

    FacilityAttrContent getGpuShareRamMB();

    FacilityAttrContent getGpuName();

    FacilityAttrContent getGpuTemperature();

    FacilityAttrContent getGpuFrequency();

    FacilityAttrContent getGpuDedicatedRamMBUsed();

    FacilityAttrContent getGpuDedicatedRamUsedRate();

    FacilityAttrContent getGpuShareRamMBUsed();

    FacilityAttrContent getGpuShareRamUsedRate();

    FacilityAttrContent getGpuTotalRamMB();

    FacilityAttrContent getGpuTotalRamUsedRate();

    FacilityAttrContent getGpuD3dJson();

    FacilityAttrContent getPcieInfo();

    FacilityAttrContent getClocksThrottleReasons();

    FacilityAttrContent getTemperatureDetails();

    FacilityAttrContent getEccErrors();
}
