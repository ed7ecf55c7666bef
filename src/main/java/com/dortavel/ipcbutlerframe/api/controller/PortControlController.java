/*
 * CRUD endpoints under /portControl for network port records: fetch one by id, fetch the latest,
 * list all with paging, add, update, and delete by id. Reads wrap the service result directly.
 * Writes judge success by the Integer count the service returns and answer with a success or
 * failure Result and a fixed message.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.PortControl;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.IPortControlService;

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
 * 网络端口模块功能接口
 * </p>
 */
@Api(tags = "网络端口模块功能接口")
@RestController
@RequestMapping("/portControl")
public class PortControlController extends BaseController {

    @Resource
    private IPortControlService portControlService;

    @ApiOperation("查询网络端口(单个根据id)")
    @GetMapping("/getPortControlById/{id}")
    public Result<PortControl> getPortControlById(@PathVariable("id") Integer id) {
        PortControl portControl = portControlService.getPortControlById(id);
        return Result.ok(portControl);
    }

    @ApiOperation("查询网络端口(单个最新)")
    @GetMapping("/getPortControl")
    public Result<PortControl> getPortControl() {
        PortControl portControl = portControlService.getPortControl();
        return Result.ok(portControl);
    }

    @ApiOperation("查询网络端口(所有)")
    @GetMapping("/getPortControlList")
    public Result getPortControlList() {
        // The BaseController paging helper is set up right before the list query, and the list is
        // answered through result rather than Result.ok.
        startPage();
        List<PortControl> portControlList = portControlService.getPortControlList();
        return result(portControlList);
    }

    @ApiOperation("新增网络端口")
    @PostMapping("/addPortControl")
    public Result<PortControl> addPortControl(@RequestBody PortControl portControl) {
        Integer integer = portControlService.addPortControl(portControl);
        // A count above zero means the insert took effect. In either branch the submitted record
        // is echoed back, so a failed add still carries the client's data along with the failure
        // message.
        return integer > 0 ? Result.ok(portControl).msg("新增网络端口成功") : Result.fail(portControl).msg("新增网络端口失败");
    }

    @ApiOperation("修改网络端口")
    @PostMapping("/updatePortControl")
    public Result updatePortControl(@RequestBody PortControl portControl) {
        Integer integer = portControlService.updatePortControl(portControl);
        // Update answers carry no payload, only the message, and a count of 0 from the service is
        // reported as failure.
        return integer > 0 ? Result.ok().msg("修改网络端口成功") : Result.fail().msg("修改网络端口失败");
    }

    @ApiOperation("删除网络端口（根据id）")
    @GetMapping("/deletePortControlById/{id}")
    public Result deletePortControlById(@PathVariable("id") Integer id) {
        Integer integer = portControlService.deletePortControlById(id);
        // Here the failure text is passed straight to Result.fail rather than set through msg as
        // in the other failure branches.
        return integer > 0 ? Result.ok().msg("删除网络端口成功") : Result.fail("删除网络端口失败");
    }
}
