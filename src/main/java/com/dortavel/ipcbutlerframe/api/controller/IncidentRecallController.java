/*
 * CRUD REST endpoints under /incidentRecall for incident recall records. Single reads wrap the
 * service result as is. The list endpoint converts an optional time window to epoch milliseconds
 * and sets up paging before querying. Writes report success when the service returns a count above
 * zero.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.IncidentRecall;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.IIncidentRecallService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 事件回溯模块功能表
 */
@Api(tags = "事件回溯模块功能接口")
@RestController
@RequestMapping("/incidentRecall")
public class IncidentRecallController extends BaseController {
    @Resource
    private IIncidentRecallService incidentRecallService;

    @ApiOperation("查询事件回溯(单个根据id)")
    @GetMapping("/getIncidentRecallById/{id}")
    public Result<IncidentRecall> getIncidentRecallById(@PathVariable("id") Integer id) {

        // There is no null check: whatever the service returns is wrapped in a successful Result.
        IncidentRecall incidentRecall = incidentRecallService.getIncidentRecallById(id);
        return Result.ok(incidentRecall);
    }

    @ApiOperation("查询事件回溯(单个最新)")
    @GetMapping("/getIncidentRecall")
    public Result<IncidentRecall> getIncidentRecall() {

        IncidentRecall incidentRecall = incidentRecallService.getIncidentRecall();
        return Result.ok(incidentRecall);
    }

    @ApiOperation("查询事件回溯(所有)")
    @GetMapping("/getIncidentRecallList")
    public Result getIncidentRecallList(@RequestParam(value = "pageNum", defaultValue = "1") Integer page,
                                        @RequestParam(value = "pageSize", defaultValue = "10") Integer limit,
                                        @RequestParam(value = "startTime", required = false) Date startTime,
                                        @RequestParam(value = "endTime", required = false) Date endTime) {

        // Each optional bound becomes epoch milliseconds, or stays null when omitted. For example,
        // startTime given and endTime omitted passes (millis, null) to the service.
        Long startTimeLong = startTime != null ? startTime.getTime() : null;
        Long endTimeLong = endTime != null ? endTime.getTime() : null;
        // startPage() sits after the conversions and right before the list query, so the paging it
        // sets up applies to that query only.
        startPage();
        List<IncidentRecall> incidentRecallList = incidentRecallService.getIncidentRecallList(startTimeLong, endTimeLong);
        return result(incidentRecallList);
    }

    @ApiOperation("新增事件回溯")
    @PostMapping("/addIncidentRecall")
    public Result<IncidentRecall> addIncidentRecall(@RequestBody IncidentRecall incidentRecall) {

        // integer is unboxed in the comparison below, so a null count from the service would throw
        // NullPointerException. The submitted record is returned in both branches.
        Integer integer = incidentRecallService.addIncidentRecall(incidentRecall);
        return integer > 0 ? Result.ok(incidentRecall).msg("新增事件回溯成功") : Result.fail(incidentRecall).msg("新增事件回溯失败");
    }

    @ApiOperation("修改事件回溯")
    @PostMapping("/updateIncidentRecall")
    public Result updateIncidentRecall(@RequestBody IncidentRecall incidentRecall) {

        Integer integer = incidentRecallService.updateIncidentRecall(incidentRecall);
        // Only a message is returned; the updated record is not sent back.
        return integer > 0 ? Result.ok().msg("修改事件回溯成功") : Result.fail().msg("修改事件回溯失败");
    }

    @ApiOperation("删除事件回溯（根据id）")
    @GetMapping("/deleteIncidentRecallById/{id}")
    public Result deleteIncidentRecallById(@PathVariable("id") Integer id) {

        // Delete is a GET with the id in the path; a count of zero or less gives the failure
        // message through Result.fail.
        Integer integer = incidentRecallService.deleteIncidentRecallById(id);
        return integer > 0 ? Result.ok().msg("删除事件回溯成功") : Result.fail("删除事件回溯失败");
    }
}
