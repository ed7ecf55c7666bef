/*
 * Exposes a single GET endpoint under /interface that asks the injected interface-status service
 * for the PC's interface states and wraps the returned view object in a successful Result; the
 * controller adds no logic of its own.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.vo.hardware.InterfaceStatusVo;
import com.dortavel.ipcbutlerframe.api.service.IInterfaceStatusService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * PC的接口状态查询
 * </p>
 */
@Api(tags = "PC的接口状态查询")
@RestController
@RequestMapping("/interface")
public class InterfaceStatusController {

    @Resource
    private IInterfaceStatusService interfaceStatusService;

    @ApiOperation("查询所有接口的状态")
    @GetMapping("/getInterfaceStatus")
    public Result<InterfaceStatusVo> getInterfaceStatus() {
        // No check is made on the service's return value before it is wrapped as a success.
        return Result.ok(interfaceStatusService.getInterfaceStatus());
    }
}
