/*
 * Builds disk attribute contents for a facility from two sources: per-disk SMART JSON strings held
 * by AttributeApplicationContext and OSHI hardware and file-store data. The SMART-driven builders
 * pair each SMART disk name with an OSHI disk by position through buildDiskNameConvertMap. They
 * then read fields from both JSON strings, taking SMART values first and OSHI values as a
 * fallback. The usage builders start from OSHI disk stores instead, match file-store usage to each
 * disk by mount-point name, and then sum it, compare it or list it. Each builder returns a summary
 * in attrData, with per-disk details usually keyed by serial number or disk name, and re-reads its
 * sources on every call, so no state is kept between calls.
 */
package com.dortavel.ipcbutlerframe.attributes.utils;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.DiskHealthStatus;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.entity.attr.disk.DiskPartitionDetails;
import com.dortavel.ipcbutlercommon.common.entity.attr.disk.DiskPartitions;
import com.dortavel.ipcbutlercommon.common.utils.DateConvertUtil;
import com.dortavel.ipcbutlercommon.common.utils.OshiUtils;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import oshi.hardware.HWDiskStore;
import oshi.software.os.OSFileStore;

/**
 * Holds only static builders and private helpers, and nothing in it keeps state between calls.
 */
@Slf4j
public class AttrCommonBuildUtil {
    /**
     * Private so the class is used only through its static methods.
     */
    private AttrCommonBuildUtil() {

    }

    /**
     * For each SMART disk, finds its paired OSHI info and takes the model name, with SMART first
     * and OSHI as fallback. Each detail is keyed by the disk's serial number, and attrData joins
     * the models with ", ", so models A and B give "A, B".
     */
    public static FacilityAttrContent buildDiskModel() {
        // read disk info from smart, translate it to actual disk.
        Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
        // Pairing with diskInfoFromSmart is by position in each map's key iteration order, not by
        // matching any disk property.
        Map<String, String> oshiInfos = OshiUtils.getDiskStaticInfoFromOshi();
        // Copies the key sets into lists because buildDiskNameConvertMap pairs names by index and
        // may cut the lists to equal length.
        Map<String, String> nameConvertMap = buildDiskNameConvertMap(new ArrayList<>(diskInfoFromSmart.keySet()),
                new ArrayList<>(oshiInfos.keySet()));
        log.info("diskInfoFromSmart:{}, oshiInfos:{}, nameConvertMap:{}",
                diskInfoFromSmart, oshiInfos, nameConvertMap);

        // Appended to from inside the lambda; the stream is sequential, so models appear in entry
        // order.
        StringBuilder attrData = new StringBuilder();
        List<FacilityAttrDetail> diskModels =
                diskInfoFromSmart.entrySet().stream()
                .map(smartInfoEntry -> {
                    String smartInfo = smartInfoEntry.getValue();
                    String oshiInfo = oshiInfos.get(nameConvertMap.get(smartInfoEntry.getKey()));
                    String sn = getSerialNumber(smartInfo, oshiInfo);
                    String diskModel = getDiskModel(smartInfo, oshiInfo);
                    // Every model gets a trailing ", ", and the last one is trimmed when the
                    // result is built.
                    attrData.append(diskModel).append(", ");
                    return FacilityAttrDetail.builder()
                            .recordId(sn)
                            .value(diskModel)
                            .build();
                })
                .collect(Collectors.toList());
        // Removes the final two characters, the trailing separator: "A, B, " of length 6 becomes
        // "A, B". Math.max keeps an empty builder at delete(0, 0) when there are no disks.
        return FacilityAttrContent.builder()
                .attrData(attrData.delete(Math.max(attrData.length() - 2, 0), attrData.length()).toString())
                .attrDetails(diskModels)
                .build();
    }

    /**
     * Falls back to OSHI only when the SMART JSON has no modelName (null); a blank SMART model is
     * returned as it is.
     */
    private static String getDiskModel(String smartInfo, String oshiInfo) {
        String diskModel = JSONUtil.parseObj(smartInfo).getStr("modelName");
        if (diskModel == null) {
            diskModel = JSONUtil.parseObj(oshiInfo).getStr("modelName");
        }
        return diskModel;
    }

    /**
     * Unlike the model lookup, a blank SMART serial also falls back to the OSHI serial. Both JSON
     * strings are parsed on every call, even when the SMART serial is used.
     */
    private static String getSerialNumber(String smartInfo, String oshiInfo) {
        return StrUtil.blankToDefault(JSONUtil.parseObj(smartInfo).getStr("serialNumber"),
                JSONUtil.parseObj(oshiInfo).getStr("serialNumber")
        );
    }

    /**
     * Reads the OSHI partition array; CollectionUtil.size treats a missing array as size 0, so the
     * loop does not run and an empty list is returned.
     */
    private static List<DiskPartitions> getDiskPartitions(String oshiInfo) {
        JSONArray diskPartitions = JSONUtil.parseObj(oshiInfo).getJSONArray("diskPartitions");
        List<DiskPartitions> diskPartitionsList = new ArrayList<>();
        // A SMART disk without an OSHI pair has no info, and so no partitions.
        for (int index = 0; index < CollectionUtil.size(diskPartitions); index++) {
            // Strips ":\" from each partition name, so "C:\" becomes "C", and converts the byte
            // capacity to GB through DateConvertUtil.
            JSONObject partition = diskPartitions.getJSONObject(index);
            diskPartitionsList.add(DiskPartitions.builder()
                            .partitionName(StrUtil.replace(partition.getStr("partitionName"), ":\\", ""))
                            .partitionCap(DateConvertUtil.convertByteToGb(partition.getLong("partitionCap")))
                            .build());
        }
        return diskPartitionsList;
    }

    /**
     * Returns only attrData, the serial numbers joined by "," without spaces, and no per-disk
     * details.
     */
    public static FacilityAttrContent buildDiskSN() {
        // read disk info from smart, translate it to actual disk.
        Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
        Map<String, String> oshiInfos = OshiUtils.getDiskStaticInfoFromOshi();
        Map<String, String> nameConvertMap = buildDiskNameConvertMap(new ArrayList<>(diskInfoFromSmart.keySet()),
                new ArrayList<>(oshiInfos.keySet()));
        log.info("diskInfoFromSmart:{}, oshiInfos:{}, nameConvertMap:{}",
                diskInfoFromSmart, oshiInfos, nameConvertMap);

        String diskSN = diskInfoFromSmart.entrySet().stream()
                .map(smartInfoEntry -> {
                    String smartInfo = smartInfoEntry.getValue();
                    String oshiInfo = oshiInfos.get(nameConvertMap.get(smartInfoEntry.getKey()));
                    return getSerialNumber(smartInfo, oshiInfo);
                })
                .collect(Collectors.joining(","));
        return FacilityAttrContent.builder()
                .attrData(diskSN)
                .build();
    }

    /**
     * Reads each disk's byte capacity from its paired OSHI info and converts it to GB. It records
     * each disk under its serial and adds up a total across all SMART disks.
     */
    public static FacilityAttrContent buildDiskCap() {
        // read disk info from smart, translate it to actual disk.
        Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
        Map<String, String> oshiInfos = OshiUtils.getDiskStaticInfoFromOshi();
        Map<String, String> nameConvertMap = buildDiskNameConvertMap(new ArrayList<>(diskInfoFromSmart.keySet()),
                new ArrayList<>(oshiInfos.keySet()));
        log.info("diskInfoFromSmart:{}, oshiInfos:{}, nameConvertMap:{}",
                diskInfoFromSmart, oshiInfos, nameConvertMap);

        // A mutable holder, because the lambda below can only capture effectively final locals; it
        // starts at 0.00, so no disks give a total of 0.0.
        AtomicReference<Double> diskTotalCap = new AtomicReference<>(0.00);
        List<FacilityAttrDetail> diskCaps = diskInfoFromSmart.entrySet().stream()
                .map(smartInfoEntry -> {
                    String smartInfo = smartInfoEntry.getValue();
                    String oshiInfo = oshiInfos.get(nameConvertMap.get(smartInfoEntry.getKey()));
                    String sn = getSerialNumber(smartInfo, oshiInfo);
                    // Capacity comes only from OSHI info, even though iteration follows the SMART
                    // disks.
                    Double diskCap = DateConvertUtil.convertByteToGb(JSONUtil.parseObj(oshiInfo).getLong("diskCap"));
                    diskTotalCap.updateAndGet(v -> v + diskCap);
                    return FacilityAttrDetail.builder()
                            .recordId(sn)
                            .value(diskCap)
                            .build();
                })
                .collect(Collectors.toList());
        // RoundingMode.UP rounds away from zero at two decimals, so a sum of 1169.9712 GB is
        // reported as 1169.98.
        return FacilityAttrContent.builder()
                .attrData(BigDecimal.valueOf(diskTotalCap.get()).setScale(2, RoundingMode.UP).doubleValue())
                .attrDetails(diskCaps)
                .build();
    }

    /**
     * Takes the disk type from SMART JSON only, with no OSHI fallback, and records it per serial
     * number. attrData joins the types with ", ".
     */
    public static FacilityAttrContent buildDiskType() {
        // read disk info from smart, translate it to actual disk.
        Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
        Map<String, String> oshiInfos = OshiUtils.getDiskStaticInfoFromOshi();
        Map<String, String> nameConvertMap = buildDiskNameConvertMap(new ArrayList<>(diskInfoFromSmart.keySet()),
                new ArrayList<>(oshiInfos.keySet()));
        log.info("diskInfoFromSmart:{}, oshiInfos:{}, nameConvertMap:{}",
                diskInfoFromSmart, oshiInfos, nameConvertMap);

        StringBuilder attrData = new StringBuilder();
        List<FacilityAttrDetail> diskTypes = diskInfoFromSmart.entrySet().stream()
                .map(smartInfoEntry -> {
                    String smartInfo = smartInfoEntry.getValue();
                    String oshiInfo = oshiInfos.get(nameConvertMap.get(smartInfoEntry.getKey()));
                    String sn = getSerialNumber(smartInfo, oshiInfo);
                    String diskType = JSONUtil.parseObj(smartInfo).getStr("diskType");
                    // A missing diskType is null, which StringBuilder appends as the text "null".
                    attrData.append(diskType).append(", ");
                    return FacilityAttrDetail.builder()
                            .recordId(sn)
                            .value(diskType)
                            .build();
                })
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(attrData.delete(Math.max(attrData.length() - 2, 0), attrData.length()).toString())
                .attrDetails(diskTypes)
                .build();
    }

    /**
     * Same shape as the type builder, but reads diskProtocol from the SMART JSON, again with no
     * OSHI fallback.
     */
    public static FacilityAttrContent buildDiskProtocol() {
        // read disk info from smart, translate it to actual disk.
        Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
        Map<String, String> oshiInfos = OshiUtils.getDiskStaticInfoFromOshi();
        Map<String, String> nameConvertMap = buildDiskNameConvertMap(new ArrayList<>(diskInfoFromSmart.keySet()),
                new ArrayList<>(oshiInfos.keySet()));
        log.info("diskInfoFromSmart:{}, oshiInfos:{}, nameConvertMap:{}",
                diskInfoFromSmart, oshiInfos, nameConvertMap);

        StringBuilder attrData = new StringBuilder();
        List<FacilityAttrDetail> diskProtocols = diskInfoFromSmart.entrySet().stream()
                .map(smartInfoEntry -> {
                    String smartInfo = smartInfoEntry.getValue();
                    String oshiInfo = oshiInfos.get(nameConvertMap.get(smartInfoEntry.getKey()));
                    String sn = getSerialNumber(smartInfo, oshiInfo);
                    String diskProtocol = JSONUtil.parseObj(smartInfo).getStr("diskProtocol");
                    attrData.append(diskProtocol).append(", ");
                    return FacilityAttrDetail.builder()
                            .recordId(sn)
                            .value(diskProtocol)
                            .build();
                })
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(attrData.delete(Math.max(attrData.length() - 2, 0), attrData.length()).toString())
                .attrDetails(diskProtocols)
                .build();
    }

    /**
     * Lists each disk's partitions from its paired OSHI info. attrData separates names with ";"
     * within a disk and ", " between disks, so disks with C, D and E give "C;D, E".
     */
    public static FacilityAttrContent buildDiskPartitions() {
        // read disk info from smart, translate it to actual disk.
        Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
        Map<String, String> oshiInfos = OshiUtils.getDiskStaticInfoFromOshi();
        Map<String, String> nameConvertMap = buildDiskNameConvertMap(new ArrayList<>(diskInfoFromSmart.keySet()),
                new ArrayList<>(oshiInfos.keySet()));
        log.info("diskInfoFromSmart:{}, oshiInfos:{}, nameConvertMap:{}",
                diskInfoFromSmart, oshiInfos, nameConvertMap);

        StringBuilder attrData = new StringBuilder();
        List<FacilityAttrDetail> attrDetails = diskInfoFromSmart.entrySet().stream()
                .map(smartInfoEntry -> {
                    String smartInfo = smartInfoEntry.getValue();
                    String oshiInfo = oshiInfos.get(nameConvertMap.get(smartInfoEntry.getKey()));
                    String sn = getSerialNumber(smartInfo, oshiInfo);

                    // A disk with no partitions adds an empty name group, so its place in attrData
                    // is just the separator.
                    List<DiskPartitions> diskPartitions = getDiskPartitions(oshiInfo);
                    attrData.append(diskPartitions.stream().map(DiskPartitions::getPartitionName)
                                    .collect(Collectors.joining(";")))
                            .append(", ");
                    // The detail value is the readable partition string from parseDiskPartitions,
                    // not the list of partition objects.
                    return FacilityAttrDetail.builder()
                            .recordId(sn)
                            .value(parseDiskPartitions(diskPartitions))
                            .build();
                })
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(attrData.delete(Math.max(attrData.length() - 2, 0), attrData.length()).toString())
                .attrDetails(attrDetails)
                .build();
    }

    /**
     * Formats each partition as its name, ": ", its GB capacity and "G", and joins the entries
     * with "; ". An empty list gives an empty string.
     */
    private static String parseDiskPartitions(List<DiskPartitions> diskPartitions) {
        return diskPartitions.stream()
                .map(i -> i.getPartitionName() + ": " + (i.getPartitionCap())
                        + "G").collect(Collectors.joining("; "));
    }

    /**
     * build the disk total usage
     */
    public static FacilityAttrContent buildDiskTotalUsage() {
        // Sums the used bytes of each OSHI disk's partitions into GB per disk and adds the disks
        // into a total rounded up to two decimals. Usage for every file store is gathered once
        // before the loop and then filtered for each disk.
        List<HWDiskStore> diskStores = OshiUtil.getHardware().getDiskStores();
        JSONArray allDetails = buildAllDiskPartitionDetails();
        AtomicReference<Double> totalUsage = new AtomicReference<>(0.00);
        List<FacilityAttrDetail> attrDetails = diskStores.stream()
                .map(diskStore -> {
                    // get all partitions name
                    List<String> partitionNames = OshiUtils.getPartitions(diskStore).stream()
                            .map(p -> StrUtil.replace(p.getMountPoint(), ":\\", ""))
                            .collect(Collectors.toList());
                    // Logged at debug level only, since it dumps every file store's details for
                    // every disk.
                    log.debug("the disk detail:{}, the disk partition: {}", allDetails, partitionNames);

                    // get name of disk. \\.\PHYSICALDRIVE0 to PHYSICALDRIVE0
                    String diskName = StrUtil.replace(diskStore.getName(), "\\\\.\\", "");

                    // Keeps file-store entries whose stripped mount name is one of this disk's
                    // partition mount points. A store that matches no disk's partition is not
                    // counted anywhere.
                    JSONArray singleDiskPartitionDetails = getSingleDiskPartitionDetails(allDetails, partitionNames);
                    // Usage is summed in bytes first and converted to GB once per disk, not per
                    // partition.
                    Double diskTotalUsage = DateConvertUtil
                            .convertByteToGb(buildDiskTotalUsage(singleDiskPartitionDetails));
                    // Each disk's GB figure is added to the running total, which is rounded up at
                    // two decimals when the result is built.
                    totalUsage.updateAndGet(v -> v + diskTotalUsage);

                    return FacilityAttrDetail.builder()
                            .recordId(diskName)
                            .value(diskTotalUsage)
                            .build();
                })
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(BigDecimal.valueOf(totalUsage.get()).setScale(2, RoundingMode.UP).doubleValue())
                .attrDetails(attrDetails)
                .build();
    }

    /**
     * Gives each disk's used bytes as a percentage of its full size. attrData is the highest
     * per-disk percentage, not an average, and stays 0.0 when there are no disks.
     */
    public static FacilityAttrContent buildDiskTotalUsagePercentage() {
        List<HWDiskStore> diskStores = OshiUtil.getHardware().getDiskStores();
        JSONArray allDetails = buildAllDiskPartitionDetails();
        AtomicReference<Double> usagePercentage = new AtomicReference<>(0.00);
        List<FacilityAttrDetail> attrDetails = diskStores.stream()
                .map(diskStore -> {
                    // get all partitions name
                    List<String> partitionNames = OshiUtils.getPartitions(diskStore).stream()
                            .map(p -> StrUtil.replace(p.getMountPoint(), ":\\", ""))
                            .collect(Collectors.toList());
                    log.debug("the disk detail:{}, the disk partition: {}", allDetails, partitionNames);

                    // get name of disk. \\.\PHYSICALDRIVE0 to PHYSICALDRIVE0
                    String diskName = StrUtil.replace(diskStore.getName(), "\\\\.\\", "");

                    JSONArray singleDiskPartitionDetails = getSingleDiskPartitionDetails(allDetails, partitionNames);
                    // These are raw bytes, not GB, so they divide directly by diskStore.getSize().
                    long diskTotalUsage = buildDiskTotalUsage(singleDiskPartitionDetails);
                    // Divides to three decimals rounding down, then multiplies by 100: 250 of 1000
                    // bytes gives 0.250 and so 25.0, and 1 of 3 gives 0.333 and so 33.3. Math.max
                    // makes a size of 0 divide by 1.
                    double diskTotalUsagePercentage = BigDecimal.valueOf(diskTotalUsage)
                            .divide(BigDecimal.valueOf(
                                    Math.max(diskStore.getSize(), 1L)), 3, RoundingMode.FLOOR)
                            .multiply(BigDecimal.valueOf(100)).doubleValue();

                    // Keeps the largest percentage seen so far; the stream is sequential, so this
                    // check-then-set runs on one thread.
                    if (diskTotalUsagePercentage > usagePercentage.get()) {
                        usagePercentage.set(diskTotalUsagePercentage);
                    }

                    return FacilityAttrDetail.builder()
                            .recordId(diskName)
                            .value(diskTotalUsagePercentage)
                            .build();
                })
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(usagePercentage.get())
                .attrDetails(attrDetails)
                .build();
    }

    /**
     * For each disk, picks the partition with the highest usage percentage and records it under
     * the disk name. attrData joins the chosen drive letters with ",".
     */
    public static FacilityAttrContent buildDiskMostUsedPartition() {
        List<HWDiskStore> diskStores = OshiUtil.getHardware().getDiskStores();
        JSONArray allDetails = buildAllDiskPartitionDetails();
        List<String> attrData = new ArrayList<>();
        List<FacilityAttrDetail> attrDetails = diskStores.stream()
                .map(diskStore -> {
                    // get all partitions name
                    List<String> partitionNames = OshiUtils.getPartitions(diskStore).stream()
                            .map(p -> StrUtil.replace(p.getMountPoint(), ":\\", ""))
                            .collect(Collectors.toList());
                    log.debug("the disk detail:{}, the disk partition: {}", allDetails, partitionNames);

                    // get name of disk. \\.\PHYSICALDRIVE0 to PHYSICALDRIVE0
                    String diskName = StrUtil.replace(diskStore.getName(), "\\\\.\\", "");

                    JSONArray singleDiskPartitionDetails = getSingleDiskPartitionDetails(allDetails, partitionNames);
                    // A disk whose partitions match no file store gets an empty
                    // DiskPartitionDetails whose drive letter is null.
                    DiskPartitionDetails mostUsedPartitionDetail = getMostUsedPartitionDetail(
                            singleDiskPartitionDetails);
                    // Disks without a chosen partition still get a detail entry but add nothing to
                    // attrData.
                    if (mostUsedPartitionDetail.getDriveLetter() != null) {
                        attrData.add(mostUsedPartitionDetail.getDriveLetter());
                    }

                    return FacilityAttrDetail.builder()
                            .recordId(diskName)
                            .value(mostUsedPartitionDetail)
                            .build();
                })
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(attrData.stream().collect(Collectors.joining(",")))
                .attrDetails(attrDetails)
                .build();
    }

    /**
     * Builds a summary that lists each disk with its drive letters, plus one detail per partition.
     * Each detail maps the partition-usage item name to GB used and the percentage item name to
     * the percentage.
     */
    public static FacilityAttrContent buildDiskPartitionDetails() {
        List<HWDiskStore> diskStores = OshiUtil.getHardware().getDiskStores();
        JSONArray allDetails = buildAllDiskPartitionDetails();
        List<DiskPartitionDetails> allPartitionDetails = new ArrayList<>();
        String attrData = diskStores.stream()
                .map(diskStore -> {
                    // get all partitions name
                    List<String> partitionNames = OshiUtils.getPartitions(diskStore).stream()
                            .map(p -> StrUtil.replace(p.getMountPoint(), ":\\", ""))
                            .collect(Collectors.toList());
                    log.debug("the disk detail:{}, the disk partition: {}", allDetails, partitionNames);

                    // get name of disk. \\.\PHYSICALDRIVE0 to PHYSICALDRIVE0
                    String diskName = StrUtil.replace(diskStore.getName(), "\\\\.\\", "");

                    JSONArray singleDiskPartitionDetails = getSingleDiskPartitionDetails(allDetails, partitionNames);
                    List<DiskPartitionDetails> diskPartitionDetails = getDiskPartitionDetails(
                            singleDiskPartitionDetails);
                    // Gathered outside the stream so the details can be built after the summary
                    // string; a file store matched by more than one disk is added once per disk.
                    allPartitionDetails.addAll(diskPartitionDetails);
                    // The drive letters are joined with ": ", so disk PHYSICALDRIVE0 with C and D
                    // gives "PHYSICALDRIVE0 (C: D)", and disks are separated by "; ".
                    return diskName + " (" + diskPartitionDetails.stream()
                            .map(DiskPartitionDetails::getDriveLetter)
                            .collect(Collectors.joining(": "))
                            + ")";
                })
                .collect(Collectors.joining("; "));
        // distinct() drops repeats according to DiskPartitionDetails equality before each
        // partition becomes a detail keyed by its drive letter.
        return FacilityAttrContent.builder()
                .attrData(attrData)
                .attrDetails(allPartitionDetails.stream()
                        .distinct()
                        .map(info ->
                                FacilityAttrDetail.builder()
                                        .recordId(info.getDriveLetter())
                                        .value(MapUtil.builder(new HashMap<>())
                                                .put(FacilityAttributes.PARTITION_USAGE.getItemName(),
                                                        info.getPartitionUsage())
                                                .put(FacilityAttributes.PARTITION_USAGE_PERCENTAGE.getItemName(),
                                                        info.getPartitionUsagePercentage())
                                                .build())
                                        .build())
                        .collect(Collectors.toList()))
                .build();

    }

    /**
     * Converts each OSHI disk's read-byte counter, as reported at call time, to GB under the disk
     * name. The total is rounded up at two decimals.
     */
    public static FacilityAttrContent buildDiskTotalReadBytes() {
        List<HWDiskStore> diskStores = OshiUtil.getHardware().getDiskStores();
        AtomicReference<Double> totalReadBytes = new AtomicReference<>(0.00);
        List<FacilityAttrDetail> attrDetails = diskStores.stream()
                .map(diskStore -> {
                    String diskName = StrUtil.replace(diskStore.getName(), "\\\\.\\", "");
                    Double readBytes = DateConvertUtil.convertByteToGb(diskStore.getReadBytes());
                    totalReadBytes.updateAndGet(v -> v + readBytes);
                    return FacilityAttrDetail.builder()
                            .recordId(diskName)
                            .value(readBytes)
                            .build();
                })
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(BigDecimal.valueOf(totalReadBytes.get())
                        .setScale(2, RoundingMode.UP).doubleValue())
                .attrDetails(attrDetails)
                .build();
    }

    /**
     * Same as the read builder, but uses each disk's write-byte counter.
     */
    public static FacilityAttrContent buildDiskTotalWriteBytes() {
        List<HWDiskStore> diskStores = OshiUtil.getHardware().getDiskStores();
        AtomicReference<Double> totalWriteBytes = new AtomicReference<>(0.00);
        List<FacilityAttrDetail> attrDetails = diskStores.stream()
                .map(diskStore -> {
                    String diskName = StrUtil.replace(diskStore.getName(), "\\\\.\\", "");
                    Double writeBytes = DateConvertUtil.convertByteToGb(diskStore.getWriteBytes());
                    totalWriteBytes.updateAndGet(v -> v + writeBytes);
                    return FacilityAttrDetail.builder()
                            .recordId(diskName)
                            .value(writeBytes)
                            .build();
                })
                .collect(Collectors.toList());
        return FacilityAttrContent.builder()
                .attrData(BigDecimal.valueOf(totalWriteBytes.get())
                        .setScale(2, RoundingMode.UP).doubleValue())
                .attrDetails(attrDetails)
                .build();
    }

    /**
     * attrData lists every SMART disk as name(STATUS) joined by ";". Each detail turns the disk's
     * diskSmartInfoDetail lines into a map split at the first ":", so "Temperature:35" becomes key
     * "Temperature" with value "35". Two lines with the same text before the colon make
     * Collectors.toMap throw an IllegalStateException.
     */
    public static FacilityAttrContent buildDiskSmartStatus() {
        Map<String, String> diskSmartInfos = AttributeApplicationContext.getDiskSmartInfos();
        return FacilityAttrContent.builder()
                .attrData(diskSmartInfos.entrySet().stream()
                        .map(entry -> entry.getKey() + "(" + getSubDiskStatus(entry.getValue()).name() + ")")
                        .collect(Collectors.joining(";")))
                .attrDetails(diskSmartInfos.entrySet().stream()
                        .map(entry -> FacilityAttrDetail.builder()
                                .recordId(entry.getKey())
                                .value(JSONUtil.parseArray(JSONUtil.parseObj(entry.getValue())
                                                .getStr("diskSmartInfoDetail")).stream()
                                        .map(detail -> (String) detail)
                                        .collect(Collectors.toMap(detail -> StrUtil.subBefore(detail, ":", false),
                                                detail -> StrUtil.subAfter(detail, ":", false))))
                                .build())
                        .filter(detail -> {
                            // Drops a detail if it, or its value, is null.
                            if (Objects.isNull(detail) || Objects.isNull(detail.getValue())) {
                                return false;
                            }
                            // Drops disks whose detail array yields an empty map, so they appear
                            // in attrData but not in the details.
                            if (detail.getValue() instanceof Map && MapUtil.isEmpty((Map) detail.getValue())) {
                                return false;
                            }
                            return true;
                        })
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Checks the self-test first, so a disk that fails it is FAULT even when it also has abnormal
     * attributes. CAUTION is returned only when the self-test passes and the abnormal list has
     * entries.
     */
    private static DiskHealthStatus getSubDiskStatus(String smartDiskInfo) {
        JSONObject smartInfo = JSONUtil.parseObj(smartDiskInfo);
        // 硬盘自检不通过，磁盘故障
        if (!smartInfo.getBool("diskHealthSelfTest")) {
            return DiskHealthStatus.FAULT;
        }
        // 硬盘属性异常，磁盘故障预警，需要注意
        JSONArray abnormalInfos = smartInfo.getJSONArray("diskSmartAbnormalInfos");
        if (CollectionUtil.isNotEmpty(abnormalInfos)) {
            return DiskHealthStatus.CAUTION;
        }
        // 磁盘状态良好
        return DiskHealthStatus.GOOD;
    }

    /**
     * Builds one JSON object per OSHI file store, holding the drive letter (the mount with ":\"
     * removed), the used bytes and the usage percentage. Every usage builder filters this list per
     * disk.
     */
    private static JSONArray buildAllDiskPartitionDetails() {
        List<OSFileStore> fileStores = OshiUtil.getOs().getFileSystem().getFileStores();
        JSONArray partitionDetails = new JSONArray();
        for (OSFileStore fileStore : fileStores) {
            JSONObject partitionInfo = new JSONObject();
            partitionInfo.set(FacilityAttributes.DRIVE_LETTER.getItemName(),
                    StrUtil.replace(fileStore.getMount(), ":\\", ""));
            // Used bytes are total minus free, so a store of 500 total and 200 free gives 300.
            long usageSpace = fileStore.getTotalSpace() - fileStore.getFreeSpace();
            partitionInfo.set(FacilityAttributes.PARTITION_USAGE.getItemName(),
                    usageSpace);
            // Rounded up here, unlike the per-disk figure, which rounds down. Example: 1 of 3
            // bytes gives 0.334, which becomes 33.4. A store of size 0 gives 0.
            partitionInfo.set(FacilityAttributes.PARTITION_USAGE_PERCENTAGE.getItemName(),
                    BigDecimal.valueOf(usageSpace)
                            .divide(BigDecimal.valueOf(
                                    Math.max(fileStore.getTotalSpace(), 1L)), 3, RoundingMode.CEILING)
                            .multiply(BigDecimal.valueOf(100)).doubleValue());
            // Entries keep the file-store order reported by OSHI, which later filtering and max
            // selection follow.
            partitionDetails.add(partitionInfo);
        }
        return partitionDetails;
    }

    /**
     * Reads the fields by literal key names, so these must equal the FacilityAttributes item names
     * used when the objects were written. Usage is converted from bytes to GB; the percentage is
     * copied as stored.
     */
    private static List<DiskPartitionDetails> getDiskPartitionDetails(JSONArray singleDiskPartitionDetails) {
        return singleDiskPartitionDetails.stream()
                .map(detail -> (JSONObject) detail)
                .map(detail -> DiskPartitionDetails.builder()
                        .driveLetter(detail.getStr("driveLetter"))
                        .partitionUsage(DateConvertUtil.convertByteToGb(detail.getLong("partitionUsage")))
                        .partitionUsagePercentage(detail.getDouble("partitionUsagePercentage"))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Keeps the entries whose drive letter is in partitionNames and preserves their order in
     * allDetails. Each entry does a linear contains check, and an empty name list yields an empty
     * array.
     */
    private static JSONArray getSingleDiskPartitionDetails(JSONArray allDetails,
                                                           List<String> partitionNames) {
        JSONArray singleDiskPartitionDetails = new JSONArray();
        allDetails.stream()
                .map(detail -> (JSONObject) detail)
                .filter(detail -> partitionNames.contains(detail
                        .getStr(FacilityAttributes.DRIVE_LETTER.getItemName())))
                .forEach(singleDiskPartitionDetails::add);
        return singleDiskPartitionDetails;
    }

    /**
     * Adds up the used bytes of the given partitions; an empty array gives 0.
     */
    private static long buildDiskTotalUsage(JSONArray singleDiskPartitionDetails) {
        Long totalUsageSpace = 0L;
        for (int index = 0; index < singleDiskPartitionDetails.size(); index++) {
            JSONObject singleDiskPartitionDetail = singleDiskPartitionDetails.getJSONObject(index);
            totalUsageSpace += singleDiskPartitionDetail.getLong(FacilityAttributes.PARTITION_USAGE.getItemName());
        }
        return totalUsageSpace;
    }

    /**
     * Picks the entry with the highest usage percentage. Stream.max keeps the earlier entry on
     * ties, so among equal percentages the first file store listed wins.
     */
    private static DiskPartitionDetails getMostUsedPartitionDetail(JSONArray singleDiskPartitionDetails) {
        JSONObject partitionDetails = singleDiskPartitionDetails.stream()
                .map(detail -> (JSONObject) detail)
                .max(Comparator.comparingDouble(
                        detail -> detail.getDouble(FacilityAttributes.PARTITION_USAGE_PERCENTAGE.getItemName())
                ))
                .orElse(null);
        // No partitions leaves the result null, and an empty DiskPartitionDetails is returned with
        // every field unset.
        if (JSONUtil.isNull(partitionDetails)) {
            return DiskPartitionDetails.builder().build();
        }
        return DiskPartitionDetails.builder()
                .driveLetter(partitionDetails.getStr("driveLetter"))
                .partitionUsage(DateConvertUtil.convertByteToGb(partitionDetails.getLong("partitionUsage")))
                .partitionUsagePercentage(partitionDetails.getDouble("partitionUsagePercentage"))
                .build();
    }

    /**
     * 创建数据盘名称转换的map
     */
    public static Map<String, String> buildDiskNameConvertMap(List<String> smartNames, List<String> oshiNames) {
        // Pairs the i-th SMART name with the i-th OSHI name. When the counts differ, both lists
        // are cut to the shorter length, so smart [sda, sdb, sdc] and oshi [d0, d1] give {sda=d0,
        // sdb=d1} and sdc gets no pair.
        if (CollectionUtil.size(smartNames) != CollectionUtil.size(oshiNames)) {
            // 个数不一致，取最小盘个数，最坏结果为0，最好结果为两者较小值
            int size = Math.min(CollectionUtil.size(smartNames), CollectionUtil.size(oshiNames));
            smartNames = ListUtil.sub(smartNames, 0, size);
            oshiNames = ListUtil.sub(oshiNames, 0, size);
        }
        // The TreeMap sorts entries by SMART name for logging, but the pairs were already fixed by
        // list position above.
        Map<String, String> nameConvertMap = new TreeMap<>();
        for (int index = 0; index < smartNames.size(); index++) {
            nameConvertMap.put(smartNames.get(index), oshiNames.get(index));
        }
        return nameConvertMap;
    }

    public static FacilityAttrContent buildDiskTemp() {
        // Expects a comma-separated string of name:temperature entries with a ℃ suffix; a blank
        // result means no temperatures, so null is returned.
        String deviceTemps = DiskSmartUtil.getDeviceTemp(AttributeApplicationContext.getDiskSmartInfos());
        if (StringUtils.isBlank(deviceTemps)) {
            return null;
        }
        // Holds the highest temperature so far; it starts at 0, so zero or all-negative readings
        // end up reported as "unknown".
        AtomicInteger attrData = new AtomicInteger();
        List<FacilityAttrDetail> attrDetails = StrUtil.split(deviceTemps, ",").stream()
                .map(tempStr -> {
                    try {
                        // An entry without ":" makes info.get(1) throw, and a non-numeric value
                        // makes parseInt throw; both are caught below, and that entry is skipped.
                        List<String> info = StrUtil.split(tempStr, ":");
                        String diskName = info.get(0);
                        int deviceTemp = Integer.parseInt(StrUtil.replace(info.get(1), "℃", ""));
                        // For "sda:35℃,sdb:41℃" the details are sda=35 and sdb=41, and the maximum
                        // kept here is 41.
                        attrData.set(Math.max(attrData.get(), deviceTemp));
                        return FacilityAttrDetail.builder()
                                .recordId(diskName)
                                .value(deviceTemp)
                                .build();
                    } catch (Exception e) {
                        // Logs the failure and returns null so the filter drops just this entry
                        // and the others still parse.
                        log.error("parse disk temp error.", e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // When no entry parsed, the method returns null rather than an empty content, just as it
        // does for a blank temperature string.
        if (CollectionUtil.isEmpty(attrDetails)) {
            return null;
        }
        return FacilityAttrContent.builder()
                .attrData(attrData.get() == 0 ? "unknown" : attrData.get())
                .attrDetails(attrDetails)
                .build();
    }
}
