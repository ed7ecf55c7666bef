/*
 * Reads NVIDIA GPU properties and live metrics by running the nvidia-smi command line once per
 * query and per GPU, and turns the text output into lists of FacilityAttrDetail records keyed by a
 * "GPU n" label. The static initializer asks for the GPU count once, fills the shared gpuIds map
 * with indexes 0 to count-1, and publishes through AttributeApplicationContext.setHasNvidiaSmi
 * whether any GPU was found. Every public getter except getGpuDriverProvider walks gpuIds in index
 * order, formats that index into a query string and runs it through executeCommandObtainGpuInfo.
 * It then parses the first output line, or all lines for the temperature details. When the count
 * query fails or yields nothing, gpuIds stays empty and every getter returns an empty list. A GPU
 * whose query returns no lines is left out of that getter's list instead of appearing with a
 * placeholder.
 */
package com.dortavel.ipcbutlerframe.attributes.utils;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nvidiasmi util.
 *
 **/
public class NvidiaSmiUtil {

    private static final Logger log = LoggerFactory.getLogger(NvidiaSmiUtil.class);

    /**
     * gpu count
     */
    private static final String GPU_COUNT_COMMAND = "nvidia-smi --query-gpu=count --format=csv,noheader";

    /**
     * 获取GPU产品名称的命令
     */
    private static final String GPU_PRODUCT_NAME_COMMAND = "nvidia-smi --query-gpu=name -i %d --format=csv,noheader";

    /**
     * 获取GPU总的显存数量
     */
    private static final String GPU_MEMORY_TOTAL_COMMAND = "nvidia-smi --query-gpu=memory.total -i %d --format=csv,noheader,nounits";

    /**
     * 获取GPU驱动程序版本
     */
    private static final String GPU_DRIVER_VERSION_COMMAND = "nvidia-smi --query-gpu=driver_version -i %d --format=csv,noheader";

    /**
     * 获取GPU温度
     */
    private static final String GPU_TEMPERATURE_COMMAND = "nvidia-smi --query-gpu=temperature.gpu -i %d --format=csv,noheader";

    /**
     * 获取GPU当前时钟频率（单位：MHz）
     */
    private static final String GPU_FREQUENCY_COMMAND = "nvidia-smi --query-gpu=clocks.current.graphics -i %d --format=csv,noheader,nounits";

    /**
     * 获取GPU可用显存数量
     */
    private static final String GPU_MEMORY_FREE_COMMAND = "nvidia-smi --query-gpu=memory.free -i %d --format=csv,noheader,nounits";

    /**
     * 获取GPU利用率
     */
    private static final String GPU_UTILIZATION_COMMAND = "nvidia-smi --query-gpu=utilization.gpu -i %d --format=csv,noheader,nounits";

    /**
     * 获取GPU引擎利用率详细信息（如果支持）
     */
    private static final String ENGINE_UTILIZATION_COMMAND = "nvidia-smi --query-gpu=utilization.encoder,utilization.decoder,utilization.jpeg,utilization.ofa -i %d --format=csv,noheader,nounits";

    /**
     * 获取PCIe（外部设备接口）接口信息
     */
    private static final String PCIE_LINK_COMMAND = "nvidia-smi --query-gpu=pcie.link.gen.gpucurrent,pcie.link.gen.max,pcie.link.width.current,pcie.link.width.max -i %d --format=csv,noheader";

    /**
     * 获取降低时钟频率的原因
     */
    private static final String CLOCKS_THROTTLE_REASONS_COMMAND = "nvidia-smi --query-gpu=clocks_event_reasons.hw_thermal_slowdown,clocks_event_reasons.hw_power_brake_slowdown,clocks_event_reasons.sw_thermal_slowdown,clocks_event_reasons.sw_power_cap -i %d --format=csv,noheader";

    /**
     * 获取GPU温度详细信息
     */
    private static final String TEMPERATURE_DETAILS_COMMAND = "nvidia-smi -i %d -q -d TEMPERATURE";

    /**
     * 获取ECC（纠错码）错误信息
     */
    private static final String ECC_ERRORS_COMMAND = "nvidia-smi --query-gpu=ecc.errors.corrected.volatile.device_memory,ecc.errors.corrected.volatile.register_file,ecc.errors.corrected.volatile.l1_cache,ecc.errors.corrected.volatile.l2_cache,ecc.errors.corrected.volatile.texture_memory,ecc.errors.corrected.volatile.sram,ecc.errors.corrected.volatile.cbu,ecc.errors.corrected.volatile.total,ecc.errors.uncorrected.volatile.device_memory,ecc.errors.uncorrected.volatile.register_file,ecc.errors.uncorrected.volatile.l1_cache,ecc.errors.uncorrected.volatile.l2_cache,ecc.errors.uncorrected.volatile.texture_memory,ecc.errors.uncorrected.volatile.sram,ecc.errors.uncorrected.volatile.cbu,ecc.errors.uncorrected.volatile.total,ecc.errors.corrected.aggregate.device_memory,ecc.errors.corrected.aggregate.register_file,ecc.errors.corrected.aggregate.l1_cache,ecc.errors.corrected.aggregate.l2_cache,ecc.errors.corrected.aggregate.texture_memory,ecc.errors.corrected.aggregate.sram,ecc.errors.corrected.aggregate.cbu,ecc.errors.corrected.aggregate.total,ecc.errors.uncorrected.aggregate.device_memory,ecc.errors.uncorrected.aggregate.register_file,ecc.errors.uncorrected.aggregate.l1_cache,ecc.errors.uncorrected.aggregate.l2_cache,ecc.errors.uncorrected.aggregate.texture_memory,ecc.errors.uncorrected.aggregate.sram,ecc.errors.uncorrected.aggregate.cbu,ecc.errors.uncorrected.aggregate.total -i %d --format=csv,noheader";

    /**
     * 存放gpu的key:序号，value = GPU + 序号拼接成的字符串
     */
    private static Map<Integer, String> gpuIds = new LinkedHashMap<>();

    /**
     * ECC错误信息的项
     */
    private static final List<String> ECC_ERRORS_ITEMS;

    static {
        // Runs once, at class load, before any getter can be called, and gpuIds is written nowhere
        // else, so the set of GPU indexes stays fixed for the life of the class.
        try {
            // Only the first output line is read, and it must parse as an integer; other text
            // makes parseInt throw, the catch below logs it, and the map stays empty.
            List<String> result = executeCommandObtainGpuInfo(GPU_COUNT_COMMAND);
            if (CollectionUtil.isNotEmpty(result)) {
                int gpuCount = Integer.parseInt(result.get(0));
                for (int i = 0; i < gpuCount; i++) {
                    // Keys are the zero-based indexes later passed to nvidia-smi with -i, and
                    // values become each record's recordId. For example, a count of 2 yields
                    // {0="GPU 0", 1="GPU 1"}, and LinkedHashMap keeps this order for every
                    // getter's output.
                    gpuIds.put(i, "GPU " + i);
                }
            }
        } catch (Exception e) {
            log.error("get gpu count error.", e);
        }
        // Set after the try so the flag is published even when the count query throws; it is true
        // only when at least one GPU index was stored.
        AttributeApplicationContext.setHasNvidiaSmi(!gpuIds.isEmpty());
        // The sixteen labels are matched by position to the first sixteen comma-separated values
        // of ECC_ERRORS_COMMAND. The eight corrected volatile counters fill the Single Bit entries
        // and the eight uncorrected volatile ones fill the Double Bit entries, so this order must
        // follow the query's field order.
        ECC_ERRORS_ITEMS = Arrays.asList(
                "Single Bit/Device Memory",
                "Single Bit/Register File",
                "Single Bit/L1 Cache",
                "Single Bit/L2 Cache",
                "Single Bit/Texture Memory",
                "Single Bit/Texture Shared",
                "Single Bit/CBU",
                "Single Bit/Total",
                "Double Bit/Device Memory",
                "Double Bit/Register File",
                "Double Bit/L1 Cache",
                "Double Bit/L2 Cache",
                "Double Bit/Texture Memory",
                "Double Bit/Texture Shared",
                "Double Bit/CBU",
                "Double Bit/Total"
        );
    }

    /**
     * Chooses the Windows or Linux runner from ApplicationContext.isWindows() and passes a wait
     * limit of 3. Callers treat the returned list as output lines, and an empty or null list as no
     * data, since CollectionUtil.isNotEmpty is false for both. Each call starts a new process, so
     * a getter costs one process per GPU, or two for the memory usage getters.
     */
    private static List<String> executeCommandObtainGpuInfo(String command) {
        return ApplicationContext.isWindows() ?
                CommandExecutionUtil.executeWinCommandWaitTimeout(command, 3L) :
                CommandExecutionUtil.executeLinuxCommandWaitTimeout(command, 3L);
    }

    /**
     * 获取GPU产品名称
     *
     * @return GPU产品名称
     */
    public static List<FacilityAttrDetail> getGpuProductName() {
         // The raw first line is stored as the name without trimming or parsing; a GPU whose query
         // returns no lines maps to null and is removed by the filter below.
         return gpuIds.entrySet().stream().map(entry -> {
            List<String> result = executeCommandObtainGpuInfo(String.format(GPU_PRODUCT_NAME_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(result)) {
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(result.get(0)).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取GPU总的显存数量
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuMemoryTotal() {
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> result = executeCommandObtainGpuInfo(String.format(GPU_MEMORY_TOTAL_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(result)) {
                // A line that is not a plain integer still yields a record, with value 0 and an
                // error log, so 0 here can mean either a parse failure or a real reading. The
                // nounits format is what lets the line parse as a bare number.
                Integer value = 0;
                try {
                    value = Integer.parseInt(result.get(0));
                } catch (NumberFormatException e) {
                    log.error("get the gpu memory total is error.", e);
                }
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取GPU驱动程序版本
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuDriverVersion() {
       // As in getGpuProductName, the first output line is passed through unparsed as the version
       // string.
       return gpuIds.entrySet().stream().map(entry -> {
            List<String> result = executeCommandObtainGpuInfo(String.format(GPU_DRIVER_VERSION_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(result)) {
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(result.get(0)).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取GPU驱动程序提供商
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuDriverProvider() {
        // Runs no command: every GPU found at startup gets the fixed value "NVIDIA", so the list
        // is empty only when gpuIds is empty.
        return gpuIds.values().stream().map(value -> FacilityAttrDetail.builder().recordId(value).value("NVIDIA").build())
                .collect(Collectors.toList());
    }

    /**
     * 获取GPU温度
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuTemperature() {
        // Follows the same parse-or-zero rule as getGpuMemoryTotal. This query has no nounits
        // flag, so it relies on the first line being a bare number; anything else is logged and
        // reported as 0.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> result = executeCommandObtainGpuInfo(String.format(GPU_TEMPERATURE_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(result)) {
                Integer value = 0;
                try {
                    value = Integer.parseInt(result.get(0));
                } catch (NumberFormatException e) {
                    log.error("get the gpu temperature is error.", e);
                }
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }


    /**
     * 获取GPU当前时钟频率（单位：MHz）
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuCurrentFrequency() {
        // Reads the current graphics clock; a non-integer line gives 0 with an error log rather
        // than dropping the GPU.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> result = executeCommandObtainGpuInfo(String.format(GPU_FREQUENCY_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(result)) {
                Integer value = 0;
                try {
                    value = Integer.parseInt(result.get(0));
                } catch (NumberFormatException e) {
                    log.error("get the gpu frequency is error.", e);
                }
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取GPU显存使用量（单位：MB）
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuMemoryUsage() {
        // Runs the total and free queries as two separate processes, so the two readings are taken
        // at slightly different moments.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> totalResult = executeCommandObtainGpuInfo(String.format(GPU_MEMORY_TOTAL_COMMAND, entry.getKey()));
            List<String> freeResult = executeCommandObtainGpuInfo(String.format(GPU_MEMORY_FREE_COMMAND, entry.getKey()));
            // Unlike the single-value getters, a parse failure here drops the GPU from the list
            // instead of reporting 0, because the catch falls through to return null.
            if (CollectionUtil.isNotEmpty(totalResult) && CollectionUtil.isNotEmpty(freeResult)) {
                try {
                    Integer total =  Integer.parseInt(totalResult.get(0));
                    Integer free = Integer.parseInt(freeResult.get(0));
                    // Used memory is total minus free in the units nvidia-smi prints with nounits;
                    // for example, total 8192 and free 2048 give 6144.
                    return FacilityAttrDetail.builder().recordId(entry.getValue()).value(total - free).build();
                } catch (NumberFormatException e) {
                    log.error("get the gpu memory usage is error.", e);

                }
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取GPU显存使用率百分比
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuMemoryUsagePercentage() {
        // Computes the percentage of memory in use from the same two queries as getGpuMemoryUsage.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> totalResult = executeCommandObtainGpuInfo(String.format(GPU_MEMORY_TOTAL_COMMAND, entry.getKey()));
            List<String> freeResult = executeCommandObtainGpuInfo(String.format(GPU_MEMORY_FREE_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(totalResult) && CollectionUtil.isNotEmpty(freeResult)) {
                try {
                    BigDecimal total = new BigDecimal(totalResult.get(0));
                    BigDecimal free = new BigDecimal(freeResult.get(0));
                    // The ratio (total - free) / total is cut to two decimals rounding away from
                    // zero, then scaled by 100 and truncated to int. For example, total 8192 and
                    // free 2048 give 6144/8192 = 0.75, which becomes 75, while total 8000 and free
                    // 7999 give 0.000125, which rounds up to 0.01 and becomes 1. Any nonzero use
                    // therefore reports at least 1. A total of 0 or non-numeric text throws, and
                    // the catch logs it and drops the GPU.
                    return FacilityAttrDetail.builder().recordId(entry.getValue())
                            .value(total.subtract(free).divide(total, 2, RoundingMode.UP).multiply(BigDecimal.valueOf(100)).intValue())
                            .build();
                } catch (Exception e) {
                    log.error("get the gpu memory usage percentage is error.", e);
                }
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取GPU利用率
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuUtilization() {
        // Follows the same parse-or-zero rule as the other single-integer getters.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> result = executeCommandObtainGpuInfo(String.format(GPU_UTILIZATION_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(result)) {
                Integer value = 0;
                try {
                    value = Integer.parseInt(result.get(0));
                } catch (NumberFormatException e) {
                    log.error("get the gpu utilization is error.", e);
                }
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }


    /**
     * 获取GPU引擎利用率详细信息（如果支持）
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuEngineUtilization() {
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> engine = executeCommandObtainGpuInfo(String.format(ENGINE_UTILIZATION_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(engine)) {
                // The line is split on comma plus space into the encoder, decoder, jpeg and ofa
                // values, in that order, and each piece is trimmed before it is stored as a
                // string.
                List<String> result = StrUtil.split(engine.get(0), ", ");
                Map<String, String> value = new LinkedHashMap<>();
                try {
                    // If the line has fewer than four pieces, get throws and the catch keeps the
                    // keys already put, so the GPU is still reported with that partial map.
                    value.put("Encoder", StrUtil.trim(result.get(0)));
                    value.put("Decoder", StrUtil.trim(result.get(1)));
                    value.put("JPEG", StrUtil.trim(result.get(2)));
                    value.put("OFA", StrUtil.trim(result.get(3)));
                } catch (Exception e) {
                    log.error("get gpu engine utilization error.", e);
                }
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }


    /**
     * 获取PCIe（外部设备接口）接口信息
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getPcieInfo() {
        // Uses the same split-by-position scheme as getGpuEngineUtilization, but each of the four
        // values goes through parseStringToInt, so a piece that is not an integer becomes 0
        // instead of ending the map early.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> pcieLink = executeCommandObtainGpuInfo(String.format(PCIE_LINK_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(pcieLink)) {
                List<String> result = StrUtil.split(pcieLink.get(0), ", ");
                Map<String, Integer> value = new LinkedHashMap<>();
                try {
                    value.put("PCIe Generation/Current", parseStringToInt(result.get(0)));
                    value.put("PCIe Generation/Max", parseStringToInt(result.get(1)));
                    value.put("Link Width/Current", parseStringToInt(result.get(2)));
                    value.put("Link Width/Max", parseStringToInt(result.get(3)));
                } catch (Exception e) {
                    log.error("get pcie info error.", e);
                }
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Trims, then parses; on failure it logs and returns 0, so callers cannot tell a real 0 from a
     * value that did not parse.
     */
    private static int parseStringToInt(String num) {
        try {
            return Integer.parseInt(StrUtil.trim(num));
        } catch (NumberFormatException e) {
            log.error("parse string to int error. num:{}", num, e);
        }
        return 0;
    }


    /**
     * 获取降低时钟频率的原因
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getClocksThrottleReasons() {
        // The four throttle flags are kept as the raw split strings, neither trimmed nor parsed,
        // in the order of the query's fields. A short line leaves a partial map, as in the engine
        // getter.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> reasons = executeCommandObtainGpuInfo(String.format(CLOCKS_THROTTLE_REASONS_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(reasons)) {
                List<String> result = StrUtil.split(reasons.get(0), ", ");
                Map<String, String> value = new LinkedHashMap<>();
                try {
                    value.put("HW Thermal Slowdown", result.get(0));
                    value.put("HW Power Brake Slowdown", result.get(1));
                    value.put("SW Thermal Slowdown", result.get(2));
                    value.put("SW Power Cap", result.get(3));
                } catch (Exception e) {
                    log.error("get clocks throttle reasons error.", e);
                }
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 获取GPU温度详细信息
     *
     * @return List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getGpuTemperatureDetails() {
        // Uses the full -q text report instead of a CSV query, so every output line is scanned
        // rather than only the first.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> temperature = executeCommandObtainGpuInfo(String.format(TEMPERATURE_DETAILS_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(temperature)) {
                Map<String, Integer> value = new LinkedHashMap<>();
                // Each line is tested against all five labels by case-insensitive substring match,
                // so a later line containing the same label overwrites an earlier value in the
                // map.
                temperature.forEach(result -> {
                    if (StrUtil.containsAnyIgnoreCase(result, "GPU Current Temp")) {
                        int temp = parseGpuTempDetail(result);
                        // A 0 from parseGpuTempDetail stands for N/A or unparseable text, so the
                        // key is left out rather than stored as 0. A GPU with no usable reading
                        // still gets a record, with an empty map.
                        if (temp != 0) {
                            value.put("GPU Current Temp", temp);
                        }
                    }
                    if (StrUtil.containsAnyIgnoreCase(result, "GPU Shutdown Temp")) {
                        int temp = parseGpuTempDetail(result);
                        if (temp != 0) {
                            value.put("GPU Shutdown Temp", temp);
                        }
                    }
                    if (StrUtil.containsAnyIgnoreCase(result, "GPU Slowdown Temp")) {
                        int temp = parseGpuTempDetail(result);
                        if (temp != 0) {
                            value.put("GPU Slowdown Temp", temp);
                        }
                    }
                    if (StrUtil.containsAnyIgnoreCase(result, "Memory Current Temp")) {
                        int temp = parseGpuTempDetail(result);
                        if (temp != 0) {
                            value.put("Memory Current Temp", temp);
                        }
                    }
                    if (StrUtil.containsAnyIgnoreCase(result, "Memory Max Operating Temp")) {
                        int temp = parseGpuTempDetail(result);
                        if (temp != 0) {
                            value.put("Memory Max Operating Temp", temp);
                        }
                    }
                });
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Splits on ":" and takes the second piece, trimmed; N/A gives 0, and otherwise the first
     * space-separated token is parsed. For example, "GPU Current Temp : 45 C" gives "45 C", then
     * "45", then 45. A line without a colon, or whose first token is not an integer, throws inside
     * the try and also returns 0.
     */
    private static int parseGpuTempDetail(String line) {
        try {
            List<String> result = StrUtil.split(line, ":");
            String temp = StrUtil.trim(result.get(1));
            if (StrUtil.containsAnyIgnoreCase(temp, "N/A")) {
                return 0;
            }
            return Integer.parseInt(StrUtil.split(temp, " ").get(0));
        } catch (Exception e) {
            log.error("parse gpu temp detail error.", e);
        }
        return 0;
    }



    /**
     * 获取ECC（纠错码）错误信息
     *
     * @return  List<FacilityAttrDetail>
     */
    public static List<FacilityAttrDetail> getEccErrors() {
        // Although the query names thirty-two fields, the loop stops at the size of
        // ECC_ERRORS_ITEMS. Only the first sixteen pieces, the volatile counters, are stored, each
        // as the raw string from the split.
        return gpuIds.entrySet().stream().map(entry -> {
            List<String> result = executeCommandObtainGpuInfo(String.format(ECC_ERRORS_COMMAND, entry.getKey()));
            if (CollectionUtil.isNotEmpty(result)) {
                // If the line splits into fewer than sixteen parts (e.g. one error line for a field
                // the driver rejects), the catch keeps the keys already filled, as for the other
                // queries, and the other GPUs are still read.
                List<String> eccErrors = StrUtil.split(result.get(0), ", ");
                Map<String, String> value = new LinkedHashMap<>();
                try {
                    // The label at index i takes piece i of the split line, so the map is ordered
                    // like the label list.
                    for (int i = 0; i < ECC_ERRORS_ITEMS.size(); i++) {
                        value.put(ECC_ERRORS_ITEMS.get(i), eccErrors.get(i));
                    }
                } catch (Exception e) {
                    log.error("get ecc errors error.", e);
                }
                // The record is built whether or not the loop completed, so a short line still
                // yields an entry for this GPU.
                return FacilityAttrDetail.builder().recordId(entry.getValue()).value(value).build();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Private and empty, so the class is used only through its static members.
     */
    private NvidiaSmiUtil() {

    }

}
