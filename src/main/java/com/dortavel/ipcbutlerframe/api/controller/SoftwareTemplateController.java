/*
 * CRUD endpoints under /softwareTemplate for software control templates, following the same
 * pattern as the port and install controllers. Reads by id or latest wrap the service result in
 * Result.ok, and the list is paged through BaseController's startPage and result. Add, update and
 * delete-by-id turn the service's Integer count into success or failure with a fixed message.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareTemplate;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.ISoftwareTemplateService;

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
 * 软件管控模块功能接口
 * </p>
 */
@Api(tags = "软件管控模块功能接口")
@RestController
@RequestMapping("/softwareTemplate")
public class SoftwareTemplateController extends BaseController {

    @Resource
    private ISoftwareTemplateService softwareTemplateService;

    @ApiOperation("查询软件管控(单个根据id)")
    @GetMapping("/getSoftwareTemplateById/{id}")
    public Result<SoftwareTemplate> getSoftwareTemplateById(@PathVariable("id") Integer id) {
        // The id comes from the path segment, so /getSoftwareTemplateById/5 asks the service for
        // record 5; the record is returned without a null check.
        SoftwareTemplate softwareTemplate = softwareTemplateService.getSoftwareTemplateById(id);
        return Result.ok(softwareTemplate);
    }

    @ApiOperation("查询软件管控(单个最新)")
    @GetMapping("/getSoftwareTemplate")
    public Result<SoftwareTemplate> getSoftwareTemplate() {
        SoftwareTemplate softwareTemplate = softwareTemplateService.getSoftwareTemplate();
        return Result.ok(softwareTemplate);
    }

    @ApiOperation("查询软件管控(所有)")
    @GetMapping("/getSoftwareTemplateList")
    public Result getSoftwareTemplateList() {
        // startPage comes immediately before the list query, and the list is answered through
        // result, as in the other paged lists.
        startPage();
        List<SoftwareTemplate> softwareTemplateList = softwareTemplateService.getSoftwareTemplateList();
        return result(softwareTemplateList);
    }

    @ApiOperation("新增软件管控")
    @PostMapping("/addSoftwareTemplate")
    public Result<SoftwareTemplate> addSoftwareTemplate(@RequestBody SoftwareTemplate softwareTemplate) {
        Integer integer = softwareTemplateService.addSoftwareTemplate(softwareTemplate);
        // Only a count above zero counts as success, and the submitted template is returned in
        // both branches with the matching message.
        return integer > 0 ? Result.ok(softwareTemplate).msg("新增软件管控成功") : Result.fail(softwareTemplate).msg("新增软件管控失败");
    }

    @ApiOperation("修改软件管控")
    @PostMapping("/updateSoftwareTemplate")
    public Result updateSoftwareTemplate(@RequestBody SoftwareTemplate softwareTemplate) {
        Integer integer = softwareTemplateService.updateSoftwareTemplate(softwareTemplate);
        return integer > 0 ? Result.ok().msg("修改软件管控成功") : Result.fail().msg("修改软件管控失败");
    }

    @ApiOperation("删除软件管控（根据id）")
    @GetMapping("/deleteSoftwareTemplateById/{id}")
    public Result deleteSoftwareTemplateById(@PathVariable("id") Integer id) {
        Integer integer = softwareTemplateService.deleteSoftwareTemplateById(id);
        // Deletion is reached by GET with the id in the path; a count of 0 is reported as failure,
        // with the text passed directly to Result.fail.
        return integer > 0 ? Result.ok().msg("删除软件管控成功") : Result.fail("删除软件管控失败");
    }
}
