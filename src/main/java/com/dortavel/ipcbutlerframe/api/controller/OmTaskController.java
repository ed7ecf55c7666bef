/*
 * Read-only endpoints under /om for operations tasks run by clients: a paged task list, per-client
 * execution info, the detail of one execution, and task counts. Every handler delegates to the
 * injected task service. Only the list handler goes through the BaseController helpers startPage
 * and result; the others use Result.ok.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskCountVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskExecutionDetailVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskVo;
import com.dortavel.ipcbutlerframe.api.service.IOmTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 运维任务外部查询接口接口
 * </p>
 */
@Api(tags = "运维任务外部查询接口接口")
@RestController
@RequestMapping("/om")
public class OmTaskController extends BaseController {

    @Resource
    private IOmTaskService omTaskService;

    @ApiOperation("查询客户端执行的运维任务（分页）")
    @GetMapping("/getOmTaskList")
    public Result getOmTaskList() {
        // startPage runs immediately before the list query, and the list goes back through result,
        // matching the paged description of this operation.
        startPage();
        List<OmTaskVo> omTaskList = omTaskService.getOmTaskList();
        return result(omTaskList);
    }

    @ApiOperation("查询客户端运维任务的执行信息（最多显示10条）")
    @GetMapping("/getOmTaskExecutionInfoList/{sn}")
    public Result<List<OmTaskExecutionInfoVo>> getOmTaskExecutionInfoList(@PathVariable("sn") String sn) {
        return Result.ok(omTaskService.getOmTaskExecutionInfoList(sn));
    }

    @ApiOperation("获取某一次运维任务的执行详情")
    @GetMapping("/getOmTaskExecutionDetail")
    public Result<OmTaskExecutionDetailVo> getOmTaskExecutionDetail(String sn, String progressRecordKey) {
        return Result.ok(omTaskService.getOmTaskExecutionDetail(sn, progressRecordKey));
    }

    @ApiOperation("统计运维任务的数量")
    @GetMapping("/countOmTasks")
    public Result<OmTaskCountVo> countOmTasks() {
        return Result.ok(omTaskService.countOmTasks());
    }
}
