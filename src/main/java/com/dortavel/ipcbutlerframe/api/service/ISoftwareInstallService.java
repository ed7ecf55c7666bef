/*
 * Declares operations on SoftwareInstall records and their downloads. Persistence methods return
 * Integer. Sync and the download actions (start, progress, pause, cancel, open, open directory,
 * delete) each take a SoftwareInstall and return a Result.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareInstall;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 软件安装信息 服务类
 * </p>
 *
 */
public interface ISoftwareInstallService {

    SoftwareInstall getSoftwareInstallById(Integer id);

    SoftwareInstall getSoftwareInstall();

    /**
     * The filter is itself a SoftwareInstall object rather than separate fields.
     */
    List<SoftwareInstall> getSoftwareInstallList(SoftwareInstall softwareInstall);

    Integer addSoftwareInstall(SoftwareInstall softwareInstall);

    /**
     * Takes raw maps of column values rather than SoftwareInstall entities.
     */
    Integer addSoftwareInstallListIgnore(List<Map<String, Object>> list);

    Integer updateSoftwareInstall(SoftwareInstall softwareInstall);

    /**
     * Takes no argument, unlike the id-based deletes in the sibling services.
     */
    Integer deleteSoftwareInstall();

    Result syncSoftwareInstall();

    Result downloadSoftwareInstall(SoftwareInstall softwareInstall);

    Result getDownloadProgress(SoftwareInstall softwareInstall);

    /**
     * The isPause flag is a primitive boolean, so it can never be null; no separate resume method
     * is declared.
     */
    Result pauseDownloadSoftware(SoftwareInstall softwareInstall, boolean isPause);

    Result cancelDownloadSoftware(SoftwareInstall softwareInstall);

    Result openDownloadSoftware(SoftwareInstall softwareInstall);

    Result openDownloadSoftwareDir(SoftwareInstall softwareInstall);

    Result deleteDownloadSoftware(SoftwareInstall softwareInstall);

}
