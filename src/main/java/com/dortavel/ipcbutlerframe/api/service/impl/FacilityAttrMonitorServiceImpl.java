/*
 * Answers monitoring queries about this machine's CPU, memory and disks, combining an in-memory
 * attribute cache, live readings and stored history. getMainFacilityAttr builds a summary from the
 * cache held by AttributeApplicationContext, or from the CPU and memory managers when that cache
 * is empty, and pairs SMART disk data with OSHI partitions and Sigar drive figures to describe
 * physical disks. getLatestFacilityAttrs turns cached values into a tree of FacilityAttr nodes
 * (root, record, field), optionally cut down to chosen paths. The history methods rebuild the same
 * tree from stored rows, drill down to a chosen child and feed either a down-sampled trend series
 * or a pie-chart count. Inserts and deletions are passed straight to the mapper.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.FacilityAttr;
import com.dortavel.ipcbutlercommon.common.entity.attr.DiskHealthStatus;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDataType;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.entity.attr.TimePeriods;
import com.dortavel.ipcbutlercommon.common.utils.OshiUtils;
import com.dortavel.ipcbutlercommon.common.vo.FacilityAttrBasicViewVo;
import com.dortavel.ipcbutlercommon.common.vo.FacilityAttrStatisticVo;
import com.dortavel.ipcbutlercommon.common.vo.FacilityAttrTrendVo;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlercommon.common.vo.LatestFacilityAttrsVo;
import com.dortavel.ipcbutlercommon.common.vo.MainFacilityAttrVo;
import com.dortavel.ipcbutlerframe.api.mapper.FacilityAttrMonitorMapper;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.attributes.manager.ICpuManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IMemoryManager;
import com.dortavel.ipcbutlerframe.attributes.processors.AttrCacheAndSave;
import com.dortavel.ipcbutlerframe.attributes.utils.DiskSmartUtil;
import com.dortavel.ipcbutlerframe.attributes.utils.SigarUtil;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerframe.system.AttrReportTask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FacilityAttrMonitorServiceImpl implements IFacilityAttrMonitorService {

    private static final Logger log = LoggerFactory.getLogger(FacilityAttrMonitorServiceImpl.class);
    @Resource
    private FacilityAttrMonitorMapper facilityAttrMonitorMapper;

    @Resource
    private AttrReportTask attrReportTask;

    /**
     * Supplies the per-attribute cache timestamps that buildLatestFacilityAttrs prefers over the
     * global collection time.
     */
    @Resource
    private AttrCacheAndSave attrCacheAndSave;

    /**
     * Used only by getMainFacilityAttr, to read CPU values live when the attribute cache is empty.
     */
    @Resource
    private ICpuManager cpuManager;

    /**
     * Used only by getMainFacilityAttr, to read memory values live when the attribute cache is
     * empty.
     */
    @Resource
    private IMemoryManager memoryManager;

    @Resource
    private IDiskManager diskManager;

    @Override
    public void addFacilityAttr(FacilityAttr facilityAttr) {
        facilityAttrMonitorMapper.addFacilityAttr(facilityAttr);
    }


    @Override
    public MainFacilityAttrVo getMainFacilityAttr() {
        // The cache is keyed by FacilityAttributes item names and may be null or empty before the
        // first collection has completed.
        Map<String, FacilityAttrContent> cacheData = AttributeApplicationContext.getInstance().getCacheNewData();
        log.debug("\n \tcacheData:{}", cacheData);

        // SMART data maps a disk name to that disk's JSON text. When the context holds none, it is
        // read directly. If that read fails, the map stays empty and buildSubDisk then reports no
        // sub-disks.
        Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
        if (MapUtil.isEmpty(diskInfoFromSmart)) {
            try {
                diskInfoFromSmart = DiskSmartUtil.getDiskInfoFromSmart();
            } catch (Exception e) {
                log.error("get diskInfoFromSmart error.", e);
            }
        }

        // With nothing cached, each figure is read live. The resulting view has the same shape as
        // the one built from the cache.
        if (MapUtil.isEmpty(cacheData)) {
            double memoryOccupyRate = (Double) memoryManager.getMemoryOccupyRate().getAttrData();
            String memoryCap = memoryManager.getMemoryCap().getAttrData() + "GB";
            String diskCapStr = SigarUtil.getDiskCap();
            String diskFreeStr = SigarUtil.getDiskFree();

            Double cpuFrequency = (Double) cpuManager.getCpuFrequency().getAttrData();
            // CPU load arrives as an Integer and is widened to double, because the view's field is
            // a Double.
            Double cpuLoad = (double) ((Integer)cpuManager.getCpuLoad().getAttrData()).intValue();
            Integer cpuTemp = (Integer) cpuManager.getCpuTemp().getAttrData();

            MainFacilityAttrVo cacheEmpty = MainFacilityAttrVo.builder()
                    .cpuLoad(cpuLoad)
                    .cpuFrequency(cpuFrequency)
                    .cpuTemp(cpuTemp)
                    .memoryOccupyRate(memoryOccupyRate)
                    .memoryAvailable(parseMemoryAvailable(memoryOccupyRate, memoryCap))
                    .memoryCap(memoryCap)
                    .subDisks(buildSubDisk(diskCapStr, diskFreeStr, diskInfoFromSmart))
                    .build();
            log.debug("\n \tcacheData isEmpty IntegratedOshiUtil.getCpuFrequency():{}, cacheEmpty {}", cpuFrequency, cacheEmpty);
            return cacheEmpty;
        }
        // Values are looked up by item name. The casts expect rates and frequency cached as
        // Double, and load and temperature as Integer. The "GB" suffix makes the capacity
        // parseable by parseMemoryAvailable.
        double memoryOccupyRate = (Double) cacheData.get(FacilityAttributes.MEMORY_OCCUPY_RATE.getItemName()).getAttrData();
        String memoryCap = cacheData.get(FacilityAttributes.MEMORY_CAP.getItemName()).getAttrData() + "GB";
        // Disk figures come from Sigar on both paths, even when the rest of the view comes from
        // the cache.
        String diskCapStr = SigarUtil.getDiskCap();
        String diskFreeStr = SigarUtil.getDiskFree();

        MainFacilityAttrVo fromCache = MainFacilityAttrVo.builder()
                .cpuLoad((double) ((Integer) cacheData.get(FacilityAttributes.CPU_LOAD.getItemName()).getAttrData()).intValue())
                .cpuFrequency((Double) cacheData.get(FacilityAttributes.CPU_FREQUENCY.getItemName()).getAttrData())
                .cpuTemp((Integer) cacheData.get(FacilityAttributes.CPU_TEMP.getItemName()).getAttrData())
                .memoryOccupyRate(memoryOccupyRate)
                .memoryAvailable(parseMemoryAvailable(memoryOccupyRate, memoryCap))
                .memoryCap(memoryCap)
                .subDisks(buildSubDisk(diskCapStr, diskFreeStr, diskInfoFromSmart))
                .build();
        log.debug("\n \tcacheData notEmpty fromCache:{}", fromCache);
        return fromCache;
    }

    /**
     * Returns the capacity times (100 - the occupy rate) over 100, rounded up at two decimals and
     * then truncated to whole bytes. For example, "16GB" at 25.0 gives three quarters of 16GB. If the
     * capacity cannot be parsed, it returns an empty string rather than failing the overview.
     */
    private String parseMemoryAvailable(double memoryOccupyRate, String memoryCap) {
        try {
            // Spaces are removed first so that a capacity such as "16 GB" parses as "16GB".
            return DataSizeUtil.format(BigDecimal.valueOf(DataSizeUtil.parse(StrUtil.replace(memoryCap, " ", "")))
                    .multiply(BigDecimal.valueOf(100 - memoryOccupyRate))
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.UP)
                    .longValue());
        } catch (Exception e) {
            log.error("parseMemoryAvailable error.", e);
            return "";
        }
    }

    /**
     * Turns Sigar's capacity JSON, keyed by drive label with a "盘" suffix, into drive letter →
     * bytes. For example, {"C盘":"100 GB"} becomes C mapped to 100 GB in bytes. Spaces are removed
     * so that DataSizeUtil.parse accepts the text.
     */
    private Map<String, Long> parseDiskCap(String diskCapStr) {
        JSONObject diskCapObj = JSONUtil.parseObj(diskCapStr);
        Map<String, Long> disksCap = new HashMap<>();
        for (Map.Entry<String, Object> diskCapEntry : diskCapObj.entrySet()) {
            disksCap.put(
                    StrUtil.replace(diskCapEntry.getKey(), "盘", ""),
                    DataSizeUtil.parse(StrUtil.replace(String.valueOf(diskCapEntry.getValue()), " ", ""))
            );
        }
        return disksCap;
    }

    /**
     * Turns Sigar's usage JSON into drive letter → percent. For example, {"D盘":"37.5%"} becomes D
     * → 37.5. The keys match those of parseDiskCap, so the two maps can be joined by letter.
     */
    private Map<String, Double> parseDiskUsage(String diskFreeStr) {
        JSONObject disksUsageObj = JSONUtil.parseObj(diskFreeStr);
        Map<String, Double> disksUsage = new HashMap<>();
        for (Map.Entry<String, Object>  disksUsageEntry : disksUsageObj.entrySet()) {
            disksUsage.put(
                    StrUtil.replace(disksUsageEntry.getKey(), "盘", ""),
                    Double.valueOf(StrUtil.replace(String.valueOf(disksUsageEntry.getValue()), "%", ""))
            );
        }
        return disksUsage;
    }

    /**
     * Pairs SMART disk names with OSHI disk stores by their position in each map's key order,
     * since the two sources name disks differently. Each paired disk's partitions are then summed
     * from the per-letter Sigar figures. Any failure outside the per-disk loop yields an empty
     * list instead of an error.
     */
    private List<MainFacilityAttrVo.SubDiskVo> buildSubDisk(String diskCapStr, String diskFreeStr, Map<String, String> diskInfoFromSmart) {

        try {
            Map<String, List<String>> partitionDetail = OshiUtils.getDiskStoresPartitionDetail();

            // Without both SMART data and a partition layout, disks cannot be paired, so no
            // sub-disks are shown.
            if (CollectionUtil.isEmpty(diskInfoFromSmart) || CollectionUtil.isEmpty(partitionDetail)) {
                // 不展示子盘
                return Collections.emptyList();
            }

            List<String> smartNames = diskInfoFromSmart.keySet().stream().collect(Collectors.toList());
            List<String> oshiNames = partitionDetail.keySet().stream().collect(Collectors.toList());
            // When the counts differ, both sides are cut to the shorter length. The surplus
            // entries are removed from the maps passed in. For example, with three SMART names and
            // two OSHI stores, the third SMART name is dropped, so the loop below visits only
            // paired disks.
            if (CollectionUtil.size(smartNames) != CollectionUtil.size(oshiNames)) {
                int size = Math.min(CollectionUtil.size(smartNames), CollectionUtil.size(oshiNames));

                List<String> newSmartNames = ListUtil.sub(smartNames, 0, size);
                List<String> newOshiNames = ListUtil.sub(oshiNames, 0, size);

                smartNames.stream()
                        .filter(name -> !CollectionUtil.contains(newSmartNames, name))
                        .forEach(diskInfoFromSmart::remove);
                oshiNames.stream()
                        .filter(name -> !CollectionUtil.contains(newOshiNames, name))
                        .forEach(partitionDetail::remove);
                smartNames = newSmartNames;
                oshiNames = newOshiNames;
            }

            Map<String, Long> diskCap = parseDiskCap(diskCapStr);
            Map<String, Double> diskUsage = parseDiskUsage(diskFreeStr);

            // Maps a SMART name to the OSHI name at the same index. The TreeMap's sorting does not
            // affect the pairing, which was fixed by list position above.
            Map<String, String> nameConvertMap = new TreeMap<>();
            for (int index = 0; index < smartNames.size(); index++) {
                nameConvertMap.put(smartNames.get(index), oshiNames.get(index));
            }

            List<MainFacilityAttrVo.SubDiskVo> subDiskVos = new ArrayList<>();

            // A failure on one disk is logged and skips only that disk; the other disks are still
            // built.
            for (Map.Entry<String, String> smartInfoEntry : diskInfoFromSmart.entrySet()) {
                try {
                    // Partition strings carry a drive-letter root. Helper methods strip ":\" from
                    // them, so for example "C:\" becomes the Sigar key "C".
                    List<String> partitions = partitionDetail.get(nameConvertMap.get(smartInfoEntry.getKey()));

                    Long subDiskCap = buildSubDiskCap(diskCap, partitions);
                    Long subDiskUsed = buildSubDiskUsed(diskUsage, diskCap, partitions);

                    // Usage is used over capacity, rounded up at four decimals, then times 100.
                    // For example, 50 used of 200 gives 0.2500, which becomes 25.00. A zero
                    // capacity makes the division throw, and the catch below skips that disk.
                    MainFacilityAttrVo.SubDiskVo diskVo = MainFacilityAttrVo.SubDiskVo.builder()
                            .subDiskName(smartInfoEntry.getKey())
                            .subDiskUsage(
                                    BigDecimal.valueOf(subDiskUsed)
                                            .divide(BigDecimal.valueOf(subDiskCap), 4, RoundingMode.UP)
                                            .multiply(BigDecimal.valueOf(100))
                                            .doubleValue()
                            )
                            .subDiskUsed(DataSizeUtil.format(subDiskUsed))
                            .subDiskCap(DataSizeUtil.format(subDiskCap))
                            .subDiskTemp(getDiskTemp(smartInfoEntry.getValue()))
                            .subDiskStatus(getSubDiskStatus(smartInfoEntry.getValue()).name())
                            .logicalDisks(buildLogicalDisk(diskUsage, diskCap, partitions))
                            .build();
                    subDiskVos.add(diskVo);
                } catch (Exception e) {
                    log.error("build sub disk info error.", e);
                }
            }
            return subDiskVos;
        } catch (Exception e) {
            log.error("buildSubDisk error.", e);
        }
        return Collections.emptyList();
    }

    /**
     * Sums the capacities of the disk's partitions. A letter missing from the Sigar data counts as
     * 0.
     */
    private Long buildSubDiskCap(Map<String, Long> diskCap, List<String> partitions) {
        long totalCap = 0L;
        for (String partition : partitions) {
            totalCap += diskCap.getOrDefault(StrUtil.replace(partition, ":\\", ""), 0L);
        }
        return totalCap;
    }

    /**
     * Per partition, the used bytes are capacity times percent over 100, rounded down; for
     * example, 200 bytes at 37.5 gives 75. Unlike buildSubDiskCap, there is no default here, so a
     * letter missing from either map throws and the caller skips that disk.
     */
    private Long buildSubDiskUsed(Map<String, Double> diskUsage, Map<String, Long> diskCap, List<String> partitions) {
        long totalUsed = 0L;
        for (String partition : partitions) {
            String logicName = StrUtil.replace(partition, ":\\", "");
            totalUsed += BigDecimal.valueOf(diskCap.get(logicName))
                    .multiply(BigDecimal.valueOf(diskUsage.get(logicName)))
                    .divide(BigDecimal.valueOf(100), RoundingMode.DOWN).longValue();
        }
        return totalUsed;
    }

    /**
     * Reads the integer "diskTemp" field from the disk's SMART JSON text.
     */
    private Integer getDiskTemp(String smartDiskInfo) {
        JSONObject diskInfoFromJson = JSONUtil.parseObj(smartDiskInfo);
        return diskInfoFromJson.getInt("diskTemp");
    }

    /**
     * Checks are made in order of severity, so a failed self-test reports FAULT even if abnormal
     * attributes are also listed. Any abnormal entry gives CAUTION; otherwise the status is GOOD.
     */
    private DiskHealthStatus getSubDiskStatus(String smartDiskInfo) {
        JSONObject smartInfo = JSONUtil.parseObj(smartDiskInfo);
        if (!smartInfo.getBool("diskHealthSelfTest")) {
            return DiskHealthStatus.FAULT;
        }
        JSONArray abnormalInfos = smartInfo.getJSONArray("diskSmartAbnormalInfos");
        if (CollectionUtil.isNotEmpty(abnormalInfos)) {
            return DiskHealthStatus.CAUTION;
        }
        return DiskHealthStatus.GOOD;
    }

    /**
     * Builds one entry per partition, named by drive letter plus "盘". Usage is Sigar's percent,
     * and the used size is computed as in buildSubDiskUsed. A letter missing from either map
     * throws into the caller's per-disk catch.
     */
    private List<MainFacilityAttrVo.LogicalDiskVo> buildLogicalDisk(Map<String, Double> diskUsage, Map<String, Long> diskCap, List<String> partitions) {
        List<MainFacilityAttrVo.LogicalDiskVo> logicalDiskVos = new ArrayList<>();
        for (String partition : partitions) {

            String partitionName = StrUtil.replace(partition, ":\\", "");
            MainFacilityAttrVo.LogicalDiskVo logicalDiskVo =
                    MainFacilityAttrVo.LogicalDiskVo.builder()
                            .logicalDiskName(partitionName + "盘")
                            .logicalDiskUsage(diskUsage.get(partitionName))
                            .logicalDiskUsed(DataSizeUtil.format(
                                    BigDecimal.valueOf(diskCap.get(partitionName))
                                            .multiply(BigDecimal.valueOf(diskUsage.get(partitionName)))
                                            .divide(BigDecimal.valueOf(100), RoundingMode.DOWN).longValue()))
                            .logicalDiskCap(DataSizeUtil.format(diskCap.get(partitionName)))
                            .build();
            logicalDiskVos.add(logicalDiskVo);
        }
        return logicalDiskVos;
    }

    /**
     * Returns the whole cached tree when attrNames is blank. Otherwise it takes paths of the form
     * "root>child>grandchild" separated by "|", matched against display names (attrName), not
     * identifiers. Each path yields its own copied root carrying only the chosen branch. Any
     * exception returns null.
     */
    @Override
    public LatestFacilityAttrsVo getLatestFacilityAttrs(String attrNames) {
        try {
            // The SMART status children are filled in before buildFacilityAttrKey runs, because
            // that step may blank the long status text of the root.
            LatestFacilityAttrsVo latestFacilityAttrsVo = handleLatestFacilityAttrsVo(buildLatestFacilityAttrs());
            List<FacilityAttr> facilityAttrs = latestFacilityAttrsVo.getFacilityAttrs();
            // Keys and data units are assigned on the source tree before filtering, so that the
            // copies made below inherit them.
            facilityAttrs.forEach(attr -> buildFacilityAttrKey(attr, ""));
            if (StrUtil.isBlank(attrNames)) {
                return latestFacilityAttrsVo;
            }
            // For example, "CPU>Core1|Memory" gives [["CPU","Core1"],["Memory"]]. Whitespace is
            // trimmed around each "|" segment but not around the names split at ">".
            List<List<String>> attrNamesList = parseAttrNameList(attrNames);
            List<FacilityAttr> newFacilityAttrs = new ArrayList<>();
            for (List<String> names : attrNamesList) {
                if (CollectionUtil.isEmpty(names)) {
                    continue;
                }
                String rootName = names.get(0);
                Optional<FacilityAttr> attrOptional = facilityAttrs.stream()
                        .filter(attr -> StrUtil.equals(rootName, attr.getAttrName()))
                        .findFirst();
                if (!attrOptional.isPresent()) {
                    continue;
                }

                FacilityAttr facilityAttr = attrOptional.get();
                FacilityAttr newParentAttr = copyFacilityAttr(facilityAttr);
                newFacilityAttrs.add(newParentAttr);

                List<FacilityAttr> children = facilityAttr.getChildren();
                // When a name is not found, the level is not advanced, so the next name is tried
                // against the same children. The walk stops once a matched node has no children.
                for (int index = 1; index < names.size(); index++) {
                    if (CollectionUtil.isEmpty(children)) {
                        break;
                    }
                    int theIndex = index;
                    Optional<FacilityAttr> childOptional = children
                            .stream()
                            .filter(attr -> StrUtil.equals(names.get(theIndex), attr.getAttrName()))
                            .findFirst();
                    if (childOptional.isPresent()) {
                        FacilityAttr child = childOptional.get();
                        FacilityAttr newChildAttr = copyFacilityAttr(child);
                        // Each copied parent gets exactly one child, the one on the requested
                        // path, and the walk continues from that copy.
                        newParentAttr.setChildren(Collections.singletonList(newChildAttr));
                        newParentAttr = newChildAttr;
                        children = child.getChildren();
                    }
                }

            }
            latestFacilityAttrsVo.setFacilityAttrs(newFacilityAttrs);
            return latestFacilityAttrsVo;
        } catch (Exception e) {
            log.warn("get latest facility attrs error.", e);
            return null;
        }
    }
    private List<List<String>> parseAttrNameList(String attrNames) {
        List<String> attrNameList = StrUtil.split(attrNames, "|");
        return attrNameList.stream()
                .map(CharSequenceUtil::trim)
                .map(names -> StrUtil.split(names, ">"))
                .collect(Collectors.toList());
    }

    /**
     * Children are not copied, so getLatestFacilityAttrs can attach only the branch a path
     * selects.
     */
    private FacilityAttr copyFacilityAttr(FacilityAttr sourceAttr) {
        return FacilityAttr.builder()
                .attrName(sourceAttr.getAttrName())
                .attrIdentifier(sourceAttr.getAttrIdentifier())
                .key(sourceAttr.getKey())
                .upsertTime(sourceAttr.getUpsertTime())
                .dataUnit(sourceAttr.getDataUnit())
                .attrData(sourceAttr.getAttrData())
                .attrDetails(sourceAttr.getAttrDetails())
                .build();
    }

    /**
     * Sets the key to the identifier. A known identifier gets its own unit; otherwise the node
     * inherits the unit of its parent, and the roots start from "". The call recurses into
     * children with this node's resolved unit.
     */
    private void buildFacilityAttrKey(FacilityAttr attr, String parentDataUnit) {
        attr.setKey(attr.getAttrIdentifier());
        FacilityAttributes collectItem = FacilityAttributes.getCollectItemByIdentifier(attr.getAttrIdentifier());
        if (collectItem != FacilityAttributes.UNDEFINED) {
            attr.setDataUnit(collectItem.getDataUnit());
        } else {
            attr.setDataUnit(parentDataUnit);
        }

        List<FacilityAttr> children = attr.getChildren();

        if (CollectionUtil.isEmpty(children)) {
            return;
        }

        String attrData = attr.getAttrData();
        // Data longer than 200 characters is cleared only on nodes that have children, since those
        // children already carry the detail. Leaves keep their data because of the return above.
        if (StrUtil.length(attrData) > 200) {
            attr.setAttrData("");
        }

        children.forEach(child -> buildFacilityAttrKey(child, attr.getDataUnit()));
    }

    /**
     * Each cached entry becomes a root. With no details, the root is a leaf. With one detail, the
     * fields of that detail's value become children of the root. With several details, there is
     * one second-level node per recordId, and each has its own field children. The time used is
     * the attribute's own cache time when recorded, else the global collection time.
     */
    public LatestFacilityAttrsVo buildLatestFacilityAttrs() {
        Map<String, FacilityAttrContent> cacheData =
                AttributeApplicationContext.getInstance().getCacheNewData();
        Long latestCollectionTime = AttributeApplicationContext.getInstance().getCollectionTime();
        Map<String, Long> cacheAttrTimeRecord = attrCacheAndSave.getCacheAttrTimeRecord();
        List<FacilityAttr> facilityAttrs = new ArrayList<>();

        if (cacheData == null) {
            cacheData = new HashMap<>();
        }


        cacheData.forEach((attrKey, attrValue) -> {
            // Entries whose identifier resolves to a blank description are left out of the tree.
            if (StrUtil.isBlank(FacilityAttributes.getCollectItemByIdentifier(attrKey).getItemDesc())) {
                return;
            }
            if (Objects.isNull(attrValue)) {
                return;
            }
            Long cacheTime = cacheAttrTimeRecord.get(attrKey);
            Long collectionTime = Objects.nonNull(cacheTime) ? cacheTime : latestCollectionTime;
            FacilityAttr firstLevelAttr = FacilityAttr.builder()
                    .attrName(FacilityAttributes.getCollectItemByIdentifier(attrKey).getItemDesc())
                    .attrIdentifier(attrKey)
                    .attrData(String.valueOf(attrValue.getAttrData()))
                    .upsertTime(collectionTime)
                    .build();

            List<FacilityAttrDetail> attrContents = attrValue.getAttrDetails();
            if (CollectionUtil.isEmpty(attrContents)) {
                facilityAttrs.add(firstLevelAttr);
                return;
            }
            // The details are rebuilt from their JSON text so that object values arrive as Hutool
            // JSONObject, the form buildChildren tests for.
            attrContents = JSONUtil.toList(JSONUtil.toJsonStr(attrContents), FacilityAttrDetail.class);
            if (attrContents.size() == 1) {
                FacilityAttrDetail content = attrContents.get(0);
                buildChildren(collectionTime, firstLevelAttr, content);
            } else {
                List<FacilityAttr> children = new ArrayList<>();
                for (FacilityAttrDetail attrContent : attrContents) {
                    FacilityAttr secondLevelAttr = FacilityAttr.builder()
                            .attrName(attrContent.getRecordId())
                            .attrIdentifier(attrContent.getRecordId())
                            .upsertTime(collectionTime)
                            .build();
                    buildChildren(collectionTime, secondLevelAttr, attrContent);
                    children.add(secondLevelAttr);
                }
                firstLevelAttr.setChildren(children);
            }
            facilityAttrs.add(firstLevelAttr);
        });

        return LatestFacilityAttrsVo.builder().facilityAttrs(facilityAttrs)
                .upsertTime(latestCollectionTime).build();
    }

    /**
     * When the detail value is a JSON object, each field becomes a child named by its
     * FacilityAttributes description, falling back to the raw key. For example, {"temp":40} yields
     * a child "temp" with data "40". The parent's data is filled with the object's JSON only when
     * it is still blank. A non-object value replaces the parent's data with its text.
     */
    private void buildChildren(Long collectionTime, FacilityAttr parentLevelAttr, FacilityAttrDetail content) {
        Object firstLevelValue = content.getValue();
        if (firstLevelValue instanceof JSONObject) {
            JSONObject firstLevelValueObj = (JSONObject) firstLevelValue;
            if (StrUtil.isBlank(parentLevelAttr.getAttrData())) {
                parentLevelAttr.setAttrData(JSONUtil.toJsonStr(firstLevelValueObj));
            }

            parentLevelAttr.setChildren(
                    firstLevelValueObj
                            .entrySet()
                            .stream()
                            .map(entry -> FacilityAttr.builder()
                                    .attrName(StrUtil.blankToDefault(
                                            FacilityAttributes
                                                    .getCollectItemByIdentifier(entry.getKey()).getItemDesc(),
                                            entry.getKey()
                                    ))
                                    .attrIdentifier(entry.getKey())
                                    .upsertTime(collectionTime)
                                    .attrData(String.valueOf(entry.getValue()))
                                    .build())
                            .collect(Collectors.toList()));
        } else {
            parentLevelAttr.setAttrData(String.valueOf(firstLevelValue));
        }
    }

    // 处理 diskSmartStatus 标识
    private LatestFacilityAttrsVo handleLatestFacilityAttrsVo(LatestFacilityAttrsVo attrsVo) {
        List<FacilityAttr> facilityAttrs = attrsVo.getFacilityAttrs();
        facilityAttrs.forEach(this::handleDiskSmartStatus);
        return attrsVo;
    }

    /**
     * Applies only to the disk SMART status root. Its data is a ";"-separated list whose entries
     * start with a child's identifier. For example, with data "sdaGOOD;sdbCAUTION", the child
     * "sda" gets "GOOD". The replace removes every occurrence of the identifier, not only the
     * leading one.
     */
    private void handleDiskSmartStatus(FacilityAttr attr) {
        if (!StrUtil.equals(attr.getAttrIdentifier(), FacilityAttributes.DISK_SMART_STATUS.getItemName())) {
            return;
        }
        List<FacilityAttr> children = attr.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            return;
        }
        String attrData = attr.getAttrData();
        List<String> attrDataList = StrUtil.split(attrData, ";");
        children.forEach(child -> {
            attrDataList.forEach(status -> {
                if (StrUtil.startWith(status, child.getAttrIdentifier())) {
                    child.setAttrData(StrUtil.replace(status, child.getAttrIdentifier(), ""));
                }
            });
        });
    }

    /**
     * Returns null when no root identifier is given. Each stored row in the period is rebuilt into
     * the same tree shape as buildLatestFacilityAttrs produces, and then narrowed to the second
     * and third identifiers. Each row is reduced to time, value and the unit from getDataUnit.
     */
    @Override
    public List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String firstAttrIdentifier,
                                                               String secondAttrIdentifier,
                                                               String thirdAttrIdentifier,
                                                               TimePeriods timePeriod) {
        if (StrUtil.isBlank(firstAttrIdentifier)) {
            return null;
        }
        TimePeriods.TimeField timeField = TimePeriods.getTimeField(timePeriod);

        List<HistoryFacilityAttrVo> historyFacilityAttrs =
                facilityAttrMonitorMapper.getHistoryFacilityAttrs(firstAttrIdentifier,
                        timeField.getBeginTime(), timeField.getEndTime());
        String dataUnit = getDataUnit(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);
        return historyFacilityAttrs.stream()
                .map(attrVo -> {
                    String attrValue = attrVo.getOriginalValue();
                    String valueDetail = attrVo.getValueDetail();
                    Long collectionTime = attrVo.getCollectionTime();

                    FacilityAttr firstLevelAttr = FacilityAttr.builder().
                            attrName(FacilityAttributes.getCollectItemByIdentifier(firstAttrIdentifier).getItemDesc())
                            .attrIdentifier(firstAttrIdentifier)
                            .attrData(attrValue)
                            .upsertTime(collectionTime)
                            .build();
                    // Rows without a JSON-array detail stay leaves holding their stored original
                    // value.
                    if (!JSONUtil.isJsonArray(valueDetail)) {
                        return firstLevelAttr;
                    }

                    List<FacilityAttrDetail> attrContents = JSONUtil.toList(valueDetail, FacilityAttrDetail.class);

                    if (CollectionUtil.isEmpty(attrContents)) {
                        log.warn("the attr contents is empty.");
                    } else if (attrContents.size() == 1) {
                        FacilityAttrDetail content = attrContents.get(0);
                        buildChildren(collectionTime, firstLevelAttr, content);
                    } else {
                        List<FacilityAttr> children = new ArrayList<>();
                        for (FacilityAttrDetail attrContent : attrContents) {
                            FacilityAttr secondLevelAttr = FacilityAttr.builder()
                                    .attrName(attrContent.getRecordId())
                                    .attrIdentifier(attrContent.getRecordId())
                                    .upsertTime(collectionTime)
                                    .build();
                            buildChildren(collectionTime, secondLevelAttr, attrContent);
                            children.add(secondLevelAttr);
                        }
                        firstLevelAttr.setChildren(children);
                    }
                    return firstLevelAttr;
                })
                .map(attr -> {
                    // The drill-down matches identifiers, not display names. A missing child
                    // leaves the current node in place, so the value falls back to the data of the
                    // higher level.
                    if (StrUtil.isBlank(secondAttrIdentifier) || Objects.isNull(attr)) {
                        return attr;
                    }
                    List<FacilityAttr> children = attr.getChildren();
                    if (CollectionUtil.isEmpty(children)) {
                        return attr;
                    }
                    return children.stream()
                            .filter(child -> StrUtil.equals(child.getAttrIdentifier(), secondAttrIdentifier))
                            .findFirst().orElse(attr);
                })
                .map(attr -> {
                    if (StrUtil.isBlank(thirdAttrIdentifier) || Objects.isNull(attr)) {
                        return attr;
                    }
                    List<FacilityAttr> children = attr.getChildren();
                    if (CollectionUtil.isEmpty(children)) {
                        return attr;
                    }
                    return children.stream()
                            .filter(child -> StrUtil.equals(child.getAttrIdentifier(), thirdAttrIdentifier))
                            .findFirst().orElse(attr);
                })
                .map(attr -> HistoryFacilityAttrVo.builder()
                        .collectionTime(attr.getUpsertTime())
                        .originalValue(attr.getAttrData())
                        .dataUnit(dataUnit)
                        .build()
                )
                .collect(Collectors.toList());
    }

    @Override
    public List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String attrIdentifier, Long beginTime, Long endTime) {
        return facilityAttrMonitorMapper.getHistoryFacilityAttrs(attrIdentifier, beginTime, endTime);
    }

    @Override
    public HistoryFacilityAttrVo getLastOneHistoryFacilityAttrs(String attrIdentifier) {
        return facilityAttrMonitorMapper.getLastOneHistoryFacilityAttrs(attrIdentifier);
    }

    /**
     * The unit is taken from the most specific identifier given, falling back to a coarser one
     * while it is blank. For example, if the third identifier has no unit and the second has "%",
     * the result is "%".
     */
    private String getDataUnit(String firstAttrIdentifier,
                               String secondAttrIdentifier, String thirdAttrIdentifier) {
        String dataUnit = null;
        if (StrUtil.isNotBlank(thirdAttrIdentifier)) {
            dataUnit = FacilityAttributes.getCollectItemByIdentifier(thirdAttrIdentifier).getDataUnit();
        }
        if (StrUtil.isBlank(dataUnit) && StrUtil.isNotBlank(secondAttrIdentifier)) {
            dataUnit = FacilityAttributes.getCollectItemByIdentifier(secondAttrIdentifier).getDataUnit();
        }
        if (StrUtil.isBlank(dataUnit) && StrUtil.isNotBlank(firstAttrIdentifier)) {
            dataUnit = FacilityAttributes.getCollectItemByIdentifier(firstAttrIdentifier).getDataUnit();
        }
        return dataUnit;
    }

    /**
     * JSON counts as not specific here, so the type falls back to a coarser identifier while it is
     * JSON. It stays JSON if every level given resolves to JSON.
     */
    private FacilityAttrDataType getDataType(String firstAttrIdentifier,
                                             String secondAttrIdentifier, String thirdAttrIdentifier) {
        FacilityAttrDataType dataType = FacilityAttrDataType.JSON;
        if (StrUtil.isNotBlank(thirdAttrIdentifier)) {
            dataType = FacilityAttributes.getCollectItemByIdentifier(thirdAttrIdentifier).getDataType();
        }
        if (dataType == FacilityAttrDataType.JSON && StrUtil.isNotBlank(secondAttrIdentifier)) {
            dataType = FacilityAttributes.getCollectItemByIdentifier(secondAttrIdentifier).getDataType();
        }
        if (dataType == FacilityAttrDataType.JSON && StrUtil.isNotBlank(firstAttrIdentifier)) {
            dataType = FacilityAttributes.getCollectItemByIdentifier(firstAttrIdentifier).getDataType();
        }
        return dataType;
    }

    /**
     * The data type decides the view: a trend line for trend types, a pie chart for statistic
     * types, and an empty basic view for anything else.
     */
    @Override
    public FacilityAttrBasicViewVo getFacilityAttrView(String firstAttrIdentifier,
                                                       String secondAttrIdentifier, String thirdAttrIdentifier,
                                                       TimePeriods timePeriod) {
        FacilityAttrDataType dataType = getDataType(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);
        if (FacilityAttrDataType.TREND_ATTR_DATA_TYPE.contains(dataType)) {
            return getFacilityAttrTrend(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod);
        } else if (FacilityAttrDataType.STATISTIC_ATTR_DATA_TYPE.contains(dataType)) {
            return getFacilityAttrStatistic(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod);
        }
        return new FacilityAttrBasicViewVo();
    }

    /**
     * Counts the rows per distinct value text. For example, GOOD, GOOD, FAULT gives slices GOOD 2
     * and FAULT 1. The slice order follows the grouping map's iteration order.
     */
    private FacilityAttrStatisticVo getFacilityAttrStatistic(String firstAttrIdentifier,
                                                             String secondAttrIdentifier, String thirdAttrIdentifier,
                                                             TimePeriods timePeriod) {
        List<HistoryFacilityAttrVo> facilityAttrList =
                getHistoryFacilityAttrs(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod);
        List<FacilityAttrStatisticVo.PieChartVo> pieChartVos = facilityAttrList.stream()
                .collect(Collectors.groupingBy(HistoryFacilityAttrVo::getOriginalValue))
                .entrySet()
                .stream()
                .map(entry -> buildPieChartVo(entry.getKey(), entry.getValue().size()))
                .collect(Collectors.toList());

        String dataUnit = getDataUnit(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);
        FacilityAttrDataType dataType = getDataType(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);

        return FacilityAttrStatisticVo.builder()
                .dataType(dataType)
                .dataUnit(dataUnit)
                .pieChartVos(pieChartVos)
                .build();
    }

    private FacilityAttrStatisticVo.PieChartVo buildPieChartVo(String keyValue, Integer countValue) {
        return FacilityAttrStatisticVo.PieChartVo.builder()
                .name(keyValue)
                .value(countValue)
                .build();
    }

    /**
     * The history list is treated as newest first. Fifteen-minute periods return every point
     * reversed into oldest-first order; longer periods are down-sampled.
     */
    private FacilityAttrTrendVo getFacilityAttrTrend(String firstAttrIdentifier,
                                                     String secondAttrIdentifier, String thirdAttrIdentifier,
                                                     TimePeriods timePeriod) {
        List<HistoryFacilityAttrVo> facilityAttrList =
                getHistoryFacilityAttrs(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod);
        String dataUnit = getDataUnit(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);
        FacilityAttrDataType dataType = getDataType(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier);

        if (timePeriod == TimePeriods.FIFTEEN_MINUTES) {
            return buildFacilityAttrTrendVo(dataUnit, dataType, ListUtil.reverse(facilityAttrList));
        }

        // no history in the period: nothing to sample
        if (CollectionUtil.isEmpty(facilityAttrList)) {
            return buildFacilityAttrTrendVo(dataUnit, dataType, new ArrayList<>());
        }

        List<HistoryFacilityAttrVo> lineData = new ArrayList<>();

        // Sampling starts at the oldest row and keeps a row only when it is at least one time step
        // after the last kept row. For example, with a step of 60000 and times 0, 20000, 70000,
        // 100000 and 140000, it keeps 0, 70000 and 140000.
        HistoryFacilityAttrVo firstFacilityAttrVo = facilityAttrList.get(facilityAttrList.size() - 1);
        lineData.add(firstFacilityAttrVo);

        long timePoint = firstFacilityAttrVo.getCollectionTime() + timePeriod.getTimeStep();

        for (int index = facilityAttrList.size() - 2; index >= 0; index--) {
            long time = facilityAttrList.get(index).getCollectionTime();
            if (time >= timePoint) {
                lineData.add(facilityAttrList.get(index));
                timePoint = time + timePeriod.getTimeStep();
            }
        }

        return buildFacilityAttrTrendVo(dataUnit, dataType, lineData);
    }

    private FacilityAttrTrendVo buildFacilityAttrTrendVo(String dataUnit, FacilityAttrDataType dataType,
                                                         List<HistoryFacilityAttrVo> facilityAttrList) {
        return FacilityAttrTrendVo.builder()
                .facilityAttrVos(facilityAttrList)
                .dataType(dataType)
                .dataUnit(dataUnit)
                .build();
    }

    @Override
    public void deleteExpiredFacilityAttr(Long expirationTime) {
        // Passes the expiration cutoff straight to the mapper, which performs the deletion.
        facilityAttrMonitorMapper.deleteExpiredFacilityAttr(expirationTime);
    }

    @Override
    public void deleteAllfacilityAttrMonitor() {
        facilityAttrMonitorMapper.deleteAllfacilityAttrMonitor();
    }
}
