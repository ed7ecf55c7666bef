/*
 * Reads and writes the endpoint-monitoring strategy under /strategy/local. GET returns the list
 * from the injected strategy service, and POST applies one submitted configuration and reports the
 * outcome.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitor;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.StrategyConfigService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/strategy")
public class StrategyConfigController {

    private static final Logger log = LoggerFactory.getLogger(StrategyConfigController.class);

    @Resource
    private StrategyConfigService strategyConfigServiceImpl;
    @GetMapping("local")
    public Result<List<EndpointMonitor>> getLocalConfig() {
        return Result.ok(strategyConfigServiceImpl.getEndpointMonitor());
    }

    @PostMapping("local")
    public Result configLocal(@RequestBody EndpointMonitor localConfig) {
        try{
            // The incoming configuration is logged before it is applied, so a failing request can
            // still be traced.
            log.info("configLocal-localconfig: {}", localConfig);
            EndpointMonitor configLocal = strategyConfigServiceImpl.configLocal(localConfig);
            // A null from the service is answered as failure with the message that the
            // configuration does not exist; any exception is logged and returned as failure with
            // its message.
            if (configLocal == null) return Result.fail("配置不存在");
            return Result.ok(configLocal);
        } catch (Exception e) {
            log.error("configLocal error", e);
            return Result.fail(e.getMessage());
        }
    }
}
