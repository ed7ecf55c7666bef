/*
 * Endpoints under /softwareInstall for installable software records and their downloads. The first
 * group mirrors the other record controllers: fetch by id or latest, a paged and keyword-filtered
 * list, add, update, and delete of all records, with write results judged by the returned count.
 * The second group covers sync, download, progress, pause, cancel, open file, open folder and
 * delete download. Each of these passes the request to the service and returns the service's own
 * Result unchanged, so their status and message come entirely from the service.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareInstall;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.ISoftwareInstallService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 装机软件模块功能接口
 * </p>
 */
@Api(tags = "装机软件模块功能接口")
@RestController
@RequestMapping("/softwareInstall")
public class SoftwareInstallController extends BaseController {

    @Resource
    private ISoftwareInstallService softwareInstallService;

    @ApiOperation("查询装机软件(单个根据id)")
    @GetMapping("/getSoftwareInstallById/{id}")
    public Result<SoftwareInstall> getSoftwareInstallById(@PathVariable("id") Integer id) {
        SoftwareInstall softwareInstall = softwareInstallService.getSoftwareInstallById(id);
        return Result.ok(softwareInstall);
    }

    @ApiOperation("查询装机软件(单个最新)")
    @GetMapping("/getSoftwareInstall")
    public Result<SoftwareInstall> getSoftwareInstall() {
        SoftwareInstall softwareInstall = softwareInstallService.getSoftwareInstall();
        return Result.ok(softwareInstall);
    }

    @ApiOperation("查询装机软件(所有)")
    @GetMapping("/getSoftwareInstallList")
    public Result getSoftwareInstallList(SoftwareInstall softwareInstall) {
        startPage();
        // Surrounding whitespace is stripped from the keyword before the query, so a keyWord of "
        // abc " searches for "abc"; StrUtil.trim leaves a null keyword as null.
        softwareInstall.setKeyWord(StrUtil.trim(softwareInstall.getKeyWord()));
        List<SoftwareInstall> softwareInstallList = softwareInstallService.getSoftwareInstallList(softwareInstall);
        return result(softwareInstallList);
    }

    @ApiOperation("新增装机软件")
    @PostMapping("/addSoftwareInstall")
    public Result<SoftwareInstall> addSoftwareInstall(@RequestBody SoftwareInstall softwareInstall) {
        Integer integer = softwareInstallService.addSoftwareInstall(softwareInstall);
        return integer > 0 ? Result.ok(softwareInstall).msg("新增装机软件成功") : Result.fail(softwareInstall).msg("新增装机软件失败");
    }

    @ApiOperation("修改装机软件")
    @PostMapping("/updateSoftwareInstall")
    public Result updateSoftwareInstall(@RequestBody SoftwareInstall softwareInstall) {
        Integer integer = softwareInstallService.updateSoftwareInstall(softwareInstall);
        return integer > 0 ? Result.ok().msg("修改装机软件成功") : Result.fail().msg("修改装机软件失败");
    }

    @ApiOperation("删除装机软件(所有数据)")
    @GetMapping("/deleteSoftwareInstall")
    public Result deleteSoftwareInstall() {
        Integer integer = softwareInstallService.deleteSoftwareInstall();
        // This call takes no id and, per its description, clears all records; a count of 0 is
        // reported as failure, with the text passed directly to Result.fail.
        return integer > 0 ? Result.ok().msg("删除装机软件成功") : Result.fail("删除装机软件失败");
    }

    @ApiOperation("同步装机软件")
    @GetMapping("/syncSoftwareInstall")
    public Result syncSoftwareInstall() {
        // Sync and the download handlers below return the service's Result as is, without wrapping
        // or checking it.
        return softwareInstallService.syncSoftwareInstall();
    }

    @ApiOperation("下载装机软件")
    @PostMapping("/downloadSoftware")
    public Result downloadSoftwareInstall(@RequestBody SoftwareInstall software) {
        return softwareInstallService.downloadSoftwareInstall(software);
    }

    @ApiOperation("查询装机软件下载进度,整数进度，负数表示未开始")
    @PostMapping("/downloadSoftwareProgress")
    public Result getDownloadProgress(@RequestBody SoftwareInstall software) {
        // Per the operation description, progress is a whole number, and a negative value means
        // the download has not started.
        return softwareInstallService.getDownloadProgress(software);
    }

    @ApiOperation("暂停下载装机软件")
    @PostMapping("/downloadSoftwarePause/{isPaused}")
    public Result pauseDownloadSoftware(@RequestBody SoftwareInstall software, @PathVariable("isPaused") boolean isPaused) {
        // The pause flag comes from the last path segment, so /downloadSoftwarePause/true and
        // /downloadSoftwarePause/false both reach this handler with the same body, and the service
        // receives the flag unchanged.
        return softwareInstallService.pauseDownloadSoftware(software,isPaused);
    }

    @ApiOperation("取消下载装机软件")
    @PostMapping("/downloadSoftwareCancel")
    public Result cancelDownloadSoftware(@RequestBody SoftwareInstall software) {
        return softwareInstallService.cancelDownloadSoftware(software);
    }

    @ApiOperation("打开下载装机软件")
    @PostMapping("/openDownloadSoftware")
    public Result openDownloadSoftware(@RequestBody SoftwareInstall software) {
        return softwareInstallService.openDownloadSoftware(software);
    }

    @ApiOperation("打开下载装机软件文件夹")
    @PostMapping("/openDownloadSoftwareDir")
    public Result openDownloadSoftwareDir(@RequestBody SoftwareInstall software) {
        return softwareInstallService.openDownloadSoftwareDir(software);
    }

    @ApiOperation("删除下载装机软件")
    @PostMapping("/deleteDownloadSoftware")
    public Result deleteDownloadSoftware(@RequestBody SoftwareInstall software) {
        return softwareInstallService.deleteDownloadSoftware(software);
    }
}
