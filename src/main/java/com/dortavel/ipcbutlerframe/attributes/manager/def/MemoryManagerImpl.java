package com.dortavel.ipcbutlerframe.attributes.manager.def;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.utils.DateConvertUtil;

import org.springframework.stereotype.Component;

import oshi.hardware.GlobalMemory;

/**
 * Physical memory read through OSHI. Capacity and available memory are in GB (Double); the occupy
 * rate is the used share in percent (Double, 2 decimals).
 */
@Component
public class MemoryManagerImpl extends MemoryManager {

    @Override
    public FacilityAttrContent getMemoryCap() {
        return FacilityAttrContent.builder()
                .attrData(DateConvertUtil.convertByteToGb(OshiUtil.getMemory().getTotal()))
                .build();
    }

    @Override
    public FacilityAttrContent getMemoryAvailable() {
        return FacilityAttrContent.builder()
                .attrData(DateConvertUtil.convertByteToGb(OshiUtil.getMemory().getAvailable()))
                .build();
    }

    @Override
    public FacilityAttrContent getMemoryOccupyRate() {
        // The used share of the total: 16 GB total with 4 GB available gives 75.0.
        GlobalMemory memory = OshiUtil.getMemory();
        long total = memory.getTotal();
        double occupyRate = total <= 0 ? 0D
                : NumberUtil.round((total - memory.getAvailable()) * 100D / total, 2).doubleValue();
        return FacilityAttrContent.builder().attrData(occupyRate).build();
    }
}
