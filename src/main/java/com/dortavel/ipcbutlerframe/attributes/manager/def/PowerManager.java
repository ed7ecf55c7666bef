/*
 * Spring component that reads every power source reported through Hutool's OSHI hardware view. It
 * records one FacilityAttrDetail per source, keyed by the source's name, and reduces those details
 * to a single headline value. Battery level takes the highest percentage. Online status is true
 * when any source reports external power.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.utils.OshiUtils;
import com.dortavel.ipcbutlerframe.attributes.manager.IPowerManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import oshi.hardware.PowerSource;

@Component
public class PowerManager implements IPowerManager {

    @Override
    public FacilityAttrContent getBatteryLevelPercent() {
        List<PowerSource> powerSource = OshiUtil.getHardware().getPowerSources();
        List<FacilityAttrDetail> details = new ArrayList<>();
        for (PowerSource source : powerSource) {
            FacilityAttrDetail batteryDetail = FacilityAttrDetail.builder()
                    .recordId(source.getName())
                    .value(OshiUtils.getBatteryLevelPercent(source))
                    .build();
            details.add(batteryDetail);
        }
        // With no power sources the level falls back to 0.0; otherwise the highest wins, e.g. 40.0
        // and 85.0 give 85.0. Each value must be a Double or the cast fails.
        return FacilityAttrContent.builder()
                .attrData(details.stream().map(d -> ((Double) d.getValue()))
                        .max(Double::compareTo).orElse(0.00D))
                .attrDetails(details)
                .build();
    }

    @Override
    public FacilityAttrContent powerOnLine() {
        List<PowerSource> powerSource = OshiUtil.getHardware().getPowerSources();
        List<FacilityAttrDetail> details = new ArrayList<>();
        for (PowerSource source : powerSource) {
            FacilityAttrDetail batteryDetail = FacilityAttrDetail.builder()
                    .recordId(source.getName())
                    .value(source.isPowerOnLine())
                    .build();
            details.add(batteryDetail);
        }
        // anyMatch over an empty list is false, so a machine with no reported power sources reads
        // as not on line power.
        return FacilityAttrContent.builder()
                .attrData(details.stream().anyMatch(d -> ((Boolean) d.getValue())))
                .attrDetails(details)
                .build();
    }
}
