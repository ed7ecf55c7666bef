/*
 * Serves the butler's key/value configuration over /ipcButlerConfig: listing all entries,
 * switching local configuration on, reading and writing the local configuration object, and
 * reporting the version. Each handler forwards to the injected config service and wraps the return
 * value in a Result. Only configLocal guards against failure, turning any exception into a failed
 * Result that carries the exception message.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.IpcButlerConfig;
import com.dortavel.ipcbutlercommon.common.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.IpcButlerConfigService;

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
@RequestMapping("/ipcButlerConfig")
public class IpcButlerConfigController {

    private static final Logger log = LoggerFactory.getLogger(IpcButlerConfigController.class);

    @Resource
    private IpcButlerConfigService ipcButlerConfigServiceImpl;


    @GetMapping("selectAll")
    public Result<List<IpcButlerConfig>> selectAll() {
        return Result.ok(ipcButlerConfigServiceImpl.selectAll());
    }

    @PostMapping("enableLocal")
    // 启用本地配置
    public Result enableLocal() {
        // Local configuration is enabled by storing the string "1" under the key
        // localConfigEnabled, and the service's return value is passed back as the success
        // payload.
        return Result.ok(ipcButlerConfigServiceImpl.updateValByKey("localConfigEnabled", "1"));
    }


    @GetMapping("getLocalConfig")
    public Result<LocalConfigVo> getLocalConfig() {
        return Result.ok(ipcButlerConfigServiceImpl.getLocalConfig());
    }

    @PostMapping("configLocal")
    public Result configLocal(@RequestBody LocalConfigVo localConfigVo) {
        try{
            LocalConfigVo configLocal = ipcButlerConfigServiceImpl.configLocal(localConfigVo);
            return Result.ok(configLocal);
        } catch (Exception e) {
            // The stack trace is logged here because the response keeps only the message text.
            log.error("configLocal error", e);
            return Result.fail(e.getMessage());
        }
    }

    @GetMapping("version")
    public Result getIpcButlerVersion() {
        return Result.ok(ipcButlerConfigServiceImpl.getIpcButlerVersion());
    }
}
