/*
 * Base GPU attribute manager that turns NvidiaSmiUtil readings into FacilityAttrContent results.
 * Each implemented query fetches a list of FacilityAttrDetail entries, keeps it as attrDetails,
 * and reduces the values into one attrData. Strings are comma-joined, memory amounts are summed,
 * and temperature, frequency and usage rates take the maximum. The PCIe, throttle,
 * temperature-detail and ECC queries first check AttributeApplicationContext for nvidia-smi and
 * return null without it. Driver description, name, and the shared and total memory queries stay
 * abstract.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlerframe.attributes.manager.IGpuManager;
import com.dortavel.ipcbutlerframe.attributes.utils.NvidiaSmiUtil;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class GpuManager implements IGpuManager {

    @Override
    public FacilityAttrContent getGpuDeviceName() {
        // Product names are joined in list order, so two entries give "A,B". An empty list yields
        // an empty string, and a value that is not a String fails the cast.
        List<FacilityAttrDetail> gpuProductNames = NvidiaSmiUtil.getGpuProductName();
        return FacilityAttrContent.builder()
                .attrData(gpuProductNames.stream().map(item -> (String) item.getValue())
                        .collect(Collectors.joining(",")))
                .attrDetails(gpuProductNames).build();
    }

    @Override
    public FacilityAttrContent getGpuDriverVersion() {
        // Driver versions use the same comma join and keep the raw entries as details.
        List<FacilityAttrDetail> gpuDriverVersion = NvidiaSmiUtil.getGpuDriverVersion();
        return FacilityAttrContent.builder()
                .attrData(gpuDriverVersion.stream().map(item -> (String) item.getValue())
                        .collect(Collectors.joining(",")))
                .attrDetails(gpuDriverVersion).build();
    }

    @Override
    public FacilityAttrContent getGpuDriverProviderName() {
        // Provider names are not deduplicated, so two entries with the same provider repeat it.
        List<FacilityAttrDetail> gpuDriverProvider = NvidiaSmiUtil.getGpuDriverProvider();
        return FacilityAttrContent.builder()
                .attrData(gpuDriverProvider.stream().map(item -> (String) item.getValue())
                        .collect(Collectors.joining(",")))
                .attrDetails(gpuDriverProvider).build();
    }

    @Override
    public abstract FacilityAttrContent getGpuDriverDescription();

    @Override
    public FacilityAttrContent getGpuVideoRamMB() {
        // Totals are summed across entries, e.g. 8192 and 4096 give 12288, and an empty list gives
        // 0. Each value must be an Integer.
        List<FacilityAttrDetail> gpuMemoryTotal = NvidiaSmiUtil.getGpuMemoryTotal();
        return FacilityAttrContent.builder()
                .attrData(gpuMemoryTotal.stream().mapToInt(item -> ((Integer) item.getValue())).sum())
                .attrDetails(gpuMemoryTotal).build();
    }

    @Override
    public abstract FacilityAttrContent getGpuDedicatedRamMB();

    @Override
    public abstract FacilityAttrContent getGpuShareRamMB();

    @Override
    public abstract FacilityAttrContent getGpuName();

    @Override
    public FacilityAttrContent getGpuTemperature() {
        List<FacilityAttrDetail> gpuTemperature = NvidiaSmiUtil.getGpuTemperature();
        // The hottest entry wins, e.g. 45 and 71 give 71. With no entries the result is 0, not
        // null.
        return FacilityAttrContent.builder()
                .attrData(gpuTemperature.stream().mapToInt(item -> ((Integer) item.getValue())).max().orElse(0))
                .attrDetails(gpuTemperature).build();
    }

    @Override
    public FacilityAttrContent getGpuFrequency() {
        // Frequency also reports the highest entry and defaults to 0.
        List<FacilityAttrDetail> gpuCurrentFrequency = NvidiaSmiUtil.getGpuCurrentFrequency();
        return FacilityAttrContent.builder()
                .attrData(gpuCurrentFrequency.stream().mapToInt(item -> ((Integer) item.getValue())).max().orElse(0))
                .attrDetails(gpuCurrentFrequency).build();
    }

    @Override
    public FacilityAttrContent getGpuDedicatedRamMBUsed() {
        List<FacilityAttrDetail> gpuMemoryUsage = NvidiaSmiUtil.getGpuMemoryUsage();
        // Used memory is summed like the total, giving an absolute amount across all entries.
        return FacilityAttrContent.builder().attrData(gpuMemoryUsage.stream().mapToInt(item -> ((Integer) item.getValue())).sum())
                .attrDetails(gpuMemoryUsage).build();
    }

    @Override
    public FacilityAttrContent getGpuDedicatedRamUsedRate() {
        List<FacilityAttrDetail> gpuMemoryUsagePercentage = NvidiaSmiUtil.getGpuMemoryUsagePercentage();
        // The rate is a maximum, not a ratio of summed amounts: 30 and 90 give 90.
        return FacilityAttrContent.builder()
                .attrData(gpuMemoryUsagePercentage.stream().mapToInt(item -> ((Integer) item.getValue())).max().orElse(0))
                .attrDetails(gpuMemoryUsagePercentage)
                .build();
    }

    @Override
    public abstract FacilityAttrContent getGpuShareRamMBUsed();

    @Override
    public abstract FacilityAttrContent getGpuShareRamUsedRate();

    @Override
    public abstract FacilityAttrContent getGpuTotalRamMB();

    @Override
    public abstract FacilityAttrContent getGpuTotalRamUsedRate();

    /**
     * 处理3d利用率
     *
     * @return
     */
    @Override
    public FacilityAttrContent getGpuD3dJson() {
        // The headline value is the highest overall utilisation, while the details carry the
        // separate per-engine list. The attrDetails are therefore not the inputs to attrData.
        List<FacilityAttrDetail> gpuUtilization = NvidiaSmiUtil.getGpuUtilization();
        List<FacilityAttrDetail> gpuEngineUtilization = NvidiaSmiUtil.getGpuEngineUtilization();
        return FacilityAttrContent.builder()
                .attrData(gpuUtilization.stream()
                        .mapToInt(item -> ((Integer) item.getValue())).max().orElse(0))
                .attrDetails(gpuEngineUtilization)
                .build();
    }

    /**
     * pcie换算前信息
     *
     * @return
     */
    @Override
    public FacilityAttrContent getPcieInfo() {
        // Without nvidia-smi this returns null rather than empty content.
        if (!AttributeApplicationContext.isHasNvidiaSmi()) {
            return null;
        }
        List<FacilityAttrDetail> pcieInfo = NvidiaSmiUtil.getPcieInfo();
        // Each value is a map of integer fields, and its largest field becomes that entry's
        // figure. For example, fields 3 and 16 give 16, and an empty map gives 0. The per-entry
        // figures are then comma-joined.
        String attrData = pcieInfo.stream().map(FacilityAttrDetail::getValue)
                .map(item -> (Map<String, Integer>) item)
                .map(item -> item.values().stream().mapToInt(Integer::intValue).max().orElse(0))
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        return FacilityAttrContent.builder().attrData(attrData).attrDetails(pcieInfo).build();
    }

    /**
     * 时钟限制
     *
     * @return
     */
    @Override
    public FacilityAttrContent getClocksThrottleReasons() {
        if (!AttributeApplicationContext.isHasNvidiaSmi()) {
            return null;
        }
        List<FacilityAttrDetail> clocksThrottleReasons = NvidiaSmiUtil.getClocksThrottleReasons();
        // Each entry becomes "Active" if any of its map values is exactly "Active", and "Not
        // Active" otherwise. For example, if only the second of two entries is throttled, the
        // result is "Not Active,Active".
        String attrData = clocksThrottleReasons.stream().map(FacilityAttrDetail::getValue)
                .map(item -> (Map<String, String>) item)
                .map(item -> item.values().stream().filter(act -> StringUtils.equals(act, "Active")).findFirst().orElse("Not Active"))
                .collect(Collectors.joining(","));
        return FacilityAttrContent.builder().attrData(attrData).attrDetails(clocksThrottleReasons).build();
    }

    /**
     * gpu热点
     *
     * @return
     */
    @Override
    public FacilityAttrContent getTemperatureDetails() {
        if (!AttributeApplicationContext.isHasNvidiaSmi()) {
            return null;
        }
        List<FacilityAttrDetail> gpuTemperatureDetails = NvidiaSmiUtil.getGpuTemperatureDetails();
        // Same reduction as the PCIe query: the highest sensor value per entry, comma-joined.
        String attrData = gpuTemperatureDetails.stream().map(FacilityAttrDetail::getValue)
                .map(item -> (Map<String, Integer>) item)
                .map(item -> item.values().stream().mapToInt(Integer::intValue).max().orElse(0))
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        return FacilityAttrContent.builder().attrData(attrData).attrDetails(gpuTemperatureDetails).build();
    }

    /**
     * gpu ECC Errors
     *
     * @return
     */
    @Override
    public FacilityAttrContent getEccErrors() {
        if (!AttributeApplicationContext.isHasNvidiaSmi()) {
            return null;
        }
        List<FacilityAttrDetail> eccErrors = NvidiaSmiUtil.getEccErrors();
        // All map values of all entries are flattened into one comma list in map iteration order.
        // Entry boundaries are lost, so {a,b} and {c} both give a,b,c.
        return FacilityAttrContent.builder()
                .attrData(eccErrors.stream().map(FacilityAttrDetail::getValue)
                        .map(item -> (Map<String, String>) item)
                        .map(item -> String.join(",", item.values()))
                        .collect(Collectors.joining(","))
                ).attrDetails(eccErrors).build();
    }
}
