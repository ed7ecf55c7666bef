/*
 * Serves the /api endpoints for the endpoint monitoring strategy and for third-party client
 * registration, passing each request to ApiService and wrapping the outcome in a Result.
 * Registration and unregistration also keep SystemApplicationContext's client cache in step with
 * the service. A client is cached only after the service returns it, and it is removed from the
 * cache before the service unregisters it. The write endpoints catch any exception, log it and
 * return a failed Result carrying the exception message instead of an error status.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitor;
import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.ApiService;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @name: ApiController
 * @package: com.dortavel.ipcbutlerframe.api.controller
 */
@RestController
@RequestMapping("/api")
public class ApiController {

    private static final Logger log = LoggerFactory.getLogger(ApiController.class);

    @Resource
    private ApiService apiService;

    @GetMapping("strategy")
    public Result<List<EndpointMonitor>> getLocalConfig() {
        List<EndpointMonitor> strategy = apiService.getStrategy();
        return Result.ok(strategy);
    }

    @PostMapping("strategy")
    public Result configLocal(@RequestBody EndpointMonitor localConfig) {
        try {
            EndpointMonitor configLocal = apiService.setStrategy(localConfig);
            // A null from setStrategy is reported as a missing configuration, not as an error.
            if (configLocal == null) {
                return Result.fail("配置不存在");
            }
            return Result.ok(configLocal);
        } catch (Exception e) {
            log.error("configLocal error", e);
            return Result.fail(e.getMessage());
        }

    }

    @PostMapping("client/register")
    public Result registerClient(@RequestBody ThirdClient client) {
        try {
            ThirdClient dealClient = apiService.registerClient(client);
            if (dealClient == null) {
                return Result.fail("注册失败，请重新尝试");
            }
            // The cache is touched only after a non-null registration result, so a failed
            // registration leaves it unchanged.
            SystemApplicationContext.addCache(dealClient);
            return Result.ok(dealClient);
        } catch (Exception e) {
            log.error("configLocal error", e);
            return Result.fail(e.getMessage());
        }
    }

    @PostMapping("client/unregister/{clientId}")
    public Result unregisterClient(@PathVariable String clientId) {
        try {
            // A null from checkClient ends the request with a parameter error before the cache or
            // the service is touched.
            ThirdClient dealClient = apiService.checkClient(clientId);
            if (dealClient == null) {
                return Result.fail("参数错误，请检查!");
            }
            // The cache entry is dropped before the service call, so if unRegisterClient throws,
            // the client is already uncached while an error is returned.
            SystemApplicationContext.removeCache(dealClient);
            apiService.unRegisterClient(dealClient);
            return Result.ok(dealClient);
        } catch (Exception e) {
            log.error("configLocal error", e);
            return Result.fail(e.getMessage());
        }
    }
}
