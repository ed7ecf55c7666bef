package com.dortavel.ipcbutlercommon.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.oshi.OshiUtil;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.PowerSource;
import oshi.software.os.OSFileStore;

/**
 * Disk and battery facts read through OSHI.
 * Disks are keyed by their OSHI name without the Windows "\\.\" prefix (e.g. "PHYSICALDRIVE0",
 * "/dev/sda"), in sorted order; a disk's partitions are its mounted ones, named by mount point
 * ("C:\", "/boot"). A disk with no partition table whose whole device holds a file system
 * (e.g. ext4 on /dev/vda) has that file system as its one partition.
 */
public final class OshiUtils {

    private static final String WIN_DEVICE_PREFIX = "\\\\.\\";

    private OshiUtils() {
    }

    /**
     * @return per disk, a JSON text
     * {@code {"modelName":..,"serialNumber":..,"diskCap":<bytes>,
     * "diskPartitions":[{"partitionName":"C:\\","partitionCap":<bytes>},..]}}, keyed by disk name
     * in sorted order; a look-up under null (a SMART disk left without an OSHI pair) finds none
     */
    public static Map<String, String> getDiskStaticInfoFromOshi() {
        Map<String, String> infos = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
        for (HWDiskStore disk : OshiUtil.getHardware().getDiskStores()) {
            JSONObject info = JSONUtil.createObj();
            info.set("modelName", StrUtil.trim(disk.getModel()));
            info.set("serialNumber", StrUtil.trim(disk.getSerial()));
            info.set("diskCap", disk.getSize());
            JSONArray partitions = new JSONArray();
            for (HWPartition partition : getPartitions(disk)) {
                if (StrUtil.isBlank(partition.getMountPoint())) {
                    continue;
                }
                JSONObject part = JSONUtil.createObj();
                part.set("partitionName", partition.getMountPoint());
                part.set("partitionCap", partition.getSize());
                partitions.add(part);
            }
            info.set("diskPartitions", partitions);
            infos.put(diskName(disk), info.toString());
        }
        return infos;
    }

    /**
     * @return a JSON object text {@code {"<disk name>":"<model>",..}}, disks in sorted order
     */
    public static String getDiskStoresModelJsonFromOshi() {
        Map<String, String> models = new TreeMap<>();
        for (HWDiskStore disk : OshiUtil.getHardware().getDiskStores()) {
            models.put(diskName(disk), StrUtil.trim(disk.getModel()));
        }
        return JSONUtil.toJsonStr(models);
    }

    /**
     * @return a modifiable map, disk name (sorted) to the mount points of its mounted partitions
     * (e.g. "C:\", "/")
     */
    public static Map<String, List<String>> getDiskStoresPartitionDetail() {
        Map<String, List<String>> details = new TreeMap<>();
        for (HWDiskStore disk : OshiUtil.getHardware().getDiskStores()) {
            List<String> mountPoints = new ArrayList<>();
            for (HWPartition partition : getPartitions(disk)) {
                if (StrUtil.isNotBlank(partition.getMountPoint())) {
                    mountPoints.add(partition.getMountPoint());
                }
            }
            details.put(diskName(disk), mountPoints);
        }
        return details;
    }

    /**
     * @return the disk's partitions; for a disk without any, the file stores mounted from the
     * whole disk (volume = the disk's name, e.g. "/dev/vda"), each as a partition of the store's
     * size and mount point
     */
    public static List<HWPartition> getPartitions(HWDiskStore disk) {
        if (!disk.getPartitions().isEmpty()) {
            return disk.getPartitions();
        }
        List<HWPartition> partitions = new ArrayList<>();
        for (OSFileStore store : OshiUtil.getOs().getFileSystem().getFileStores()) {
            if (StrUtil.equals(store.getVolume(), disk.getName())) {
                partitions.add(new HWPartition(store.getVolume(), store.getName(), store.getType(),
                        store.getUUID(), store.getTotalSpace(), 0, 0, store.getMount()));
            }
        }
        return partitions;
    }

    /**
     * @return the remaining charge of the source in percent (0..100), 2 decimals
     */
    public static Double getBatteryLevelPercent(PowerSource source) {
        return BigDecimal.valueOf(source.getRemainingCapacityPercent())
                .multiply(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    private static String diskName(HWDiskStore disk) {
        return StrUtil.removePrefix(disk.getName(), WIN_DEVICE_PREFIX);
    }
}
