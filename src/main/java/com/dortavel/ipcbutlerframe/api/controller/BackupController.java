/*
 * Exposes /backupTasks endpoints for listing, adding, viewing, deleting and starting or stopping
 * backup tasks through BackupTaskService, and for restoring a backup repository through
 * FileBackupService. The list endpoint relies on the BaseController paging helpers. Restore checks
 * the repository and destination on disk first, and it returns a failed Result without calling the
 * service when a check fails.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import cn.hutool.core.io.FileUtil;

import com.dortavel.ipcbutlercommon.common.entity.BackupTask;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.vo.BackupTaskDetail;
import com.dortavel.ipcbutlercommon.common.vo.FileRestoreVo;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskService;
import com.dortavel.ipcbutlerframe.api.service.FileBackupService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @name: BackupController
 * @package: com.dortavel.ipcbutlerframe.api.controller
 */
@Api(tags = "备份模块功能接口")
@RestController
@RequestMapping("/backupTasks")
public class BackupController extends BaseController{

    @Resource
    private BackupTaskService backupTaskService;
    @Resource
    private FileBackupService fileBackupService;

    @ApiOperation("备份任务列表")
    @GetMapping("list")
    public Result list() throws Exception {
        // PageHelper applies this page to the next query on the current thread, so no other query
        // may run between startPage and list.
        startPage();
        List<BackupTask> backupTaskLists = backupTaskService.list();
        return result(backupTaskLists);
    }

    @ApiOperation("备份任务新增")
    @PostMapping("add")
    public Result addTask(@RequestBody BackupTask task) {
        int integer = backupTaskService.insert(task);
        // Any count above zero counts as success, and the submitted task is returned in both
        // cases.
        return integer > 0 ? Result.ok(task).msg("新增备份任务成功") : Result.fail(task).msg("新增备份任务失败");
    }

    @ApiOperation("详情")
    @GetMapping("/detail/{id}")
    public Result<BackupTaskDetail> getById(@PathVariable("id") Integer id) {
        BackupTaskDetail backupTaskDetail = backupTaskService.selectByPrimaryKey(id);
        return Result.ok(backupTaskDetail);
    }
    @ApiOperation("还原")
    @PostMapping("restore")
    public Result restore(@RequestBody FileRestoreVo restoreVo) {
        String src = restoreVo.getRepo();
        String dest = restoreVo.getDestdir();
        if (!FileUtil.exist(src)) {
            return Result.fail("备份仓库 repo："+src+"不存在！");
        }
        // The repository passes only if it is an empty directory or holds an entry named exactly
        // rdiff-backup-data, and only then must the destination be empty. For example, a repo with
        // that metadata folder and an empty destination goes on to restore, while a non-empty repo
        // without it is rejected as having lost its metadata.
        if(FileUtil.isDirEmpty(FileUtil.newFile(src)) || FileUtil.exist(src,"^(rdiff-backup-data)$")) {
            if (!FileUtil.isDirEmpty(FileUtil.newFile(dest))) {
                return Result.fail("还原目标文件夹："+ dest +" 非空！请备份文件夹下内容至其他位置后操作！");
            }
        }else{
            return Result.fail("备份仓库 repo："+src+" 元信息丢失！");
        }
        // Passes the repository, destination and requested point in time to the service and
        // returns its list of strings as the data.
        List<String> result = fileBackupService.restore(restoreVo.getRepo(), restoreVo.getDestdir(), restoreVo.getFromDateTime());
        return Result.ok(result);
    }

    @ApiOperation("备份任务删除")
    @DeleteMapping ("/{id}")
    public Result delTask(@PathVariable Integer id) {
        BackupTask task = backupTaskService.delTask(id);
        return Result.ok(task).msg("删除备份任务成功");
    }

    @ApiOperation("备份任务启停")
    @PutMapping("/{id}")
    public Result updateTask(@PathVariable Integer id, @RequestParam Integer status) {
        // status is a required query parameter, so Spring rejects a request without it before the
        // service is called.
        BackupTask task = backupTaskService.updateStatus(id, status);
        return Result.ok(task).msg("启停备份任务成功");
    }
}
