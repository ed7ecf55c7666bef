/*
 * Catalogues every collected device attribute as a constant holding its item name key, display
 * name, unit and value type. At class initialisation the static block indexes every constant
 * except UNDEFINED by item name, and getCollectItemByIdentifier resolves names through that index,
 * falling back to UNDEFINED for null or unknown names so callers never get null. The data type is
 * what FacilityAttrDataType's trend and statistic sets are checked against. Among the real
 * attributes only STRING, INTEGER and DOUBLE are used, and JSON appears only on UNDEFINED.
 */
package com.dortavel.ipcbutlercommon.common.entity.attr;

import java.util.HashMap;
import java.util.Map;

/**
 * The device attributes that are collected. The item name is the key of an attribute in the
 * collected data, in the stored history (attr_identifier) and in the messages to the platform.
 *
 * @name: FacilityAttributes
 * @package: com.dortavel.ipcbutlercommon.common.entity.attr
 */
public enum FacilityAttributes {
    // 操作系统
    OPERATING_SYSTEM_INFO("operatingSystemInfo", "操作系统信息", "", FacilityAttrDataType.STRING),
    OPERATING_SYSTEM_VERSION("operatingSystemVersion", "操作系统版本", "", FacilityAttrDataType.STRING),

    // CPU
    CPU_NAME("cpuName", "CPU名称", "", FacilityAttrDataType.STRING),
    CPU_BASE_SPEED("cpuBaseSpeed", "CPU基准速度", "GHz", FacilityAttrDataType.DOUBLE),
    CPU_DRIVER("cpuDriver", "CPU驱动", "", FacilityAttrDataType.STRING),
    CPU_FREQUENCY("cpuFrequency", "CPU频率", "GHz", FacilityAttrDataType.DOUBLE),
    /**
     * INTEGER and DOUBLE types place attributes such as this one in TREND_ATTR_DATA_TYPE, so their
     * history is drawn as a trend, while the STRING ones beside them fall into the statistic set.
     */
    CPU_TEMP("cpuTemp", "CPU温度", "℃", FacilityAttrDataType.INTEGER),
    CPU_LOAD("cpuLoad", "CPU负载", "%", FacilityAttrDataType.INTEGER),

    // 主板
    BOARD_TYPE("boardType", "主板型号", "", FacilityAttrDataType.STRING),
    BOARD_VERSION("boardVersion", "主板版本", "", FacilityAttrDataType.STRING),
    BOARD_DRIVER_INFO("boardDriverInfo", "主板驱动信息", "", FacilityAttrDataType.STRING),
    BOARD_FAN("boardFan", "主板风扇转速", "RPM", FacilityAttrDataType.INTEGER),
    BOARD_TEMP("boardTemp", "主板温度", "℃", FacilityAttrDataType.INTEGER),

    // 内存
    MEMORY_CAP("memoryCap", "内存容量", "GB", FacilityAttrDataType.DOUBLE),
    MEMORY_OCCUPY_RATE("memoryOccupyRate", "内存占用率", "%", FacilityAttrDataType.DOUBLE),
    MEMORY_AVAILABLE("memoryAvailable", "可用内存", "GB", FacilityAttrDataType.DOUBLE),

    // 显卡
    GPU_NAME("gpuName", "显卡名称", "", FacilityAttrDataType.STRING),
    GPU_DRIVER_VERSION("gpuDriverVersion", "显卡驱动版本", "", FacilityAttrDataType.STRING),
    GPU_DRIVER_PROVIDER("gpuDriverProvider", "显卡驱动提供商", "", FacilityAttrDataType.STRING),
    GPU_DRIVER_DESC("gpuDriverDesc", "显卡驱动描述", "", FacilityAttrDataType.STRING),
    GPU_RAM_TOTAL("gpuRamTotal", "显存总量", "MB", FacilityAttrDataType.INTEGER),
    GPU_RAM_DEDICATED("gpuRamDedicated", "专用显存", "MB", FacilityAttrDataType.INTEGER),
    GPU_RAM_SHARE("gpuRamShare", "共享显存", "MB", FacilityAttrDataType.INTEGER),
    GPU_RUNNING_NAME("gpuRunningName", "运行中的显卡", "", FacilityAttrDataType.STRING),
    GPU_TEMPERATURE("gpuTemperature", "显卡温度", "℃", FacilityAttrDataType.INTEGER),
    GPU_FREQUENCY("gpuFrequency", "显卡频率", "MHz", FacilityAttrDataType.INTEGER),
    GPU_RAM_TOTAL_USED("gpuRamTotalUsed", "显存使用量", "MB", FacilityAttrDataType.INTEGER),
    GPU_RAM_TOTAL_USED_RATE("gpuRamTotalUsedRate", "显存使用率", "%", FacilityAttrDataType.INTEGER),
    GPU_RAM_DEDICATED_USED("gpuRamDedicatedUsed", "专用显存使用量", "MB", FacilityAttrDataType.INTEGER),
    GPU_RAM_DEDICATED_USED_RATE("gpuRamDedicatedUsedRate", "专用显存使用率", "%", FacilityAttrDataType.INTEGER),
    GPU_RAM_SHARE_USED("gpuRamShareUsed", "共享显存使用量", "MB", FacilityAttrDataType.INTEGER),
    GPU_RAM_SHARE_USED_RATE("gpuRamShareUsedRate", "共享显存使用率", "%", FacilityAttrDataType.INTEGER),
    GPU_RAM_LOAD("gpuRamLoad", "显卡3D负载", "%", FacilityAttrDataType.INTEGER),

    // 网络
    NETWORK_MODEL_NAME("networkModelName", "网卡型号", "", FacilityAttrDataType.STRING),
    NETWORK_CLASSIFICATION("networkClassification", "网卡类型", "", FacilityAttrDataType.STRING),
    NETWORK_MAC("networkMac", "MAC地址", "", FacilityAttrDataType.STRING),
    NETWORK_DRIVER("networkDriver", "网卡驱动", "", FacilityAttrDataType.STRING),
    NETWORK_SPEED("networkSpeed", "网卡速率", "Mbps", FacilityAttrDataType.INTEGER),
    /**
     * Typed STRING rather than BOOLEAN; since STRING and BOOLEAN share STATISTIC_ATTR_DATA_TYPE,
     * its history is shown as a statistic of its values either way.
     */
    NETWORK_DHCP_ENABLED("networkDhcpEnabled", "DHCP启用", "", FacilityAttrDataType.STRING),
    NETWORK_IPV4_ADDRESS("networkIpv4Address", "IPv4地址", "", FacilityAttrDataType.STRING),
    NETWORK_SUBNET_MASK("networkSubnetMask", "子网掩码", "", FacilityAttrDataType.STRING),
    NETWORK_GATEWAY("networkGateway", "默认网关", "", FacilityAttrDataType.STRING),
    NETWORK_REAL_TIME_RATE_SEND("networkRealTimeRateSend", "实时发送速率", "KB/s", FacilityAttrDataType.DOUBLE),
    NETWORK_REAL_TIME_RATE_RECV("networkRealTimeRateRecv", "实时接收速率", "KB/s", FacilityAttrDataType.DOUBLE),
    NETWORK_LINK_STATUS("networkLinkStatus", "网络连接状态", "", FacilityAttrDataType.STRING),
    /**
     * Typed STRING with a % unit, so both signal attributes land in the statistic set, not the
     * trend set.
     */
    NETWORK_WIFI_SIGNAL("networkWifiSignal", "WiFi信号强度", "%", FacilityAttrDataType.STRING),
    NETWORK_MOBILE_SIGNAL("networkMobileSignal", "移动网络信号强度", "%", FacilityAttrDataType.STRING),

    // 摄像机
    CAMERA_DRIVERS("cameraDrivers", "摄像头驱动", "", FacilityAttrDataType.STRING),

    // 磁盘
    DISK_MODEL("diskModel", "磁盘型号", "", FacilityAttrDataType.STRING),
    DISK_SN("diskSn", "磁盘序列号", "", FacilityAttrDataType.STRING),
    DISK_CAP("diskCap", "磁盘容量", "GB", FacilityAttrDataType.DOUBLE),
    DISK_TYPE("diskType", "磁盘类型", "", FacilityAttrDataType.STRING),
    DISK_PROTOCOL("diskProtocol", "磁盘协议", "", FacilityAttrDataType.STRING),
    DISK_PARTITIONS("diskPartitions", "磁盘分区", "", FacilityAttrDataType.STRING),
    DISK_TOTAL_USAGE("diskTotalUsage", "磁盘已用空间", "GB", FacilityAttrDataType.DOUBLE),
    DISK_TOTAL_USAGE_PERCENTAGE("diskTotalUsagePercentage", "磁盘使用率", "%", FacilityAttrDataType.DOUBLE),
    DISK_MOST_USED_PARTITION("diskMostUsedPartition", "使用率最高的分区", "", FacilityAttrDataType.STRING),
    DISK_PARTITION_DETAILS("diskPartitionDetails", "磁盘分区详情", "", FacilityAttrDataType.STRING),
    DISK_TOTAL_READ_BYTES("diskTotalReadBytes", "磁盘累计读取量", "GB", FacilityAttrDataType.DOUBLE),
    DISK_TOTAL_WRITE_BYTES("diskTotalWriteBytes", "磁盘累计写入量", "GB", FacilityAttrDataType.DOUBLE),
    DISK_SMART_STATUS("diskSmartStatus", "磁盘SMART状态", "", FacilityAttrDataType.STRING),
    DISK_TEMP("diskTemp", "磁盘温度", "℃", FacilityAttrDataType.INTEGER),

    // 分区 (values inside the disk partition details)
    DRIVE_LETTER("driveLetter", "盘符", "", FacilityAttrDataType.STRING),
    PARTITION_USAGE("partitionUsage", "分区已用空间", "GB", FacilityAttrDataType.DOUBLE),
    PARTITION_USAGE_PERCENTAGE("partitionUsagePercentage", "分区使用率", "%", FacilityAttrDataType.DOUBLE),

    /**
     * Any identifier that is not an attribute.
     */
    UNDEFINED("undefined", "", "", FacilityAttrDataType.JSON);

    /**
     * Filled once by the static block below and only read afterwards. Each item name appears once
     * among the constants; a duplicate would make the later constant replace the earlier one here.
     */
    private static final Map<String, FacilityAttributes> BY_ITEM_NAME = new HashMap<>();

    static {
        // Enum constants are constructed before this block runs, and BY_ITEM_NAME is declared
        // above it, so values() is complete and the map exists at this point.
        for (FacilityAttributes attribute : values()) {
            // UNDEFINED is left out of the index; a lookup of "undefined" still yields UNDEFINED,
            // through the getOrDefault fallback.
            if (attribute != UNDEFINED) {
                BY_ITEM_NAME.put(attribute.itemName, attribute);
            }
        }
    }

    /**
     * Key of the attribute.
     */
    private final String itemName;

    /**
     * Display name of the attribute.
     */
    private final String itemDesc;

    /**
     * Unit of the value, empty when none.
     */
    private final String dataUnit;

    /**
     * Checked against FacilityAttrDataType's sets to choose trend or statistic display; JSON
     * belongs to neither set.
     */
    private final FacilityAttrDataType dataType;

    /**
     * Every constant passes all four values; an attribute without a unit passes "" rather than
     * null.
     */
    FacilityAttributes(String itemName, String itemDesc, String dataUnit, FacilityAttrDataType dataType) {
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.dataUnit = dataUnit;
        this.dataType = dataType;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public FacilityAttrDataType getDataType() {
        return dataType;
    }

    /**
     * The attribute with the given item name.
     *
     * @param identifier item name
     * @return the attribute, or UNDEFINED when no attribute has this item name
     */
    public static FacilityAttributes getCollectItemByIdentifier(String identifier) {
        // A null identifier is answered here, before the map is consulted.
        if (identifier == null) {
            return UNDEFINED;
        }
        // Lookup is exact and case-sensitive. For example, "cpuTemp" returns CPU_TEMP, while
        // "CpuTemp" or " cpuTemp" miss the map and return UNDEFINED.
        return BY_ITEM_NAME.getOrDefault(identifier, UNDEFINED);
    }
}
