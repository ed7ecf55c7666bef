package com.dortavel.ipcbutlerframe.attributes.utils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.oshi.OshiUtil;
import oshi.software.os.OSFileStore;

/**
 * Partition capacity and usage, read through OSHI's file stores (the Sigar native library is not
 * available on every platform). Keys are the mount point without ":\" plus "盘": "C盘" for "C:\",
 * "/home盘" for "/home"; stores of size 0 are left out.
 */
public final class SigarUtil {

    private static final double BYTES_PER_GB = 1024D * 1024D * 1024D;

    private SigarUtil() {
    }

    /**
     * @return a JSON object text of each partition's total size in GB, 2 decimals, e.g.
     * {@code {"C盘":"100.00 GB"}}
     */
    public static String getDiskCap() {
        Map<String, String> caps = new LinkedHashMap<>();
        for (OSFileStore store : OshiUtil.getOs().getFileSystem().getFileStores()) {
            long total = store.getTotalSpace();
            if (total > 0) {
                caps.put(key(store), String.format(Locale.ROOT, "%.2f GB", total / BYTES_PER_GB));
            }
        }
        return JSONUtil.toJsonStr(caps);
    }

    /**
     * @return a JSON object text of each partition's used share in percent, 2 decimals, e.g.
     * {@code {"C盘":"45.20%"}}; used = total - free, share = used / (used + usable), as Sigar's
     * use percent
     */
    public static String getDiskFree() {
        Map<String, String> usages = new LinkedHashMap<>();
        for (OSFileStore store : OshiUtil.getOs().getFileSystem().getFileStores()) {
            long total = store.getTotalSpace();
            if (total <= 0) {
                continue;
            }
            long used = Math.max(0L, total - store.getFreeSpace());
            long usable = Math.max(0L, store.getUsableSpace());
            double percent = used + usable == 0 ? 0D : used * 100D / (used + usable);
            usages.put(key(store), String.format(Locale.ROOT, "%.2f%%", percent));
        }
        return JSONUtil.toJsonStr(usages);
    }

    private static String key(OSFileStore store) {
        return StrUtil.replace(store.getMount(), ":\\", "") + "盘";
    }
}
