/*
 * Builds and caches the list of installed Windows programs by running reg query on the two
 * Uninstall registry roots. On Windows, scanProgramList schedules loadProgramListJob and
 * clearProgramInfoCache on the one-thread appSystemTasksExecutor, so the two never run at the same
 * time. Each load lists subkeys and turns each into a map of name, version, path and related
 * fields through queryProgramInfo. Results per key are cached, so later passes skip the second
 * command until the cache is cleared. A name-to-key map built during the pass drops duplicate
 * names and lets updateProgramInfoCacheByNameAndVersion patch the published list.
 */
package com.dortavel.ipcbutlerframe.common.context;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * All caches are static and shared. The bean instance is needed only for the injected scheduler.
 */
@Component
public class InstalledProgramCache {

    private static final Logger log = LoggerFactory.getLogger(InstalledProgramCache.class);

    /**
     * The Wow6432Node root holds the 32-bit entries on 64-bit Windows, so both roots are read to
     * cover both.
     */
    private final static List<String> REG_PATHS = Arrays.asList(
            "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\",
            "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"
    );

    // 安装程序列表缓存
    private static List<Map<String, String>> programList;

    // <name, key>
    private final static Map<String, String> programInfoKey4NameCache = new HashMap<>();
    // <key, programInfoMap>
    private static Map<String, Map<String, String>> programInfoCache = new ConcurrentHashMap<>();

    @Resource
    private TaskScheduler appSystemTasksExecutor;


    public void scanProgramList() {
        try {
            if (ApplicationContext.isWindows()) {
                // First load runs 5 seconds after this call, then every 4 minutes (240000 ms).
                appSystemTasksExecutor.scheduleAtFixedRate(this::loadProgramListJob,
                        DateUtil.offsetSecond(new Date(), 5),
                        TimeUnit.MINUTES.toMillis(4));
                // Clearing the per-key cache every 30 minutes makes the next load query each key
                // again, so new version fields are picked up.
                appSystemTasksExecutor.scheduleAtFixedRate(this::clearProgramInfoCache,
                        DateUtil.offsetMinute(new Date(), 30),
                        TimeUnit.MINUTES.toMillis(30));
            }

        } catch (Exception e) {
            log.error("start hardware monitor exe error.", e);
        }

    }

    /**
     * 安装程序列表
     *
     * @return 程序列表
     */
    public List<Map<String, String>> getPrograms() {
        // Null until the first load completes; after that it is the list from the latest finished
        // pass.
        return programList;
    }

    /**
     * 加载安装程序列表
     */
    public void loadProgramListJob() {
        log.info("load安装程序开始");

        // Cleared at the start of each load, so the duplicate-name check in queryProgramInfo
        // counts only keys listed during this pass.
        programInfoKey4NameCache.clear();

        final List<Map<String, String>> programs = new ArrayList<>();
        REG_PATHS.forEach(regPath -> {
            // Each output line is treated as a subkey path. Blank lines and keys without
            // DisplayName come back as null or empty and are skipped below.
            List<String> results = CommandExecutionUtil.executeWinCommand("cmd /c reg query " + regPath);
            results.forEach(result -> {
                Map<String, String> info = queryProgramInfo(result);
                if (MapUtil.isNotEmpty(info)) {
                    programs.add(info);
                }
            });
        });

        // Published by swapping the reference only after the whole pass, so getPrograms never sees
        // a half-built list.
        programList = programs;
        log.info("load安装程序结束，programs：{}", programs);
    }

    private Map<String, String> queryProgramInfo(String key) {
        if (StrUtil.isBlank(key)) {
            return null;
        }

        // A cached key is returned, and claims its name, only if it has a name that no key listed
        // earlier in this pass has already claimed. Otherwise it returns null and the key is left
        // out of the list.
        if (programInfoCache.containsKey(key)) {
            Map<String, String> infoCache = programInfoCache.get(key);
            if (infoCache.containsKey("name")) {
                if (!programInfoKey4NameCache.containsKey(infoCache.get("name"))) {
                    programInfoKey4NameCache.put(infoCache.get("name"), key);
                    return infoCache;
                }
            }
            // Reached both when the cached info has no name and when its name was already taken in
            // this pass.
            return null;
        }

        Map<String, String> info = new HashMap<>();
        // The key is quoted so that subkey names with spaces are passed as one argument.
        List<String> results = CommandExecutionUtil.executeWinCommand("cmd /c reg query \"" + key + "\"");
        results.forEach(line -> {
            if (StrUtil.isBlank(line)) {
                return;
            }

            line = line.trim();
            // Each value line is "Name TYPE data"; the name and type words are removed and the
            // rest trimmed, so "DisplayVersion    REG_SZ    1.2.3" gives version "1.2.3".
            if (line.startsWith("DisplayName")) {
                info.put("name", line.replace("DisplayName", "")
                        .replace("REG_SZ", "").trim());
            } else if (line.startsWith("DisplayVersion")) {
                info.put("version", line.replace("DisplayVersion", "")
                        .replace("REG_SZ", "").trim());
            } else if (line.startsWith("InstallLocation")) {
                info.put("path", line.replace("InstallLocation", "")
                        .replace("REG_SZ", "").trim());
            } else if (line.startsWith("DisplayIcon")) {
                info.put("startPath", line.replace("DisplayIcon", "")
                        .replace("REG_EXPAND_SZ", "").replace("REG_SZ", "").trim());
            } else if (line.startsWith("UninstallString")) {
                info.put("uninstallPath", line.replace("UninstallString", "")
                        .replace("REG_EXPAND_SZ", "").replace("REG_SZ", "").trim());
            } else if (line.startsWith("Publisher")) {
                info.put("publisher", line.replace("Publisher", "")
                        .replace("REG_SZ", "").trim());
            } else if (line.startsWith("SystemComponent")) {
                // A DWORD keeps its printed hex form, for example "0x1".
                info.put("systemComponent", line.replace("SystemComponent", "")
                        .replace("REG_DWORD", "").trim());
            }
        });

        // Cached even with no name found, so a nameless key is not queried again until the
        // 30-minute clear.
        programInfoCache.put(key, info);

        if (info.containsKey("name")) {
            // Unlike the cached branch, this puts without checking for an earlier claim. A freshly
            // queried key is listed even if its name was already seen, and the name then points at
            // this key.
            programInfoKey4NameCache.put(info.get("name"), key);
            return info;
        } else {
            return null;
        }
    }

    /**
     * 根据程序名称,更新程序缓存的版本
     *
     * @param name
     * @param version
     */
    public void updateProgramInfoCacheByNameAndVersion(String name, String version) {
        // Does nothing unless the name was seen in the last load. It drops that key's cached info
        // so the next load queries it again, then replaces the first list entry with that name by
        // a map holding only name and version.
        if (programInfoKey4NameCache.containsKey(name)) {
            programInfoCache.remove(programInfoKey4NameCache.get(name));
            Map<String, String> queryProgramInfoMap = new HashMap<>();
            int i = 0;
            Integer removeIndex = null;
            for (Map<String, String> programListOneMap : programList) {
                if (StrUtil.equals(programListOneMap.get("name"), name)) {
                    removeIndex = i;
                    break;
                }
                i++;
            }

            if (null != removeIndex) {
                // intValue() picks remove(int index); passing the Integer would call
                // remove(Object) and look for an equal element instead.
                programList.remove(removeIndex.intValue());
            }
            queryProgramInfoMap.put("name", name);
            queryProgramInfoMap.put("version", version);
            programList.add(queryProgramInfoMap);
        }

    }

    /**
     * 清理cache
     */
    public void clearProgramInfoCache() {
        // Clears only the per-key cache; the published list and the name map stay as they are.
        programInfoCache.clear();
    }
}
