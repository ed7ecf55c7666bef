/*
 * Exposes /debugTool endpoints that read, list, add, update and delete debug tool records through
 * IDebugToolService and wrap each outcome in a Result. Single reads return the service value
 * unchanged, and the list uses BaseController paging. The write endpoints treat the service's
 * integer count as success when it is above zero.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.DebugTool;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.IDebugToolService;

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

@Api(tags = "调试工具模块功能接口")
@RestController
@RequestMapping("/debugTool")
public class DebugToolController extends BaseController{

    @Resource
    private IDebugToolService debugToolService;

    @ApiOperation("查询调试工具(单个根据id)")
    @GetMapping("/getDebugToolById/{id}")
    public Result<DebugTool> getDebugToolById(@PathVariable("id")Integer id){
        DebugTool debugTool = debugToolService.getDebugToolById(id);
        return Result.ok(debugTool);
    }

    @ApiOperation("查询调试工具(单个最新)")
    @GetMapping("/getDebugTool")
    public Result<DebugTool> getDebugTool(){
        DebugTool debugTool = debugToolService.getDebugTool();
        return Result.ok(debugTool);
    }

    @ApiOperation("查询调试工具(所有)")
    @GetMapping("/getDebugToolList")
    public Result getDebugToolList(){
        // The paging set here applies to the following list query, and result then reads the page
        // totals from that list.
        startPage();
        List<DebugTool> debugToolList = debugToolService.getDebugToolList();
        return result(debugToolList);
    }

    @ApiOperation("新增调试工具")
    @PostMapping("/addDebugTool")
    public Result<DebugTool> addDebugTool(@RequestBody DebugTool debugTool){
        Integer integer = debugToolService.addDebugTool(debugTool);
        // Success and failure both echo the submitted tool back with their own message.
        return integer > 0 ? Result.ok(debugTool).msg("新增调试工具成功") : Result.fail(debugTool).msg("新增调试工具失败");
    }

    @ApiOperation("修改调试工具")
    @PostMapping("/updateDebugTool")
    public Result updateDebugTool(@RequestBody DebugTool debugTool){
        Integer integer = debugToolService.updateDebugTool(debugTool);
        // Unlike add, the update result carries only a message and no data.
        return integer > 0 ? Result.ok().msg("修改调试工具成功") : Result.fail().msg("修改调试工具失败");
    }

    @ApiOperation("删除调试工具（根据id）")
    @GetMapping("/deleteDebugToolById/{id}")
    public Result deleteDebugToolById(@PathVariable("id")Integer id){
        Integer integer = debugToolService.deleteDebugToolById(id);
        return integer > 0 ? Result.ok().msg("删除调试工具成功") : Result.fail("删除调试工具失败");
    }



}
