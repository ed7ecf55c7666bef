/*
 * REST endpoints under /sysSetting expose the system settings records through ISysSettingService:
 * read by id, read the latest record, list with paging, create, update, delete, and read or write
 * the service-startup setting. Each handler makes one service call and wraps the outcome in
 * Result. The write handlers treat an affected-row count above zero as success and anything else
 * as failure, choosing the success or failure result and message from that.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.SysSetting;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.vo.ServiceStartupVo;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统设置(SysSetting)控制层
 */

@Api(tags = "系统设置模块功能接口")
@RestController
@RequestMapping("/sysSetting")
public class SysSettingController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(SysSettingController.class);
    /**
     * 系统设置服务对象
     */
    @Resource
    private ISysSettingService sysSettingService;

    @ApiOperation(value = "查询系统设置(单个根据id)")
    @GetMapping(value = "/getSysSettingById/{id}")
    public Result<SysSetting> getSysSettingById(@PathVariable("id") Integer id) {
        // Whatever the service returns is wrapped in a success result, even when no record matches
        // the id.
        SysSetting sysSetting = sysSettingService.getSysSettingById(id);
        return Result.ok(sysSetting);
    }

    @ApiOperation(value = "查询系统设置(单个最新)")
    @GetMapping(value = "/getSysSetting")
    public Result<SysSetting> getSysSetting() {
        SysSetting sysSetting = sysSettingService.getSysSetting();
        return Result.ok(sysSetting);
    }

    @ApiOperation(value = "查询系统设置(所有)")
    @GetMapping(value = "/getSysSettingList")
    public Result getSysSettingList() {

        // startPage() is called immediately before the list query, and result(...) wraps that
        // list, so keep the two calls adjacent with nothing in between.
        startPage();
        List<SysSetting> sysSettingList = sysSettingService.getSysSettingList();
        return result(sysSettingList);
    }

    @ApiOperation(value = "新增系统设置")
    @PostMapping(value = "/addSysSetting")
    public Result<SysSetting> addSysSetting(@RequestBody SysSetting sysSetting) {
        Integer integer = sysSettingService.addSysSetting(sysSetting);
        // A count above zero, e.g. 1 for one inserted row, returns the posted entity with a
        // success message; 0 returns the same entity inside a failure result.
        return (integer > 0) ? Result.ok(sysSetting).msg("新增系统设置成功") : Result.fail(sysSetting).msg("新增系统设置失败");
    }

    @ApiOperation(value = "修改系统设置")
    @PostMapping(value = "/updateSysSetting")
    public Result updateSysSetting(@RequestBody SysSetting sysSetting) {
        Integer integer = sysSettingService.updateSysSetting(sysSetting);
        return (integer > 0) ? Result.ok().msg("修改系统设置成功") : Result.fail().msg("修改系统设置失败");
    }

    @ApiOperation(value = "删除系统设置（根据id）")
    @GetMapping("/deleteSysSettingById/{id}")
    public Result deleteSysSettingById(@PathVariable("id") Integer id) {
        Integer integer = sysSettingService.deleteSysSettingById(id);
        // On failure the message is passed as the argument to Result.fail rather than set through
        // msg, unlike the other write handlers.
        return (integer > 0) ? Result.ok().msg("删除系统设置成功") : Result.fail("删除系统设置失败");
    }

    /**
     * 服务随机自启动
     */
    @ApiOperation(value = "服务随机自启动")
    @GetMapping("/serviceStartup")
    public Result getServiceStartup() {
        // The stored startup value goes back as an Integer in the result body without further
        // checks.
        Integer integer = sysSettingService.getServiceStartup();
        return Result.ok(integer);
    }

    /**
     * 设置服务自启动
     */
    @ApiOperation(value = "设置服务随机自启动")
    @PostMapping("/serviceStartup")
    public Result setServiceStartup(@RequestBody ServiceStartupVo serviceStartup) {
        // The incoming value is logged first, then whatever setServiceStartup returns becomes the
        // body of a success result, so this handler never builds a failure result itself.
        log.info("serviceStartup:{}", serviceStartup);
        return Result.ok(sysSettingService.setServiceStartup(serviceStartup));
    }
}
