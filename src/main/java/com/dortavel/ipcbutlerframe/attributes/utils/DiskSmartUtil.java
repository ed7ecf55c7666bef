/*
 * Runs smartctl to find the disks, read each one's SMART attributes, identity and health as JSON,
 * and turn them into per-disk summaries and alerts. On Windows it runs a bundled executable; on
 * other systems it runs smartctl through sudo. getDiskInfoFromSmart lists devices with
 * getDiskNames, reads each one with getSmartctlAttrInfo, and retries with the sat device type when
 * smartctl exits with status 1. It then classifies the disk, runs threshold and delta checks
 * chosen by disk type and protocol, and stores one JSON string per physical device name. The delta
 * checks share the static cacheValues map across calls, so the first poll of a disk only records
 * baselines and later polls report increases. getDeviceTemp reads the map that
 * getDiskInfoFromSmart returns, and getDiskSmartStatus reports each disk's final smartctl exit
 * status.
 */
package com.dortavel.ipcbutlerframe.attributes.utils;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.common.enums.attr.DiskType;
import com.dortavel.ipcbutlercommon.common.enums.attr.smart.HddAtaSmartHealthInfo;
import com.dortavel.ipcbutlercommon.common.enums.attr.smart.SsdAtaSmartHealthInfo;
import com.dortavel.ipcbutlercommon.common.enums.attr.smart.SsdNvmeSmartHealthInfo;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.utils.ParseUrlUtil;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用 smartctl 工具获取磁盘 smart 信息并进行一些判断
 *
 */
public class DiskSmartUtil {

    private static final Logger log = LoggerFactory.getLogger(DiskSmartUtil.class);

    /**
     * The bundled smartctl location comes from ParseUrlUtil.parseAbsolutePath, given the relative
     * executable path and a base made of the JVM working directory plus "/ipc-butler-frame". Only
     * the Windows command strings use this path; the Linux commands call smartctl by name.
     */
    private static final String SMARTCTL_EXE_PATH = ParseUrlUtil.parseAbsolutePath("/lib/windows/smart/smartctl.exe",
            System.getProperty("user.dir") + "/ipc-butler-frame");

    // cmd
    private static final String SCAN_COMMAND = "--scan";
    /**
     * These are smartctl flags: -j asks for JSON output, which every parser in this class expects,
     * -A prints the SMART attribute table, -i prints identity data such as model and serial, and
     * -H prints the overall health assessment.
     */
    private static final String ECHO_FORMAT_COMMAND = "-j";
    private static final String ATTRIBUTES_COMMAND = "-A";
    private static final String DEVICE_IDENTITY_INFO_COMMAND = "-i";
    private static final String HEALTH_ASSESSMENT = "-H";

    private static final String SPACE = " ";
    /**
     * Added to a command only when the first attempt for a disk exited with status 1; it tells
     * smartctl to treat the device as SAT. It goes after the formatted command, so it ends up
     * behind the -j flag.
     */
    private static final String DEVICE_TYPE = "-d sat";

    /**
     * The executable path is wrapped in double quotes so that a path containing spaces stays one
     * token for the Windows shell. The result reads as the quoted path, then "--scan -j".
     */
    private static final String SMART_SCAN_WIN_CMD =
            new StringBuilder().append("\"").append(SMARTCTL_EXE_PATH).append("\"").append(SPACE).append(SCAN_COMMAND)
                    .append(SPACE).append(ECHO_FORMAT_COMMAND).toString();

    /**
     * "{}" is the slot that StrUtil.format fills with the device name. For device /dev/sda the
     * command becomes the quoted path followed by "-A -i /dev/sda -j". A retry appends " -d sat"
     * after that.
     */
    private static final String SMART_ATTRIBUTES_INFO_WIN_CMD =
            new StringBuilder().append("\"").append(SMARTCTL_EXE_PATH).append("\"").append(SPACE)
                    .append(ATTRIBUTES_COMMAND).append(SPACE)
                    .append(DEVICE_IDENTITY_INFO_COMMAND).append(SPACE).append("{}")
                    .append(SPACE).append(ECHO_FORMAT_COMMAND).toString();

    /**
     * Same layout as the attribute command but with -H only. It is used by
     * isOverallSelfAssessmentPassed, which reads smart_status.passed from its JSON output.
     */
    private static final String SMART_HEALTH_ASSESSMENT_WIN_CMD = new StringBuilder().append("\"").append(SMARTCTL_EXE_PATH)
            .append("\"").append(SPACE).append(HEALTH_ASSESSMENT).append(SPACE).append("{}").append(SPACE)
            .append(ECHO_FORMAT_COMMAND).toString();

    /**
     * The Linux variants run smartctl through sudo, so the process needs non-interactive sudo
     * rights for smartctl. Otherwise the command output will not be the JSON that the parsers
     * expect.
     */
    private static final String SMART_SCAN_LINUX_CMD = "sudo smartctl --scan -j";

    /**
     * For /dev/sda this becomes "sudo smartctl -A -i /dev/sda -j", and a sat retry makes it "sudo
     * smartctl -A -i /dev/sda -j -d sat".
     */
    private static final String SMART_ATTRIBUTES_INFO_LINUX_CMD = "sudo smartctl -A -i {} -j";

    private static final String SMART_HEALTH_ASSESSMENT_LINUX_CMD = "sudo smartctl -H {} -j";
    /** ghost disk **/
    private static final String SMARTCTL_GHOST_DISK = "/dev/csmi";

    /**
     * Holds the last counter seen for each disk and check. The key is the scan device name
     * followed directly by the check's identifier (NVMe checks) or enum constant name (ATA
     * checks). It is static and nothing shown removes entries, so baselines last as long as the
     * class is loaded and are shared by every caller. The concurrent map keeps individual get and
     * put calls thread-safe, but a read and the later update are separate steps.
     */
    private static Map<String, Integer> cacheValues = new ConcurrentHashMap<>();

    /**
     * Public entry point that returns one JSON string per physical device name. Any exception from
     * the detailed scan is logged and an empty map is returned. Because the detail loop has no
     * per-disk catch, one failing disk discards the results already gathered for the others.
     */
    public static Map<String, String> getDiskInfoFromSmart() {
        try {
            return getDiskInfoFromSmartDetail();
        } catch (Exception e) {
            log.error("getDiskInfoFromSmart error.", e);
            return MapUtil.empty();
        }
    }

    /**
     * For each scanned device, parses smartctl's JSON and builds a JSON summary with temperature,
     * serial, model, type, protocol, self-test result, abnormal items and attribute lines. The map
     * key is the physical name that smartctl reports under device.name, not the scan name.
     */
    private static Map<String, String> getDiskInfoFromSmartDetail() {
        // A TreeMap keeps the keys sorted by physical device name, so callers that iterate the
        // result, such as getDeviceTemp, see a stable order.
        Map<String, String> diskInfos = new TreeMap<>();
        List<String> diskNames = getDiskNames();
        // Records physical names already handled. Several scan entries can resolve to the same
        // physical device, and only the first one is summarised.
        List<String> deviceDataList = new ArrayList<>();
        for (String diskName : diskNames) {
            // Scan entries whose names start with SMARTCTL_GHOST_DISK are skipped before any
            // smartctl call; getDiskSmartStatus applies the same filter.
            if (StrUtil.startWith(diskName, SMARTCTL_GHOST_DISK)) {
                continue;
            }

            // The second argument 0 means "no extra device type". The attribute command's raw
            // output text is kept, because getDiskTypeBySmart later searches it for keywords.
            String smartctlAinfo = getSmartctlAttrInfo(diskName, 0);
            // The NVMe fallback checks later index health-log entries by position, so they depend
            // on the key order this parsed object keeps.
            JSONObject smartctlInfoJsonObject = JSONUtil.parseObj(smartctlAinfo, false, true);
            // get native device name.
            String physicalDiskName = JSONUtil.parseObj(smartctlInfoJsonObject.getStr("device")).getStr("name");
            // The device and smartctl members are read back as strings and parsed again.
            // exit_status defaults to -1 when it is absent, which keeps the comparisons below from
            // unboxing null.
            Integer exitStatus = JSONUtil.parseObj(smartctlInfoJsonObject.getStr("smartctl")).getInt("exit_status", -1);
            // exit status 1: retry with the sat device type
            if (exitStatus == 1) {
                // Status 1 makes the loop rerun the attribute command with "-d sat" and replace
                // both the raw text and the parsed object. exitStatus keeps the first run's value
                // 1, and isOverallSelfAssessmentPassed uses that value to add the sat device type
                // to the health command as well.
                smartctlAinfo = getSmartctlAttrInfo(diskName, 1);
                smartctlInfoJsonObject = JSONUtil.parseObj(smartctlAinfo, false, true);
                physicalDiskName = JSONUtil.parseObj(smartctlInfoJsonObject.getStr("device")).getStr("name");
            }
            // A disk without a device name is dropped. The warning is logged only for a non-zero
            // status, so a status-0 run with no name is skipped silently.
            if (StrUtil.isEmpty(physicalDiskName)) {
                if (exitStatus != 0) {
                    log.warn("disk smartctl msg error. exit_status: {}", exitStatus);
                }
                continue;
            }

            // First occurrence wins; for example, if two scan names both report /dev/sda, only the
            // first produces a summary.
            if (deviceDataList.contains(physicalDiskName)) {
                continue;
            }

            // Built with hutool's JSONObject and stored as its string form. getDeviceTemp parses
            // that string back and reads the diskTemp field.
            JSONObject diskInfo = new JSONObject();
            // 磁盘温度
            diskInfo.set("diskTemp", getDiskTempBySmart(smartctlInfoJsonObject));
            // 磁盘序列号
            diskInfo.set("serialNumber", smartctlInfoJsonObject.getStr("serial_number"));
            // 磁盘模型
            diskInfo.set("modelName", smartctlInfoJsonObject.getStr("model_name"));
            // 磁盘类型
            var diskType = getDiskTypeBySmart(smartctlInfoJsonObject, smartctlAinfo);
            diskInfo.set("diskType", diskType);
            // 磁盘协议类型
            var diskProtocol = JSONUtil.parseObj(smartctlInfoJsonObject.getStr("device")).getStr("protocol");
            diskInfo.set("diskProtocol", diskProtocol);
            // 磁盘 self 检测状态
            diskInfo.set("diskHealthSelfTest", isOverallSelfAssessmentPassed(diskName, exitStatus));
            // 磁盘 smart 信息异常项
            diskInfo.set("diskSmartAbnormalInfos",
                    JSONUtil.toJsonStr(
                            getDiskSmartAbnormalInfos(smartctlInfoJsonObject, diskType, diskProtocol, diskName)));
            // 磁盘 smart 细则
            diskInfo.set("diskSmartInfoDetail", buildDiskSmartInfoDetail(smartctlInfoJsonObject, diskProtocol));

            // The name is recorded only after the summary is complete, so a disk that fails
            // part-way is not marked as handled. In that case the exception still ends the whole
            // scan through the caller's catch.
            deviceDataList.add(physicalDiskName);
            diskInfos.put(physicalDiskName, diskInfo.toString());
        }

        return diskInfos;
    }

    /**
     * Returns the current temperature as text, or "?" when smartctl reports no temperature object.
     * getDeviceTemp uses "?" to leave the disk out of its output.
     */
    private static String getDiskTempBySmart(JSONObject smartctlInfoJsonObject) {
        var temperature = smartctlInfoJsonObject.getJSONObject("temperature");
        return Objects.nonNull(temperature) ? String.valueOf(temperature.getInt("current")) : "?";
    }

    /**
     * Decides the disk type in a fixed order: first the numeric rotation fields, then keywords in
     * the raw output. A null or empty parse result gives UNDEFINED.
     */
    private static DiskType getDiskTypeBySmart(JSONObject smartctlInfoJsonObject, String smartctlAinfo) {

        if (Objects.isNull(smartctlInfoJsonObject) || smartctlInfoJsonObject.isEmpty()) {
            return DiskType.UNDEFINED;
        }

        // Either field counts, and the value 0 is treated like a missing field. For example,
        // rotation_rate 7200 gives HDD at once, while rotation_rate 0 with no spindle_speed falls
        // through to the keyword search.
        Integer rotationRate = smartctlInfoJsonObject.getInt("rotation_rate");
        Integer spindleSpeed = smartctlInfoJsonObject.getInt("spindle_speed");
        // The HDD keywords are checked before the SSD keywords, so raw output containing both
        // "HDD" and "SSD" is classed as HDD. The search covers the whole JSON text, including
        // model names and attribute names such as Wear_Leveling_Count.
        if ((Objects.nonNull(rotationRate) && rotationRate != 0) || (Objects.nonNull(spindleSpeed) && spindleSpeed != 0)) {
            return DiskType.HDD;
        } else if (StrUtil.containsAny(smartctlAinfo, "HDD", "Head_Flying_Hours", "Load_Cycle_Count")) {
            return DiskType.HDD;
        } else if (StrUtil.containsAny(smartctlAinfo, "SSD", "M.2", "NVMe", "Solid State Device", "Wear_Leveling_Count")) {
            return DiskType.SSD;
        } else {
            return DiskType.UNDEFINED;
        }
    }


    /**
     * Static synchronized. It holds the same class lock as getSmartctlAttrInfo.
     */
    private static synchronized List<String> getDiskNames() {
        // smartctl --scan -j prints JSON with a devices array. When the command gives no lines, an
        // empty list is returned and both public scans produce empty maps.
        var smartScan = ApplicationContext.isWindows() ? CommandExecutionUtil.executeWinCommand(SMART_SCAN_WIN_CMD)
                : CommandExecutionUtil.executeLinuxSh(SMART_SCAN_LINUX_CMD);
        if (CollectionUtil.isEmpty(smartScan)) {
            return Collections.emptyList();
        }

        // The output lines are joined without separators, which is enough for JSON because line
        // breaks carry no meaning there.
        StringBuilder scanResult = new StringBuilder();
        smartScan.forEach(scanResult::append);
        JSONObject scanResultJsonObject = JSONUtil.parseObj(scanResult);
        JSONArray devices = scanResultJsonObject.getJSONArray("devices");
        if (CollectionUtil.isEmpty(devices)) {
            return Collections.emptyList();
        }

        List<String> diskNames = new ArrayList<>();
        // Entries are taken in scan order, and each name comes from the entry's name field.
        // Duplicates are kept here; the detail loop removes them later by physical name.
        for (int index = 0; index < devices.size(); index++) {
            diskNames.add(devices.getJSONObject(index).getStr("name"));
        }

        return diskNames;
    }

    /**
     * 获取 smart 属性详情、设备信息
     */
    private static synchronized String getSmartctlAttrInfo(String diskName, Integer exitStatus) {
        // exitStatus acts as a mode flag here: 1 appends " -d sat", and any other value runs the
        // plain command.
        String cmdEnhance = exitStatus == 1 ? SPACE + DEVICE_TYPE : "";
        // The device name is inserted into the {} slot before the suffix is appended. Like
        // getDiskNames, this method is static synchronized, so only one of these smartctl runs
        // happens at a time across threads.
        List<String> smartctlAinfos = ApplicationContext.isWindows()
                ? CommandExecutionUtil.executeWinCommand(StrUtil.format(SMART_ATTRIBUTES_INFO_WIN_CMD, diskName) + cmdEnhance)
                : CommandExecutionUtil.executeLinuxSh(
                        StrUtil.format(SMART_ATTRIBUTES_INFO_LINUX_CMD, diskName) + cmdEnhance);
        // The output lines are joined into a single string with no separators. Callers parse it as
        // JSON and also search the raw text.
        StringBuilder smartctlResult = new StringBuilder();
        smartctlAinfos.forEach(smartctlResult::append);
        return smartctlResult.toString();
    }

    /**
     * Runs smartctl -H for the scan name and returns smart_status.passed. Any failure, including
     * missing output, a missing smart_status object or a null passed value that cannot be unboxed,
     * is logged and the method returns true.
     */
    private static boolean isOverallSelfAssessmentPassed(String diskName, Integer exitStatus) {
        // true is the default that is returned when the try block fails before the assignment
        // completes, for example when smart_status is absent.
        boolean flag = true;
        try {
            // Receives the first run's exit status from the caller, so a disk that needed the sat
            // retry for attributes is queried with "-d sat" for health as well.
            String cmdEnhance = exitStatus == 1 ? SPACE + DEVICE_TYPE : "";
            List<String> selfAssessmentInfos =
                    ApplicationContext.isWindows() ? CommandExecutionUtil.executeWinCommand(
                            StrUtil.format(SMART_HEALTH_ASSESSMENT_WIN_CMD, diskName) + cmdEnhance)
                            : CommandExecutionUtil.executeLinuxSh(
                                    StrUtil.format(SMART_HEALTH_ASSESSMENT_LINUX_CMD, diskName) + cmdEnhance);
            StringBuilder selfAssessmentResult = new StringBuilder();
            selfAssessmentInfos.forEach(selfAssessmentResult::append);
            JSONObject selfAssessment = JSONUtil.parseObj(selfAssessmentResult);
            JSONObject smartStatus = selfAssessment.getJSONObject("smart_status");
            flag = smartStatus.getBool("passed");
        } catch (Exception e) {
            log.error("smart self-Assessment info abnormal. self-check failed.");
        }
        return flag;
    }

    /**
     * Chooses the alert rule set from disk type and protocol, and only three combinations have
     * rules: SSD with NVMe, SSD with ATA, and HDD with ATA. The protocol is compared ignoring
     * case, so "nvme" also matches. Other combinations return an empty list, which is serialised
     * as an empty JSON array.
     */
    private static List<EventMessage.EventMessageDetail> getDiskSmartAbnormalInfos(JSONObject smartctlInfoJsonObject,
                                                                                   DiskType diskType, String diskProtocol, String diskName) {
        return switch (diskType) {
            case SSD -> {
                if (StrUtil.equalsIgnoreCase("NVMe", diskProtocol)) {
                    yield handleSsdNvmeAbnormalInfos(smartctlInfoJsonObject, diskName);
                } else if (StrUtil.equalsIgnoreCase("ATA", diskProtocol)) {
                    yield handleSsdAtaAbnormalInfos(smartctlInfoJsonObject, diskName);
                }
                yield Collections.emptyList();
            }
            case HDD -> {
                if (StrUtil.equalsIgnoreCase("ATA", diskProtocol)) {
                    yield handleHddAtaAbnormalInfos(smartctlInfoJsonObject, diskName);
                }
                yield Collections.emptyList();
            }
            // Reached for any type other than SSD or HDD, such as UNDEFINED. An HDD or SSD with an
            // unmatched protocol returns empty without this warning.
            default -> {
                log.warn("unsupported disk type or protocol.");
                yield Collections.emptyList();
            }
        };
    }

    /**
     * Reads nvme_smart_health_information_log and runs six checks in a fixed order, all appending
     * to one shared list. If a check throws, the catch keeps the alerts already added but skips
     * the later checks. That includes the two delta checks, whose cached baselines then stay
     * unchanged for this poll.
     */
    private static List<EventMessage.EventMessageDetail> handleSsdNvmeAbnormalInfos(JSONObject smartctlInfoJsonObject,
                                                                                    String diskName) {
        JSONObject smartHealthInfoJsonObject =
                smartctlInfoJsonObject.getJSONObject("nvme_smart_health_information_log");

        List<EventMessage.EventMessageDetail> abnormalInfos = new ArrayList<>();
        if (Objects.isNull(smartHealthInfoJsonObject)) {
            return abnormalInfos;
        }

        // A positional snapshot of the health log's entries. Each check uses it only when its
        // named key is missing, reading the entry at the index given by the enum's getId().
        List<Map.Entry<String, Object>> infoList = new ArrayList<>(smartHealthInfoJsonObject.entrySet());
        try {
            checkCriticalWarning(smartHealthInfoJsonObject, infoList, abnormalInfos);
            checkAvailableSpare(smartHealthInfoJsonObject, infoList, abnormalInfos);
            checkPercentageUsed(smartHealthInfoJsonObject, infoList, abnormalInfos);
            checkMediaErrors(smartHealthInfoJsonObject, infoList, abnormalInfos);
            checkWarningTempTime(smartHealthInfoJsonObject, infoList, abnormalInfos, diskName);
            checkCriticalCompTime(smartHealthInfoJsonObject, infoList, abnormalInfos, diskName);
        } catch (Exception e) {
            log.error("check disk error.", e);
        }

        return abnormalInfos;
    }

    /**
     * Reports when the critical-warning value is above 0, filling the enum's description template
     * with that value. The value is read by key when present, otherwise by position if the
     * snapshot is long enough; if neither applies, nothing is added.
     */
    private static List<EventMessage.EventMessageDetail> checkCriticalWarning(JSONObject smartHealthInfoJsonObject,
                                                                              List<Map.Entry<String, Object>> infoList,
                                                                              List<EventMessage.EventMessageDetail> abnormalInfos) {
        if (smartHealthInfoJsonObject.containsKey(SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getIdentifier())) {
            Integer criticalWarning =
                    smartHealthInfoJsonObject.getInt(SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getIdentifier());
            if (criticalWarning > 0) {
                abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getIncidentId(),
                        SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getIncidentName(),
                        StrUtil.format(SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getOutlierDescTemplate(),
                                criticalWarning), SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getLevel()));
            }
        } else if (infoList.size() > SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getId()) {
            // Fallback by position: the index comes from the enum, and the size test above keeps
            // the get call in range.
            Map.Entry<String, Object> criticalWarningInfo = infoList.get(SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getId());
            // The cast requires the stored value to be an Integer. Any other type throws, and the
            // caller's catch then stops the remaining NVMe checks.
            int value = (int) criticalWarningInfo.getValue();
            if (value > 0) {
                abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getIncidentId(),
                        SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getIncidentName(),
                        StrUtil.format(SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getOutlierDescTemplate(),
                                value), SsdNvmeSmartHealthInfo.CRITICAL_WARNING.getLevel()));
            }
        } else {
            return abnormalInfos;
        }
        return abnormalInfos;
    }

    /**
     * Reports when the available spare is at or below the reported threshold, or below 10,
     * whichever applies first. The message includes only the spare value. The fallback needs both
     * positions to be present in the snapshot.
     */
    private static List<EventMessage.EventMessageDetail> checkAvailableSpare(JSONObject smartHealthInfoJsonObject,
                                                                             List<Map.Entry<String, Object>> infoList,
                                                                             List<EventMessage.EventMessageDetail> abnormalInfos) {
        if (smartHealthInfoJsonObject.containsKey(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getIdentifier())) {
            Integer availableSpare =
                    smartHealthInfoJsonObject.getInt(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getIdentifier());
            Integer availableSpareThreshold =
                    smartHealthInfoJsonObject.getInt(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE_THRESHOLD.getIdentifier());
            // Worked cases: spare 15 with threshold 10 gives no alert; spare 10 with threshold 10
            // alerts through the first test; spare 9 with threshold 5 alerts through the second
            // test.
            if (availableSpare <= availableSpareThreshold || availableSpare < 10) {
                abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getIncidentId(),
                        SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getIncidentName(),
                        StrUtil.format(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getOutlierDescTemplate(),
                                availableSpare), SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getLevel()));
            }
        } else if (infoList.size() > SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getId()
                && infoList.size() > SsdNvmeSmartHealthInfo.AVAILABLE_SPARE_THRESHOLD.getId()) {
            // The two entries are read from their own enum positions and are not looked up by key,
            // so both must sit at the indexes the enum gives.
            Map.Entry<String, Object> availableSpareInfo = infoList.get(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getId());
            Map.Entry<String, Object> availableSpareThresholdInfo = infoList.get(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE_THRESHOLD.getId());
            int spareValue = (int) availableSpareInfo.getValue();
            int spareThresholdValue = (int) availableSpareThresholdInfo.getValue();
            if (spareValue <= spareThresholdValue || spareValue < 10) {
                abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getIncidentId(),
                        SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getIncidentName(),
                        StrUtil.format(SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getOutlierDescTemplate(),
                                spareValue), SsdNvmeSmartHealthInfo.AVAILABLE_SPARE.getLevel()));
            }
        } else {
            return abnormalInfos;
        }
        return abnormalInfos;

    }

    /**
     * Reports when the percentage-used value is 80 or more, by key or else by position. Reaching
     * the limit alerts on every poll; there is no delta tracking here.
     */
    private static List<EventMessage.EventMessageDetail> checkPercentageUsed(JSONObject smartHealthInfoJsonObject,
                                                                             List<Map.Entry<String, Object>> infoList,
                                                                             List<EventMessage.EventMessageDetail> abnormalInfos) {
        if (smartHealthInfoJsonObject.containsKey(SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getIdentifier())) {
            Integer value =
                    smartHealthInfoJsonObject.getInt(SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getIdentifier());
            // Boundary: 79 gives no alert and 80 alerts, filling the template with 80.
            if (value >= 80) {
                abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getIncidentId(),
                        SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getIncidentName(),
                        StrUtil.format(SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getOutlierDescTemplate(),
                                value), SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getLevel()));
            }
        } else if (infoList.size() > SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getId()) {
            Map.Entry<String, Object> valueInfo = infoList.get(SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getId());
            int value = (int) valueInfo.getValue();
            if (value >= 80) {
                abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getIncidentId(),
                        SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getIncidentName(),
                        StrUtil.format(SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getOutlierDescTemplate(),
                                value), SsdNvmeSmartHealthInfo.PERCENTAGE_USED.getLevel()));
            }
        } else {
            return abnormalInfos;
        }
        return abnormalInfos;
    }

    /**
     * Reports any media-error count above 0, on every poll while it stays above zero, unlike the
     * delta checks below.
     */
    private static List<EventMessage.EventMessageDetail> checkMediaErrors(JSONObject smartHealthInfoJsonObject,
                                                                          List<Map.Entry<String, Object>> infoList,
                                                                          List<EventMessage.EventMessageDetail> abnormalInfos) {
        if (smartHealthInfoJsonObject.containsKey(SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getIdentifier())) {
            Integer value =
                    smartHealthInfoJsonObject.getInt(SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getIdentifier());
            if (value > 0) {
                abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getIncidentId(),
                        SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getIncidentName(),
                        StrUtil.format(SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getOutlierDescTemplate(),
                                value), SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getLevel()));
            }
        } else if (infoList.size() > SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getId()) {
            Map.Entry<String, Object> valueInfo = infoList.get(SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getId());
            int value = (int) valueInfo.getValue();
            if (value > 0) {
                abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getIncidentId(),
                        SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getIncidentName(),
                        StrUtil.format(SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getOutlierDescTemplate(),
                                value), SsdNvmeSmartHealthInfo.MEDIA_ERRORS.getLevel()));
            }
        } else {
            return abnormalInfos;
        }
        return abnormalInfos;
    }

    /**
     * Delta check: the first poll for a disk only stores the value, and later polls alert when the
     * value has grown since the last poll. The message carries the new value and the increase.
     */
    private static List<EventMessage.EventMessageDetail> checkWarningTempTime(JSONObject smartHealthInfoJsonObject,
                                                                              List<Map.Entry<String, Object>> infoList,
                                                                              List<EventMessage.EventMessageDetail> abnormalInfos, String diskName) {
        if (smartHealthInfoJsonObject.containsKey(SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier())) {
            Integer value =
                    smartHealthInfoJsonObject.getInt(SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier());
            // The cache key is the scan name followed by the enum identifier, with no separator.
            // Both the by-key branch and the positional branch use the same key, so the baseline
            // carries over between them.
            if (!cacheValues.containsKey(diskName + SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier())) {
                cacheValues.put(diskName + SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier(), value);
            } else {
                var cacheValue = cacheValues.get(diskName + SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier());
                // Worked trace: the first poll sees 5 and caches it. The next sees 8, alerts with
                // 8 and an increase of 3, and caches 8. A later 8 gives no alert, and a drop to 2
                // only lowers the baseline to 2.
                if (value > cacheValue) {
                    abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIncidentId(),
                            SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIncidentName(),
                            StrUtil.format(SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getOutlierDescTemplate(),
                                    value, (value - cacheValue)),
                            SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getLevel()));
                }
                // The baseline is updated whether or not an alert was raised, so each alert
                // reports only the growth since the previous poll.
                cacheValues.put(diskName + SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier(), value);
            }
        } else if (infoList.size() > SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getId()) {
            // Same seed-then-compare logic on the positional value. The cast to int requires an
            // Integer entry.
            Map.Entry<String, Object> valueInfo = infoList.get(SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getId());
            int value = (int) valueInfo.getValue();
            if (!cacheValues.containsKey(diskName + SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier())) {
                cacheValues.put(diskName + SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier(), value);
            } else {
                var cacheValue = cacheValues.get(diskName + SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier());
                if (value > cacheValue) {
                    abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIncidentId(),
                            SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIncidentName(),
                            StrUtil.format(SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getOutlierDescTemplate(),
                                    value, (value - cacheValue)),
                            SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getLevel()));
                }
                cacheValues.put(diskName + SsdNvmeSmartHealthInfo.WARNING_TEMP_TIME.getIdentifier(), value);
            }
        } else {
            return abnormalInfos;
        }
        return abnormalInfos;
    }

    /**
     * Same delta logic as checkWarningTempTime, with its own cache key built from the
     * critical-composite-time identifier. Each disk and counter therefore has its own baseline.
     */
    private static List<EventMessage.EventMessageDetail> checkCriticalCompTime(JSONObject smartHealthInfoJsonObject,
                                                                               List<Map.Entry<String, Object>> infoList,
                                                                               List<EventMessage.EventMessageDetail> abnormalInfos, String diskName) {
        if (smartHealthInfoJsonObject.containsKey(SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier())) {
            Integer value =
                    smartHealthInfoJsonObject.getInt(SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier());
            // The first sighting only seeds the baseline. After a restart the cache is empty
            // again, so increases that happened while the class was not loaded are not reported.
            if (!cacheValues.containsKey(diskName + SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier())) {
                cacheValues.put(diskName + SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier(), value);
            } else {
                var cacheValue = cacheValues.get(diskName + SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier());
                if (value > cacheValue) {
                    abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIncidentId(),
                            SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIncidentName(),
                            StrUtil.format(SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getOutlierDescTemplate(),
                                    value, (value - cacheValue)),
                            SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getLevel()));
                }
                cacheValues.put(diskName + SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier(), value);
            }
        } else if (infoList.size() > SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getId()) {
            Map.Entry<String, Object> valueInfo = infoList.get(SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getId());
            int value = (int) valueInfo.getValue();
            if (!cacheValues.containsKey(diskName + SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier())) {
                cacheValues.put(diskName + SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier(), value);
            } else {
                var cacheValue = cacheValues.get(diskName + SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier());
                if (value > cacheValue) {
                    abnormalInfos.add(buildEventMessageDetail(SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIncidentId(),
                            SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIncidentName(),
                            StrUtil.format(SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getOutlierDescTemplate(),
                                    value, (value - cacheValue)),
                            SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getLevel()));
                }
                cacheValues.put(diskName + SsdNvmeSmartHealthInfo.CRITICAL_COMP_TIME.getIdentifier(), value);
            }
        } else {
            return abnormalInfos;
        }
        return abnormalInfos;
    }

    /**
     * Every alert gets the same action type "记录" and result "-". The builder's result is passed
     * through init() before it is returned.
     */
    private static EventMessage.EventMessageDetail buildEventMessageDetail(String incidentId, String name, String outlierDesc, IncidentLevelEnum level) {
        return EventMessage.EventMessageDetail.builder()
                .incidentId(incidentId)
                .reportIncidentName(name)
                .reportIncidentLevel(level)
                .outlierDesc(outlierDesc)
                .actionType("记录")
                .result("-")
                .build()
                .init();
    }

    /**
     * The SSD ATA rule set reads the attribute rows from ata_smart_attributes.table. A missing
     * object or an empty table returns no alerts. The nine checks run in order on one shared list,
     * and an exception skips the remaining checks and their cache updates.
     */
    private static List<EventMessage.EventMessageDetail> handleSsdAtaAbnormalInfos(JSONObject smartctlInfoJsonObject,
                                                                                   String diskName) {
        JSONObject smartHealthInfoJsonObject = smartctlInfoJsonObject.getJSONObject("ata_smart_attributes");

        List<EventMessage.EventMessageDetail> abnormalInfos = new ArrayList<>();
        if (Objects.isNull(smartHealthInfoJsonObject)) {
            return abnormalInfos;
        }

        JSONArray smartHealthInfos = smartHealthInfoJsonObject.getJSONArray("table");
        if (CollectionUtil.isEmpty(smartHealthInfos)) {
            return abnormalInfos;
        }

        // The first five checks are the same methods that the HDD path calls, with the same cache
        // keys; the last four apply only to this SSD path.
        try {
            checkUdmaCrcErrorCount(smartHealthInfos, abnormalInfos, diskName);
            checkReallocatedSectorCt(smartHealthInfos, abnormalInfos);
            checkCurrentPendingSector(smartHealthInfos, abnormalInfos);
            checkOfflineUncorrectable(smartHealthInfos, abnormalInfos);
            checkEndToEndError(smartHealthInfos, abnormalInfos);
            checkRatedLifetimeUsed(smartHealthInfos, abnormalInfos);
            checkSsdLifeLeft(smartHealthInfos, abnormalInfos);
            checkSsdLifeUsedUp(smartHealthInfos, abnormalInfos);
            checkPowerOffRetractCount(smartHealthInfos, abnormalInfos, diskName);
        } catch (Exception e) {
            log.error("check disk error.", e);
        }

        return abnormalInfos;
    }

    /**
     * Finds the first table row whose name is in the enum's identifier collection, so a single
     * enum entry can match several attribute names. The row's raw.value is then tracked per disk
     * as a delta.
     */
    private static List<EventMessage.EventMessageDetail> checkUdmaCrcErrorCount(JSONArray smartHealthInfos,
                                                                                List<EventMessage.EventMessageDetail> abnormalInfos, String diskName) {
        // Each table element is cast to JSONObject, and findFirst means that only the first
        // matching row is used when more than one row matches.
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.getIdentifier(),
                        info.getStr("name")))
                .findFirst();

        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }

        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getJSONObject("raw").getInt("value");
        // ATA cache keys use the enum constant name, not the identifier. For example, scan name
        // /dev/sda plus UDMA_CRC_ERROR_COUNT gives the key "/dev/sdaUDMA_CRC_ERROR_COUNT".
        if (!cacheValues.containsKey(diskName + SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.name())) {
            cacheValues.put(diskName + SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.name(), value);
        } else {
            var cacheValue = cacheValues.get(diskName + SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.name());
            // Worked trace: the baseline is 2 and raw becomes 6, so the alert carries 6 and an
            // increase of 4, and 6 is cached. A steady 6 afterwards gives no alert.
            if (value > cacheValue) {
                abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.getIncidentId(),
                        SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.getIncidentName(),
                        StrUtil.format(SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.getOutlierDescTemplate(), value,
                                value - cacheValue),
                        SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.getLevel()));
            }
            cacheValues.put(diskName + SsdAtaSmartHealthInfo.UDMA_CRC_ERROR_COUNT.name(), value);
        }

        return abnormalInfos;
    }

    /**
     * Alerts whenever the matching row's raw value is non-zero. There is no baseline, so a
     * constant non-zero count alerts on every poll.
     */
    private static List<EventMessage.EventMessageDetail> checkReallocatedSectorCt(JSONArray smartHealthInfos,
                                                                                  List<EventMessage.EventMessageDetail> abnormalInfos) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.REALLOCATED_SECTOR_CT.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getJSONObject("raw").getInt("value");
        // This is an inequality, so a negative raw value would also alert. For example, raw 0
        // gives no alert and raw 3 alerts with 3.
        if (value != 0) {
            abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.REALLOCATED_SECTOR_CT.getIncidentId(),
                    SsdAtaSmartHealthInfo.REALLOCATED_SECTOR_CT.getIncidentName(),
                    StrUtil.format(SsdAtaSmartHealthInfo.REALLOCATED_SECTOR_CT.getOutlierDescTemplate(),
                            value), SsdAtaSmartHealthInfo.REALLOCATED_SECTOR_CT.getLevel()));
        }
        return abnormalInfos;
    }


    /**
     * Same lookup as the reallocated-sector check; any non-zero raw value alerts on every poll.
     */
    private static List<EventMessage.EventMessageDetail> checkCurrentPendingSector(JSONArray smartHealthInfos,
                                                                                   List<EventMessage.EventMessageDetail> abnormalInfos) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.CURRENT_PENDING_SECTOR.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getJSONObject("raw").getInt("value");
        if (value != 0) {
            abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.CURRENT_PENDING_SECTOR.getIncidentId(),
                    SsdAtaSmartHealthInfo.CURRENT_PENDING_SECTOR.getIncidentName(),
                    StrUtil.format(SsdAtaSmartHealthInfo.CURRENT_PENDING_SECTOR.getOutlierDescTemplate(),
                            value), SsdAtaSmartHealthInfo.CURRENT_PENDING_SECTOR.getLevel()));
        }
        return abnormalInfos;
    }

    /**
     * Same pattern: an alert is raised whenever the first matching row's raw value is not zero.
     */
    private static List<EventMessage.EventMessageDetail> checkOfflineUncorrectable(JSONArray smartHealthInfos,
                                                                                   List<EventMessage.EventMessageDetail> abnormalInfos) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.OFFLINE_UNCORRECTABLE.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getJSONObject("raw").getInt("value");
        if (value != 0) {
            abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.OFFLINE_UNCORRECTABLE.getIncidentId(),
                    SsdAtaSmartHealthInfo.OFFLINE_UNCORRECTABLE.getIncidentName(),
                    StrUtil.format(SsdAtaSmartHealthInfo.OFFLINE_UNCORRECTABLE.getOutlierDescTemplate(),
                            value), SsdAtaSmartHealthInfo.OFFLINE_UNCORRECTABLE.getLevel()));
        }
        return abnormalInfos;
    }

    private static List<EventMessage.EventMessageDetail> checkEndToEndError(JSONArray smartHealthInfos,
                                                                            List<EventMessage.EventMessageDetail> abnormalInfos) {
        // Same lookup-by-name pattern. A missing raw object throws and ends the remaining checks
        // for this disk. Any non-zero raw error count is reported.
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.END_TO_END_ERROR.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        JSONObject raw = valueInfo.getJSONObject("raw");
        if (raw.getInt("value") != 0) {
            abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.END_TO_END_ERROR.getIncidentId(),
                    SsdAtaSmartHealthInfo.END_TO_END_ERROR.getIncidentName(),
                    StrUtil.format(SsdAtaSmartHealthInfo.END_TO_END_ERROR.getOutlierDescTemplate(),
                            raw.getInt("value")), SsdAtaSmartHealthInfo.END_TO_END_ERROR.getLevel()));
        }
        return abnormalInfos;
    }

    /**
     * Unlike the raw-count checks, this reads the row's normalised value field, not raw.value. The
     * message is filled with the attribute name and that value.
     */
    private static List<EventMessage.EventMessageDetail> checkRatedLifetimeUsed(JSONArray smartHealthInfos,
                                                                                List<EventMessage.EventMessageDetail> abnormalInfos) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.RATED_LIFETIME_USED.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getInt("value");
        // Boundary: a normalised value of 10 alerts and 11 does not, so the check fires once the
        // value has fallen to 10 or below.
        if (value <= 10) {
            abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.RATED_LIFETIME_USED.getIncidentId(),
                    SsdAtaSmartHealthInfo.RATED_LIFETIME_USED.getIncidentName(),
                    StrUtil.format(SsdAtaSmartHealthInfo.RATED_LIFETIME_USED.getOutlierDescTemplate(),
                            valueInfo.getStr("name"), value), SsdAtaSmartHealthInfo.RATED_LIFETIME_USED.getLevel()));
        }
        return abnormalInfos;
    }


    /**
     * Same rule as checkRatedLifetimeUsed: the normalised value is compared with 10 or below, and
     * the row's own name goes into the message.
     */
    private static List<EventMessage.EventMessageDetail> checkSsdLifeLeft(JSONArray smartHealthInfos,
                                                                           List<EventMessage.EventMessageDetail> abnormalInfos) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.SSD_LIFE_LEFT.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getInt("value");
        if (value <= 10) {
            abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.SSD_LIFE_LEFT.getIncidentId(),
                    SsdAtaSmartHealthInfo.SSD_LIFE_LEFT.getIncidentName(),
                    StrUtil.format(SsdAtaSmartHealthInfo.SSD_LIFE_LEFT.getOutlierDescTemplate(),
                            valueInfo.getStr("name"), value), SsdAtaSmartHealthInfo.SSD_LIFE_LEFT.getLevel()));
        }
        return abnormalInfos;
    }

    /**
     * Alerts only when the normalised value is exactly 0, and the message template is filled with
     * the attribute name alone.
     */
    private static List<EventMessage.EventMessageDetail> checkSsdLifeUsedUp(JSONArray smartHealthInfos,
                                                                            List<EventMessage.EventMessageDetail> abnormalInfos) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.SSD_LIFE_USED_UP.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getInt("value");
        if (value == 0) {
            abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.SSD_LIFE_USED_UP.getIncidentId(),
                    SsdAtaSmartHealthInfo.SSD_LIFE_USED_UP.getIncidentName(),
                    StrUtil.format(SsdAtaSmartHealthInfo.SSD_LIFE_USED_UP.getOutlierDescTemplate(),
                            valueInfo.getStr("name")), SsdAtaSmartHealthInfo.SSD_LIFE_USED_UP.getLevel()));
        }
        return abnormalInfos;
    }

    /**
     * Delta check on raw.value, with the same seed-then-compare logic as the UDMA check. The
     * template is filled only with the current value and not with the increase.
     */
    private static List<EventMessage.EventMessageDetail> checkPowerOffRetractCount(JSONArray smartHealthInfos,
                                                                                   List<EventMessage.EventMessageDetail> abnormalInfos,
                                                                                   String diskName) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getJSONObject("raw").getInt("value");
        if (!cacheValues.containsKey(diskName + SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.name())) {
            cacheValues.put(diskName + SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.name(), value);
        } else {
            var cacheValue = cacheValues.get(diskName + SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.name());
            // An increase from 4 to 5 alerts with 5. Any increase counts, and there is no minimum
            // step.
            if (value > cacheValue) {
                abnormalInfos.add(buildEventMessageDetail(SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.getIncidentId(),
                        SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.getIncidentName(),
                        StrUtil.format(SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.getOutlierDescTemplate(), value), SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.getLevel()));
            }
            cacheValues.put(diskName + SsdAtaSmartHealthInfo.POWER_OFF_RETRACT_COUNT.name(), value);
        }

        return abnormalInfos;
    }

    /**
     * The HDD ATA rule set uses the same table and guards as the SSD ATA path. It shares its first
     * five checks and their cache keys, then adds the two free-fall checks and the two
     * normalised-level checks.
     */
    private static List<EventMessage.EventMessageDetail> handleHddAtaAbnormalInfos(JSONObject smartctlInfoJsonObject,
                                                                                   String diskName) {
        JSONObject smartHealthInfoJsonObject = smartctlInfoJsonObject.getJSONObject("ata_smart_attributes");

        List<EventMessage.EventMessageDetail> abnormalInfos = new ArrayList<>();
        if (Objects.isNull(smartHealthInfoJsonObject)) {
            return abnormalInfos;
        }

        JSONArray smartHealthInfos = smartHealthInfoJsonObject.getJSONArray("table");
        if (CollectionUtil.isEmpty(smartHealthInfos)) {
            return abnormalInfos;
        }

        // The order matters for the shared cache: if an early check throws, the free-fall
        // baselines are not updated on this poll.
        try {
            checkUdmaCrcErrorCount(smartHealthInfos, abnormalInfos, diskName);
            checkReallocatedSectorCt(smartHealthInfos, abnormalInfos);
            checkCurrentPendingSector(smartHealthInfos, abnormalInfos);
            checkOfflineUncorrectable(smartHealthInfos, abnormalInfos);
            checkEndToEndError(smartHealthInfos, abnormalInfos);
            checkFreeFallSensorIncrease(smartHealthInfos, abnormalInfos, diskName);
            checkFreeFallSensorIncreaseRapidly(smartHealthInfos, abnormalInfos, diskName);
            checkCurrentHeliumLevel(smartHealthInfos, abnormalInfos);
            checkSeagateCurrentLevel(smartHealthInfos, abnormalInfos);
        } catch (Exception e) {
            log.error("check disk error.", e);
        }

        return abnormalInfos;
    }

    /**
     * Tracks raw.value per disk and alerts only on small increases of 1 to 3 since the last poll.
     * Larger jumps are left to checkFreeFallSensorIncreaseRapidly, which keeps its own cache
     * entry.
     */
    private static List<EventMessage.EventMessageDetail> checkFreeFallSensorIncrease(JSONArray smartHealthInfos,
                                                                                     List<EventMessage.EventMessageDetail> abnormalInfos,
                                                                                     String diskName) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getJSONObject("raw").getInt("value");
        if (!cacheValues.containsKey(diskName + HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.name())) {
            cacheValues.put(diskName + HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.name(), value);
        } else {
            var cacheValue = cacheValues.get(diskName + HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.name());
            // Worked cases: baseline 10 and new 12 gives an increase of 2, which alerts; new 15
            // gives 5 and no alert here. In both cases the new value becomes the baseline.
            if (value > cacheValue && value - cacheValue <= 3) {
                abnormalInfos.add(buildEventMessageDetail(HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.getIncidentId(),
                        HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.getIncidentName(),
                        StrUtil.format(HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.getOutlierDescTemplate(),
                                value,
                                value - cacheValue), HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.getLevel()));
            }
            cacheValues.put(diskName + HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE.name(), value);
        }

        return abnormalInfos;
    }

    /**
     * The complement of the small-increase check: it alerts only when raw.value rises by more than
     * 3, against a baseline stored under its own enum name.
     */
    private static List<EventMessage.EventMessageDetail> checkFreeFallSensorIncreaseRapidly(JSONArray smartHealthInfos,
                                                                                            List<EventMessage.EventMessageDetail> abnormalInfos,
                                                                                            String diskName) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> CollectionUtil.contains(HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.getIdentifier(),
                        info.getStr("name")))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getJSONObject("raw").getInt("value");
        if (!cacheValues.containsKey(diskName + HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.name())) {
            cacheValues.put(diskName + HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.name(), value);
        } else {
            var cacheValue = cacheValues.get(diskName + HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.name());
            // Worked case: baseline 10 and new 14 gives an increase of 4, which alerts with 14 and
            // 4; new 13 would fall to the small-increase range instead.
            if (value > cacheValue && value - cacheValue > 3) {
                abnormalInfos.add(buildEventMessageDetail(HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.getIncidentId(),
                        HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.getIncidentName(),
                        StrUtil.format(HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.getOutlierDescTemplate(),
                                value,
                                value - cacheValue), HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.getLevel()));
            }
            cacheValues.put(diskName + HddAtaSmartHealthInfo.FREE_FALL_SENSOR_INCREASE_RAPIDLY.name(), value);
        }

        return abnormalInfos;
    }

    /**
     * This row is found by its numeric id, not by name, and it alerts when the normalised value is
     * below 100.
     */
    private static List<EventMessage.EventMessageDetail> checkCurrentHeliumLevel(JSONArray smartHealthInfos,
                                                                                 List<EventMessage.EventMessageDetail> abnormalInfos) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> HddAtaSmartHealthInfo.CURRENT_HELIUM_LEVEL.getId() == info.getInt("id"))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getInt("value");
        // Boundary: 100 gives no alert and 99 alerts with 99. The check runs on every poll with no
        // baseline.
        if (value < 100) {
            abnormalInfos.add(buildEventMessageDetail(HddAtaSmartHealthInfo.CURRENT_HELIUM_LEVEL.getIncidentId(),
                    HddAtaSmartHealthInfo.CURRENT_HELIUM_LEVEL.getIncidentName(),
                    StrUtil.format(HddAtaSmartHealthInfo.CURRENT_HELIUM_LEVEL.getOutlierDescTemplate(),
                            value), HddAtaSmartHealthInfo.CURRENT_HELIUM_LEVEL.getLevel()));
        }

        return abnormalInfos;
    }

    /**
     * Same id-based lookup and below-100 rule as the helium check, using the CURRENT_LEVEL enum
     * entry's id.
     */
    private static List<EventMessage.EventMessageDetail> checkSeagateCurrentLevel(JSONArray smartHealthInfos,
                                                                                  List<EventMessage.EventMessageDetail> abnormalInfos) {
        Optional<JSONObject> valueInfoOptional = smartHealthInfos.stream().map(info -> (JSONObject) info)
                .filter(info -> HddAtaSmartHealthInfo.CURRENT_LEVEL.getId() == info.getInt("id"))
                .findFirst();
        if (valueInfoOptional.isEmpty()) {
            return abnormalInfos;
        }
        var valueInfo = valueInfoOptional.get();
        Integer value = valueInfo.getInt("value");
        if (value < 100) {
            abnormalInfos.add(buildEventMessageDetail(HddAtaSmartHealthInfo.CURRENT_LEVEL.getIncidentId(),
                    HddAtaSmartHealthInfo.CURRENT_LEVEL.getIncidentName(),
                    StrUtil.format(HddAtaSmartHealthInfo.CURRENT_LEVEL.getOutlierDescTemplate(), value), HddAtaSmartHealthInfo.CURRENT_LEVEL.getLevel()));
        }
        return abnormalInfos;
    }

    /**
     * Produces readable attribute lines chosen by protocol alone, ignoring case, so any NVMe or
     * ATA device gets detail lines even when its type is UNDEFINED. Other protocols give an empty
     * list.
     */
    private static List<String> buildDiskSmartInfoDetail(JSONObject smartctlInfoJsonObject, String diskProtocol) {
        if (StrUtil.equalsIgnoreCase("NVMe", diskProtocol)) {
            return buildNvmeDiskSmartInfos(smartctlInfoJsonObject);
        } else if (StrUtil.equalsIgnoreCase("ATA", diskProtocol)) {
            return buildAtaDiskSmartInfos(smartctlInfoJsonObject);
        } else {
            log.warn("unsupported disk protocol.");
            return Collections.emptyList();
        }
    }

    private static List<String> buildNvmeDiskSmartInfos(JSONObject smartctlInfoJsonObject) {
        JSONObject smartHealthInfoJsonObject =
                smartctlInfoJsonObject.getJSONObject("nvme_smart_health_information_log");
        if (Objects.isNull(smartHealthInfoJsonObject)) {
            return Collections.emptyList();
        }
        // One "key:value" string per health-log entry, in the parsed object's order. Nested values
        // are converted with String.valueOf.
        return smartHealthInfoJsonObject.entrySet().stream()
                .map(entry -> entry.getKey().concat(":").concat(String.valueOf(entry.getValue())))
                .collect(Collectors.toList());
    }

    private static List<String> buildAtaDiskSmartInfos(JSONObject smartctlInfoJsonObject) {
        JSONObject smartHealthInfoJsonObject = smartctlInfoJsonObject.getJSONObject("ata_smart_attributes");
        if (Objects.isNull(smartHealthInfoJsonObject)) {
            return Collections.emptyList();
        }

        JSONArray smartHealthInfos = smartHealthInfoJsonObject.getJSONArray("table");
        if (CollectionUtil.isEmpty(smartHealthInfos)) {
            return Collections.emptyList();
        }

        // Each table row becomes one line. For a row named Example_Attr with id 5, value 100,
        // worst 100, thresh 10 and raw 0, the line is "Example_Attr(5):当前-100; 最差-100; 阈值-10;
        // 原始-0".
        return smartHealthInfos.stream().map(info -> (JSONObject) info)
                .map(info -> {
                    StringBuilder detail = new StringBuilder();
                    // The line needs a raw object on every row. A row without one throws, and
                    // because no caller catches here, the whole disk scan fails and
                    // getDiskInfoFromSmart returns an empty map.
                    detail.append(info.getStr("name")).append("(").append(info.getInt("id")).append(")").append(":")
                            .append("当前-").append(info.getStr("value")).append("; ").append("最差-")
                            .append(info.getStr("worst")).append("; ").append("阈值-").append(info.getStr("thresh"))
                            .append("; ").append("原始-").append(info.getJSONObject("raw").getInt("value"));
                    return detail.toString();
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取磁盘温度
     */
    public static String getDeviceTemp(Map<String, String> diskInfoFromSmartMap) {
        // Expects the map from getDiskInfoFromSmart: it parses each value as JSON and joins
        // "name:temp℃" for disks with a known temperature. Any exception is logged and gives an
        // empty string.
        try {
            StringBuilder diskTemps = new StringBuilder();
            // The output follows the map's key order, which is sorted by physical name when the
            // map comes from getDiskInfoFromSmart.
            for (String key : diskInfoFromSmartMap.keySet()) {
                JSONObject diskInfoFromJson = JSONUtil.parseObj(diskInfoFromSmartMap.get(key));
                String diskTemp = diskInfoFromJson.getStr("diskTemp");
                // "?" is the marker that getDiskTempBySmart writes when there is no temperature,
                // so those disks are left out. For example, /dev/sda at 33 and /dev/sdb with "?"
                // gives "/dev/sda:33℃".
                if (StrUtil.equals("?", diskTemp)) {
                    continue;
                }

                //拼接为 C:33℃
                diskTemps.append(key).append(":").append(diskTemp).append("\u2103");
                // 再拼接英文逗号
                diskTemps.append(",");
            }
            // 去掉最后一个逗号
            if (diskTemps.length() > 0) {
                // Every entry is followed by a comma, so exactly one trailing comma is cut off.
                // When no disk had a temperature the builder is empty and the result is "".
                return diskTemps.substring(0, diskTemps.length() - 1);
            } else {
                return "";
            }

        } catch (Exception e) {
            log.error("获取硬盘温度smart信息异常", e);
        }
        return "";
    }

    /**
     * 获取硬盘的状态
     */
    public static Map<String, Integer> getDiskSmartStatus() {
        // The scan runs outside the per-disk try, so a failure in getDiskNames reaches the caller
        // instead of being turned into -1 entries.
        List<String> diskNames = getDiskNames();
        Map<String, Integer> diskSmartCurrentStatus = new HashMap<>();
        for (String diskName : diskNames) {
            try {
                if (StrUtil.startWith(diskName, SMARTCTL_GHOST_DISK)) {
                    continue;
                }
                // Same first attempt as the detail path, but only the smartctl exit status is
                // kept.
                String smartctlAinfo = getSmartctlAttrInfo(diskName, 0);
                JSONObject smartctlInfoJsonObject = JSONUtil.parseObj(smartctlAinfo, false, true);
                Integer exitStatus = JSONUtil.parseObj(smartctlInfoJsonObject.getStr("smartctl")).getInt("exit_status", -1);
                // Here the retried exit status replaces the first one, so a disk that needed "-d
                // sat" reports the status of the sat run.
                if (exitStatus == 1) {
                    smartctlAinfo = getSmartctlAttrInfo(diskName, 1);
                    smartctlInfoJsonObject = JSONUtil.parseObj(smartctlAinfo, false, true);
                    exitStatus = JSONUtil.parseObj(smartctlInfoJsonObject.getStr("smartctl")).getInt("exit_status", -1);
                }
                // Keyed by scan name, not physical name, in a HashMap with no ordering. Skipped
                // entries do not appear, and a missing exit_status is stored as -1.
                diskSmartCurrentStatus.put(diskName, exitStatus);
            } catch (Exception e) {
                log.error("the smart disk check is error.", e);
                // A per-disk failure records -1 for that name and the loop goes on to the next
                // disk, so one bad device does not hide the others.
                diskSmartCurrentStatus.put(diskName, -1);
            }
        }
        return diskSmartCurrentStatus;
    }
}
