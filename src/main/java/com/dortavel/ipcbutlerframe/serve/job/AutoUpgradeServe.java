/*
 * Periodically asks the gateway for newer installer packages and upgrades the local programs they
 * match. autoUpgradeJob runs only for a successfully registered client. It fetches the upgrade
 * list, fills each row's local version by fuzzy name match against InstalledProgramCache, keeps
 * the rows needUpgrade accepts, downloads missing packages into the configured path and runs each
 * through autoExe.bat. When that returns 1, the cached version is set to the new one.
 */
package com.dortavel.ipcbutlerframe.serve.job;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ConcurrentHashSet;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.enums.FacilityRegisterStatus;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.http.HttpService;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;
import com.dortavel.ipcbutlerframe.common.context.InstalledProgramCache;
import com.dortavel.ipcbutlerframe.event.utils.ProcessExtensionsApqUtil;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class AutoUpgradeServe {

    private static final Logger log = LoggerFactory.getLogger(AutoUpgradeServe.class);

    private static final String UPGRADE_URL = "/ops/upgrade/ipc-list?facilityCode={}&pageNum={}&pageSize={}";

    /**
     * Lowest name-similarity score, on a 0 to 1 scale, at which an installed program is taken as
     * the same software as an upgrade row.
     */
    private static final double MIN_MATCH = 0.5;

    /**
     * Holds keys of the form upgrade-<id>; in getUpgradeList a key here gives status "1", and a
     * key in MAP gives status "2".
     */
    private static final Set<String> SET = new ConcurrentHashSet<>();

    private static final Map<String, Thread> MAP = new ConcurrentHashMap<>();


    @Resource
    private TaskScheduler appServeTasksExecutor;

    @Resource
    private ISysSettingService sysSettingService;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private InstalledProgramCache installedProgramCache;


    public void startAutoUpgradeApp() {
        // The first run starts 60 seconds after this call, and each later run starts 6 minutes
        // after the previous one ends, so runs do not overlap.
        appServeTasksExecutor.scheduleWithFixedDelay(this::autoUpgradeJob,
                DateUtil.offsetSecond(new Date(), 60),
                TimeUnit.MINUTES.toMillis(6));
    }

    private void autoUpgradeJob() {
        FacilityRegisterInfo registerInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        // Without a successful registration the run is skipped, since the gateway address and
        // facility code come from this info.
        if (Objects.isNull(registerInfo) || registerInfo.getRegisterCode() != FacilityRegisterStatus.SUCCESS.getCode()) {
            log.warn("client not success registered.");
            return;
        }
        String downloadPath = this.getDownloadPath();
        File dir = FileUtil.newFile(downloadPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 查询软件列表
        List<Map<String, String>> upgradeList = this.getUpgradeList(registerInfo);
        // Rows are handled on a parallel stream, so several packages can download and install at
        // the same time.
        upgradeList.parallelStream()
                // 检测版本
                .filter(this::needUpgrade)
                // 下载
                .forEach(m -> {
                    log.info("The program that needs to be upgraded is detected and starts downloading and upgrading.");
                    String url = m.get("url");
                    String fileName = m.get("fileName");
                    if (StrUtil.isBlank(fileName)) {
                        fileName = url.substring(url.lastIndexOf("/") + 1);
                    }
                    File softwareFile = new File(downloadPath + File.separator + fileName);
                    // A file of that name already on disk is reused without a new download.
                    if (!softwareFile.exists()) {
                        HttpService.downloadFile(url, null, softwareFile);
                    }
                    // 自升级
                    try {
                        int result = ProcessExtensionsApqUtil.apq_CreateProcessAsUser(buildUpgradeCommand(softwareFile));
                        // Only a return value of 1 counts as success; any other value is logged
                        // and leaves the cache unchanged.
                        if (result == 1) {
                            installedProgramCache.updateProgramInfoCacheByNameAndVersion(m.get("name"), m.get("version"));
                            log.info("The program self-upgraded successfully.");
                        } else {
                            log.error("Program self-upgrade failed.");
                        }
                    } catch (Exception e) {
                        log.error("Failed to execute the program self-upgrade. Program installation package path: {}", softwareFile.getPath(), e);
                    }
                });
    }

    private String getDownloadPath() {
        return sysSettingService.getSysSetting().getDownloadFilePath();
    }


    /**
     * 获取程序升级版本信息
     */
    private List<Map<String, String>> getUpgradeList(FacilityRegisterInfo registerInfo) {
        String gateway = registerInfo.getGatewayHost() + ":" + registerInfo.getGatewayPort();
        // Only page 1 is requested, with a page size of 1000.
        String url = "http://" + gateway + StrUtil.format(UPGRADE_URL, registerInfo.getFacilityCode(), 1, 1000);
        JSONObject rsp = JSONUtil.parseObj(HttpService.doHttpGet(url, null).getResult());
        // A missing or non-zero code gives an empty list, so the job does nothing this round.
        if (ObjectUtil.notEqual(rsp.getInt("code"), 0)) {
            log.warn("get upgrade list failed, errcode: {}", rsp.getInt("code"));
            return Collections.emptyList();
        }
        JSONArray rows = rsp.getJSONArray("rows");
        if (CollUtil.isEmpty(rows)) {
            log.info("the upgrade list is empty.");
            return Collections.emptyList();
        }
        // Each row is scored against every installed program by the similarity of their
        // lower-cased names. Programs with equal scores collapse to the last one's version. The
        // best score is used only if it is at least 0.5 and its version is not blank; e.g. a best
        // match of 0.8 with version 1.2.0 sets localVersion to 1.2.0.
        List<Map<String, String>> programs = installedProgramCache.getPrograms();
        return rows.stream()
                .map(JSONObject.class::cast)
                .map(o -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", o.getStr("upgradeId"));
                    // The name is the file name before its last dot, e.g. "Agent.v2.exe" gives
                    // "Agent.v2"; the similarity match uses it.
                    map.put("name", StrUtil.subBefore(o.getStr("fileName"), '.', true));
                    map.put("fileName", o.getStr("fileName"));
                    map.put("size", o.getStr("fileSize"));
                    map.put("version", o.getStr("version"));
                    // A row without isUpgrade is treated as allowed to upgrade.
                    map.put("isUpgrade", o.getBool("isUpgrade", true).toString());
                    map.put("localVersion", null);
                    map.put("url", o.getStr("url"));

                    // 检测程序状态
                    Long id = Convert.toLong(map.get("id"));
                    String key = "upgrade-" + id;
                    map.put("status", SET.contains(key) ? "1" : MAP.containsKey(key) ? "2" : "0");
                    return map;
                })
                // 匹配本地已安装软件取版本号
                .peek(m -> {
                    // 相似度字符串算法匹配检测
                    programs.stream()
                            .collect(Collectors.toMap(p -> StrUtil.similar(p.get("name").toLowerCase(), m.get("name").toLowerCase()), p -> p.getOrDefault("version", ""), (l, r) -> r))
                            .entrySet()
                            .stream()
                            .max(Map.Entry.comparingByKey())
                            .filter(e -> e.getKey() >= MIN_MATCH)
                            .filter(e -> StrUtil.isNotBlank(e.getValue()))
                            .ifPresent(e -> m.put("localVersion", e.getValue()));
                })
                .collect(Collectors.toList());
    }

    /**
     * 检测软件版本号是否需要升级
     *
     * @param softwareInfo 包含：是否升级（isUpgrade），新版本号（version），本地版本号（localVersion）
     * @return 需要升级（true），不需要升级（false）
     */
    private boolean needUpgrade(Map<String, String> softwareInfo) {
        String newVersion = softwareInfo.get("version");
        String oldVersion = softwareInfo.get("localVersion");
        log.info("the software new version: {}, software old version: {},", newVersion, oldVersion);
        // All conditions must hold, so a row with no matched localVersion is never upgraded. For
        // new 1.10.0 against local 1.9.3, compareVersion compares segment by segment as numbers,
        // 10 > 9, so it returns true.
        return BooleanUtil.toBoolean(softwareInfo.get("isUpgrade")) &&
                StrUtil.isNotBlank(newVersion) &&
                StrUtil.isNotBlank(oldVersion) &&
                ObjectUtil.notEqual(newVersion, oldVersion) &&
                StrUtil.compareVersion(newVersion, oldVersion) > 0;
    }


    /**
     * 构建升级命令
     *
     * @param softwareFile 软件安装包文件
     * @return 命令
     */
    private String buildUpgradeCommand(File softwareFile) {
        // The package path is quoted so that a path with spaces reaches autoExe.bat as one
        // argument.
        return ApplicationContext.getRuntimeEnvPath() + "autoExe.bat \"" + softwareFile.getAbsolutePath() + "\"";
    }

}
