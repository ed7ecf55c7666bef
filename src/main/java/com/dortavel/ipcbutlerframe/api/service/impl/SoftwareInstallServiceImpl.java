/*
 * Keeps the local table of installable software in step with a remote gateway and downloads those
 * packages into the configured download directory. syncSoftwareInstall fetches the remote list,
 * carries each row's stored ETag across, then deletes every local row and re-inserts the list. The
 * ETag is written by downloadSoftwareInstall after a successful download and blanked by
 * deleteDownloadSoftware, and it is what lets buildSoftwareDownloadStatus report a file as
 * completed. Download state lives in DownloadFileContext, keyed by the target File, so progress,
 * pause and cancel calls must resolve the same path the running download was started with.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareInstall;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.enums.FileDownloadStatus;
import com.dortavel.ipcbutlercommon.common.enums.ResultCodeEnum;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlercommon.http.DownloadFileContext;
import com.dortavel.ipcbutlercommon.http.HttpService;
import com.dortavel.ipcbutlercommon.http.ResponseResult;
import com.dortavel.ipcbutlerframe.api.mapper.SoftwareInstallMapper;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.api.service.ISoftwareInstallService;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class SoftwareInstallServiceImpl implements ISoftwareInstallService {
    private static final Logger log = LoggerFactory.getLogger(SoftwareInstallServiceImpl.class);

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    /**
     * URL path template whose `{}` placeholders StrUtil.format fills in order, first with the
     * facility code and then with the tenant id; host and port come from the cached registration
     * info.
     */
    @Value("${apq.url.install}")
    private String installUrl;

    @Resource
    private SoftwareInstallMapper softwareInstallMapper;

    @Resource
    private ISysSettingService sysSettingService;


    @Override
    public SoftwareInstall getSoftwareInstallById(Integer id) {
        return softwareInstallMapper.getSoftwareInstallById(id);
    }

    @Override
    public SoftwareInstall getSoftwareInstall() {
        return softwareInstallMapper.getSoftwareInstall();
    }

    @Override
    public List<SoftwareInstall> getSoftwareInstallList(SoftwareInstall softwareInstall) {
        // The returned rows carry a computed download status on top of the stored columns.
        return buildSoftwareDownloadStatus(softwareInstallMapper.getSoftwareInstallList(softwareInstall));
    }

    /**
     * 设置软件下载状态
     *
     * @param softwareInstallList 软件列表
     * @return List<SoftwareInstall>
     */
    private List<SoftwareInstall> buildSoftwareDownloadStatus(List<SoftwareInstall> softwareInstallList) {
        // Null or empty input yields an immutable empty list, so callers must not add to it.
        if (CollUtil.isEmpty(softwareInstallList)) {
            return Collections.emptyList();
        }
        for (SoftwareInstall software : softwareInstallList) {
            // The download directory is read from system settings for every row, so a changed
            // setting takes effect immediately.
            Path path = Paths.get(sysSettingService.getSysSetting().getDownloadFilePath(), software.getFileName());
            File downloadFile = path.toFile();
            boolean exists = downloadFile.exists();
            Double progress = DownloadFileContext.getDownloadFileProgress(downloadFile);
            // DownloadFileContext returns -1 for a file with no active download; any other value,
            // even 0, counts as in progress.
            boolean isDownloading = progress != -1;
            boolean paused = DownloadFileContext.isDownloadFilePaused(downloadFile);
            // Order matters here: an active paused download reports PAUSED and an active one
            // reports DOWNLOADING. Disk state is used only when there is no active download, and a
            // file on disk with a blank ETag, such as a partial leftover, stays PENDING.
            if (isDownloading && paused) {
                software.setDownloadStatus(FileDownloadStatus.PAUSED);
            } else if (isDownloading) {
                software.setDownloadStatus(FileDownloadStatus.DOWNLOADING);
            } else if (exists && StrUtil.isNotBlank(software.getEtag())) {
                software.setDownloadStatus(FileDownloadStatus.COMPLETED);
            } else {
                software.setDownloadStatus(FileDownloadStatus.PENDING);
            }
        }
        return softwareInstallList;
    }

    @Override
    public Integer addSoftwareInstall(SoftwareInstall softwareInstall) {
        return softwareInstallMapper.addSoftwareInstall(softwareInstall);
    }

    @Override
    public Integer addSoftwareInstallListIgnore(List<Map<String, Object>> list) {
        return softwareInstallMapper.addSoftwareInstallListIgnore(list);
    }

    @Override
    public Integer updateSoftwareInstall(SoftwareInstall softwareInstall) {
        return softwareInstallMapper.updateSoftwareInstall(softwareInstall);
    }

    @Override
    public Integer deleteSoftwareInstall() {
        return softwareInstallMapper.deleteSoftwareInstall();
    }

    /**
     * NESTED propagation runs this in a savepoint when a transaction already exists, so the
     * rollback below undoes only the delete and insert done here.
     */
    @Transactional(propagation = Propagation.NESTED)
    @Override
    public Result syncSoftwareInstall() {
        try {
            FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
            String url = "http://" + facilityRegisterInfo.getGatewayHost() + ":"
                    + facilityRegisterInfo.getGatewayPort() + StrUtil.format(installUrl, facilityRegisterInfo.getFacilityCode(), facilityRegisterInfo.getTenantId());
            JSONObject rsp = JSONUtil.parseObj(HttpService.doHttpGet(url, null).getResult());
            // Any code other than 0, including a missing one, returns a failure carrying the
            // remote message and leaves local rows unchanged.
            if (ObjectUtil.notEqual(rsp.getInt("code"), 0)) {
                return Result.fail(rsp.getStr("msg"));
            }
            log.debug("syncSoftwareInstall-resp:{}", rsp.toString());
            JSONArray rows = rsp.getJSONArray("rows");
            log.info("同步装机软件的数量: {}", rows.size());
            if (CollUtil.isEmpty(rows)) {
                deleteSoftwareInstall();
                return Result.ok(Collections.emptyList());
            }
            // Remote field names are renamed to local column keys; for example installId becomes
            // id, url becomes fileUrl and createBy becomes createdBy. createTime is passed as the
            // raw JSON value rather than a string.
            List<Map<String, Object>> list = rows.stream().map(JSONObject.class::cast).map(o -> {
                Map<String, Object> map = new HashMap<>();
                map.put("id", o.getStr("installId"));
                map.put("fileName", o.getStr("fileName"));
                map.put("fileSize", o.getStr("fileSize"));
                map.put("version", o.getStr("version"));
                map.put("fileUrl", o.getStr("url"));
                map.put("description", o.getStr("description"));
                map.put("createdBy", o.getStr("createBy"));
                map.put("createdTime", o.get("createTime"));
                return map;
            }).collect(Collectors.toList());

            // Current rows are read before they are deleted so that each surviving install id
            // keeps its ETag; without this every resync would turn completed downloads back to
            // pending.
            List<SoftwareInstall> softwareInstallList = getSoftwareInstallList(new SoftwareInstall());
            if (CollUtil.isNotEmpty(softwareInstallList)) {
                list.forEach(map -> {
                    softwareInstallList.stream()
                            .filter(software -> StrUtil.equals(software.getId().toString(), (String) map.get("id")))
                            .findFirst()
                            .ifPresent(softwareInstall -> map.put("etag", softwareInstall.getEtag()));
                });
            }
            // This is a full replace: every local row is deleted and the remote list is inserted
            // with insert-ignore, so rows dropped remotely also vanish locally.
            deleteSoftwareInstall();
            addSoftwareInstallListIgnore(list);
            log.info("同步装机软件成功");
            return Result.ok("同步装机软件成功");
        } catch (Exception e) {
            // Any failure from the HTTP call, parsing or the database ends here as a generic
            // failure result rather than a thrown exception.
            log.error("客户端系统异常", e);
            // the deleted rows come back: a failed insert must not leave the list empty
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return Result.fail("同步装机软件失败，请检查网络或授权文件后再试!");
        }
    }


    /**
     * 获取下载文件路径，文件必须位于下载目录内
     *
     * @param fileName 文件名
     * @return Path
     */
    private Path resolveDownloadPath(String fileName) {
        String downloadFilePath = sysSettingService.getSysSetting().getDownloadFilePath();
        Path path = Paths.get(downloadFilePath, fileName);
        Path base = Paths.get(downloadFilePath).toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("文件名不合法: " + fileName);
        }
        return path;
    }

    @Override
    public Result downloadSoftwareInstall(SoftwareInstall software) {
        Path path = resolveDownloadPath(software.getFileName());
        // A second download into the same file is refused while one is active.
        if (DownloadFileContext.isDownloading(path.toFile())) {
            return Result.fail("该文件正在下载");
        }
        ResponseResult responseResult = HttpService.downloadFile(software.getFileUrl(), null, path.toFile());
        // The ETag response header is stored only when the download succeeded and the request
        // named a row; it is the marker that later shows the row as COMPLETED.
        if (responseResult.isSuccess() && software.getId() != null) {
            SoftwareInstall softwareInstall = new SoftwareInstall();
            softwareInstall.setId(software.getId());
            softwareInstall.setEtag((String) responseResult.getHeaders().get("ETag"));
            softwareInstallMapper.updateSoftwareInstall(softwareInstall);
        }
        // A download stopped through cancelDownloadSoftware is reported with the
        // DOWNLOAD_CANCELLED code instead of plain success.
        if (StrUtil.equals(responseResult.getResult(), "CancelSuccess")) {
            return Result.build(responseResult, ResultCodeEnum.DOWNLOAD_CANCELLED);
        }
        return Result.ok(responseResult);
    }

    @Override
    public Result getDownloadProgress(SoftwareInstall software) {
        Path path = resolveDownloadPath(software.getFileName());
        File downloadFile = path.toFile();
        Double progress = DownloadFileContext.getDownloadFileProgress(downloadFile);
        Map<String, Object> result = new HashMap<>();
        // Progress is a fraction turned into a whole percent by truncation, so 0.456 becomes 45.6
        // and then 45. A negative value, meaning no active download, is reported as -1.
        if (progress < 0) {
            result.put("progress", -1);
        } else {
            result.put("progress", BigDecimal.valueOf(progress).multiply(BigDecimal.valueOf(100)).intValue());
        }
        Double speed = DownloadFileContext.getDownloadFileSpeed(downloadFile);
        result.put("speed", speed);
        return Result.ok(result);
    }

    @Override
    public Result pauseDownloadSoftware(SoftwareInstall software, boolean isPaused) {
        Path path = resolveDownloadPath(software.getFileName());
        File downloadFile = path.toFile();
        DownloadFileContext.setDownloadFilePaused(downloadFile, isPaused);
        return Result.ok(DownloadFileContext.isDownloadFilePaused(downloadFile));
    }

    @Override
    public Result cancelDownloadSoftware(SoftwareInstall software) {
        Path path = resolveDownloadPath(software.getFileName());
        File downloadFile = path.toFile();
        // The pause flag is cleared before the cancel flag is set, so a cancelled file is not left
        // marked as paused.
        DownloadFileContext.setDownloadFilePaused(downloadFile, false);
        DownloadFileContext.setDownloadFileCanceled(downloadFile, true);
        return Result.ok();
    }

    @Override
    public Result openDownloadSoftware(SoftwareInstall software) {
        Path path = resolveDownloadPath(software.getFileName());
        return Result.ok(path.toString());
    }

    @Override
    public Result openDownloadSoftwareDir(SoftwareInstall software) {
        return Result.ok(sysSettingService.getSysSetting().getDownloadFilePath());
    }

    @Override
    public Result deleteDownloadSoftware(SoftwareInstall software) {
        // The path is resolved outside the try, so an invalid name propagates as
        // IllegalArgumentException before anything is cancelled or changed.
        Path path = resolveDownloadPath(software.getFileName());
        try {
            // Any active download is cancelled before deletion, and delete errors are only logged.
            // The ETag below is blanked regardless, so without an active download the row drops
            // back to PENDING even if the file remains.
            cancelDownloadSoftware(software);
            boolean del = FileUtil.del(path);
            log.error("文件:{}删除结果:{}", software.getFileName(), del);
        } catch (Exception e) {
            log.error("删除文件失败", e);
        }
        SoftwareInstall softwareInstall = new SoftwareInstall();
        softwareInstall.setId(software.getId());
        softwareInstall.setEtag("");
        softwareInstallMapper.updateSoftwareInstall(softwareInstall);
        return Result.ok();
    }
}
