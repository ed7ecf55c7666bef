/*
 * CRUD REST endpoints under /hardwareStrategy for hardware strategy records. Reads wrap the
 * service result directly, and the list call sets up paging before querying. Writes turn the
 * Integer count returned by the service into success or failure, and any count above zero counts
 * as success.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.HardwareStrategy;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.IHardwareStrategyService;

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

@Api(tags = "硬件接口模块功能接口")
@RestController
@RequestMapping("/hardwareStrategy")
public class HardwareStrategyController extends BaseController {
    @Resource
    private IHardwareStrategyService hardwareStrategyService;

    @ApiOperation("查询硬件接口(单个根据id)")
    @GetMapping("/getHardwareStrategyById/{id}")
    public Result<HardwareStrategy> getHardwareStrategyById(@PathVariable("id") Integer id) {

        HardwareStrategy hardwareStrategy = hardwareStrategyService.getHardwareStrategyById(id);

        return Result.ok(hardwareStrategy);
    }

    @ApiOperation("查询硬件接口(单个最新)")
    @GetMapping("/getHardwareStrategy")
    public Result<HardwareStrategy> getHardwareStrategy() {

        HardwareStrategy hardwareStrategy = hardwareStrategyService.getHardwareStrategy();

        return Result.ok(hardwareStrategy);
    }

    @ApiOperation("查询硬件接口(所有)")
    @GetMapping("/getHardwareStrategyList")
    public Result getHardwareStrategyList() {
        // startPage() is called immediately before the list query so the paging it sets up applies
        // to that query. result(...) then builds the paged response.
        startPage();
        List<HardwareStrategy> hardwareStrategyList = hardwareStrategyService.getHardwareStrategyList();

        return result(hardwareStrategyList);
    }

    @ApiOperation("新增硬件接口")
    @PostMapping("/addHardwareStrategy")
    public Result<HardwareStrategy> addHardwareStrategy(@RequestBody HardwareStrategy hardwareStrategy) {

        // The count is unboxed in the comparison below, so the service must return a non-null
        // Integer.
        Integer integer = hardwareStrategyService.addHardwareStrategy(hardwareStrategy);

        // Both branches carry the submitted object, so the caller gets back what it sent even on
        // failure.
        return integer > 0 ? Result.ok(hardwareStrategy).msg("新增硬件接口成功") : Result.fail(hardwareStrategy).msg("新增硬件接口失败");
    }

    @ApiOperation("修改硬件接口")
    @PostMapping("/updateHardwareStrategy")
    public Result updateHardwareStrategy(@RequestBody HardwareStrategy hardwareStrategy) {

        Integer integer = hardwareStrategyService.updateHardwareStrategy(hardwareStrategy);

        // Unlike add, update returns no data, only the message.
        return integer > 0 ? Result.ok().msg("修改硬件接口成功") : Result.fail().msg("修改硬件接口失败");

    }

    @ApiOperation("删除硬件接口（根据id）")
    @GetMapping("/deleteHardwareStrategyById/{id}")
    public Result deleteHardwareStrategyById(@PathVariable("id") Integer id) {

        // Deletion is exposed as a GET with the id in the path; a count of zero or less yields the
        // failure message.
        Integer integer = hardwareStrategyService.deleteHardwareStrategyById(id);

        return integer > 0 ? Result.ok().msg("删除硬件接口成功") : Result.fail("删除硬件接口失败");
    }
}
