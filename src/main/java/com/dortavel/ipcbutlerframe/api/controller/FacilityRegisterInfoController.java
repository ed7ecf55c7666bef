/*
 * Read-only REST endpoints under /facilityRegisterInfo that fetch device registration records by
 * id, the latest one, or all of them. Each method forwards to the injected service and wraps its
 * return value in a successful Result without checking it.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 设备注册信息模块功能表
 */
@Api(tags = "设备注册信息模块功能接口")
@RequestMapping("/facilityRegisterInfo")
@RestController
public class FacilityRegisterInfoController {

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @ApiOperation("查询设备注册信息(单个根据id)")
    @GetMapping("/getFacilityRegisterInfoById/{id}")
    public Result<FacilityRegisterInfo> getFacilityRegisterInfoById(@PathVariable("id") Integer id) {

        // Whatever the service returns, null included, goes into Result.ok; this endpoint never
        // reports a failure itself.
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfoById(id);
        return Result.ok(facilityRegisterInfo);
    }

    @ApiOperation("查询设备注册信息(单个最新)")
    @GetMapping("/getFacilityRegisterInfo")
    public Result<FacilityRegisterInfo> getFacilityRegisterInfo() {

        // Which record counts as the latest is decided entirely by the service; this method adds
        // nothing to it.
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        return Result.ok(facilityRegisterInfo);
    }

    @ApiOperation("查询设备注册信息(所有)")
    @GetMapping("/getFacilityRegisterInfoList")
    public Result<List<FacilityRegisterInfo>> getFacilityRegisterInfoList() {

        // This controller does not extend BaseController and sets up no paging, so the list goes
        // back as the service returns it.
        List<FacilityRegisterInfo> facilityRegisterInfoList = facilityRegisterInfoService.getFacilityRegisterInfoList();
        return Result.ok(facilityRegisterInfoList);
    }
}
