package com.dortavel.ipcbutlerframe.attributes.manager.def;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

import oshi.hardware.CentralProcessor;
import oshi.util.FileUtil;

/**
 * CPU attributes read through OSHI. Speeds are in GHz (Double, 2 decimals), load in whole percent
 * (Integer) and temperature in whole ℃ (Integer, 0 when the machine has no readable sensor).
 */
@Component
public class CpuManagerImpl extends CpuManager {

    /**
     * Linux sysfs files naming the frequency-scaling and the idle driver of the processor.
     */
    private static final String CPUFREQ_DRIVER_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_driver";
    private static final String CPUIDLE_DRIVER_FILE = "/sys/devices/system/cpu/cpuidle/current_driver";

    /**
     * The CPU load is the share of busy ticks over this many milliseconds.
     */
    private static final long CPU_LOAD_SAMPLE_MILLIS = 1000L;

    @Override
    public FacilityAttrContent getCpuName() {
        return FacilityAttrContent.builder()
                .attrData(StrUtil.trim(OshiUtil.getProcessor().getProcessorIdentifier().getName()))
                .build();
    }

    @Override
    public FacilityAttrContent getCpuBaseSpeed() {
        // The vendor's nominal frequency when the processor name states it, else the maximum
        // frequency the system reports; 0.0 when neither is known.
        CentralProcessor processor = OshiUtil.getProcessor();
        long baseHz = processor.getProcessorIdentifier().getVendorFreq();
        if (baseHz <= 0) {
            baseHz = processor.getMaxFreq();
        }
        return FacilityAttrContent.builder().attrData(hzToGhz(Math.max(baseHz, 0L))).build();
    }

    @Override
    public FacilityAttrContent getCpuDriver() {
        // Linux names the processor's frequency-scaling driver (e.g. intel_pstate, acpi-cpufreq)
        // and its idle driver (e.g. intel_idle, acpi_idle); those present are joined with ",".
        String drivers = Stream.of(CPUFREQ_DRIVER_FILE, CPUIDLE_DRIVER_FILE)
                .map(FileUtil::getStringFromFile)
                .map(StrUtil::trim)
                .filter(StrUtil::isNotBlank)
                .collect(Collectors.joining(","));
        return FacilityAttrContent.builder().attrData(StrUtil.emptyToNull(drivers)).build();
    }

    @Override
    public FacilityAttrContent getCpuFrequency() {
        // Average current frequency of the logical processors that report one.
        double averageHz = Arrays.stream(OshiUtil.getProcessor().getCurrentFreq())
                .filter(hz -> hz > 0)
                .average()
                .orElse(0D);
        return FacilityAttrContent.builder().attrData(hzToGhz((long) averageHz)).build();
    }

    @Override
    public FacilityAttrContent getCpuLoad() {
        double load = OshiUtil.getProcessor().getSystemCpuLoad(CPU_LOAD_SAMPLE_MILLIS);
        return FacilityAttrContent.builder().attrData((int) Math.round(load * 100)).build();
    }

    @Override
    public FacilityAttrContent getCpuTemp() {
        double temp = OshiUtil.getSensors().getCpuTemperature();
        int cpuTemp = Double.isNaN(temp) || temp <= 0 ? 0 : (int) Math.round(temp);
        return FacilityAttrContent.builder().attrData(cpuTemp).build();
    }

    private static Double hzToGhz(long hz) {
        return NumberUtil.round(hz / 1_000_000_000D, 2).doubleValue();
    }
}
