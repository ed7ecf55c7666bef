package com.dortavel.ipcbutlerframe.attributes.manager.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlerframe.attributes.utils.NvidiaSmiUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * NVIDIA GPUs through nvidia-smi (NvidiaSmiUtil), with the same shape as the getters of GpuManager:
 * one detail per GPU ("GPU 0", ...), attrData the value joined, summed or the highest across GPUs.
 * An NVIDIA card has only dedicated memory: nvidia-smi reports no shared (system) memory, so
 * the shared figures are 0 and the totals equal the dedicated ones. No GPU gives "" or 0 and no
 * details.
 */
@Component
public class GpuManagerImpl extends GpuManager {

    @Override
    public FacilityAttrContent getGpuDriverDescription() {
        // Per GPU "<name>, driver <version>", e.g. "NVIDIA GeForce RTX 3060, driver 535.154.05".
        Map<String, Object> versions = NvidiaSmiUtil.getGpuDriverVersion().stream()
                .collect(Collectors.toMap(FacilityAttrDetail::getRecordId, FacilityAttrDetail::getValue));
        List<FacilityAttrDetail> descriptions = NvidiaSmiUtil.getGpuProductName().stream()
                .map(name -> FacilityAttrDetail.builder()
                        .recordId(name.getRecordId())
                        .value(versions.containsKey(name.getRecordId())
                                ? name.getValue() + ", driver " + versions.get(name.getRecordId())
                                : (String) name.getValue())
                        .build())
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(descriptions.stream().map(item -> (String) item.getValue()).collect(Collectors.joining(",")))
                .attrDetails(descriptions)
                .build();
    }

    @Override
    public FacilityAttrContent getGpuDedicatedRamMB() {
        return getGpuVideoRamMB();
    }

    @Override
    public FacilityAttrContent getGpuShareRamMB() {
        return noSharedMemory();
    }

    @Override
    public FacilityAttrContent getGpuName() {
        return getGpuDeviceName();
    }

    @Override
    public FacilityAttrContent getGpuShareRamMBUsed() {
        return noSharedMemory();
    }

    @Override
    public FacilityAttrContent getGpuShareRamUsedRate() {
        return noSharedMemory();
    }

    @Override
    public FacilityAttrContent getGpuTotalRamMB() {
        return getGpuDedicatedRamMBUsed();
    }

    @Override
    public FacilityAttrContent getGpuTotalRamUsedRate() {
        return getGpuDedicatedRamUsedRate();
    }

    /**
     * 0 MB (or 0 %) of shared memory for each GPU that nvidia-smi counted.
     */
    private static FacilityAttrContent noSharedMemory() {
        List<FacilityAttrDetail> details = NvidiaSmiUtil.getGpuDriverProvider().stream()
                .map(gpu -> FacilityAttrDetail.builder().recordId(gpu.getRecordId()).value(0).build())
                .collect(Collectors.toList());
        return FacilityAttrContent.builder().attrData(0).attrDetails(details).build();
    }
}
