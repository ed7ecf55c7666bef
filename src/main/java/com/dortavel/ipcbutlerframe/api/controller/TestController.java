/*
 * GET /test/once runs HealthEvaluateService.calculateHealth once on demand and returns an empty
 * success result; the controller is marked deprecated.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.health.service.HealthEvaluateService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@RestController
@RequestMapping("/test")
public class TestController extends BaseController {

    @Resource
    private HealthEvaluateService healthEvaluateService;


    @GetMapping("once")
    public Result execOnce(){

        // Runs on the request thread, so the response is sent only after the calculation finishes
        // or throws.
        healthEvaluateService.calculateHealth();

        return Result.ok();
    }
}
