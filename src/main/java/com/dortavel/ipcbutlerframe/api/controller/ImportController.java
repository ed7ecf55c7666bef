/*
 * A single REST endpoint under /import that accepts a multipart upload named file for activation
 * data and hands it to the import service.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.IImportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 文件导入模块功能接口
 */
@Api(tags = "激活文件导入模块功能接口")
@RestController
@RequestMapping("/import")
public class ImportController {

    @Resource
    private IImportService importService;


    @ApiOperation("激活文件导入")
    @PostMapping("facility")
    public Result importData(@RequestParam("file") MultipartFile file) throws Exception {
        // The service builds the Result itself, and any exception it throws propagates out of this
        // method unhandled.
        return importService.importAuthorizationData(file);
    }
}
