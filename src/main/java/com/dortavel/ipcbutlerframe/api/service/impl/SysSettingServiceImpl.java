/*
 * Passes settings reads, writes and deletes through to SysSettingMapper, and reads or sets how the
 * background service starts with the operating system. A successful update reloads the stored row
 * and puts it into SystemApplicationContext, so the cached settings match the database. An add
 * does not touch that cache. The startup methods pick Windows or Linux through
 * ApplicationContext.isWindows() and run the matching command: sc on Windows and systemctl
 * elsewhere.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import com.dortavel.ipcbutlercommon.common.constant.Constant;
import com.dortavel.ipcbutlercommon.common.entity.SysSetting;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.vo.ServiceStartupVo;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlercommon.http.DownloadFileContext;
import com.dortavel.ipcbutlerframe.api.mapper.SysSettingMapper;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Settings writes are pushed into runtime state: a successful add or update with a rate also
 * applies the download bandwidth limit.
 */
@Service
public class SysSettingServiceImpl implements ISysSettingService {


    private static final Logger log = LoggerFactory.getLogger(SysSettingServiceImpl.class);

    @Resource
    private SysSettingMapper sysSettingMapper;


    @Override
    public SysSetting getSysSettingById(Integer id) {
        return sysSettingMapper.getSysSettingById(id);
    }

    @Override
    public SysSetting getSysSetting() {
        return sysSettingMapper.getSysSetting();
    }

    @Override
    public List<SysSetting> getSysSettingList() {
        return sysSettingMapper.getSysSettingList();
    }

    @Override
    public Integer addSysSetting(SysSetting sysSetting) {
        Integer result = sysSettingMapper.addSysSetting(sysSetting);
        // The limit is applied only when the insert reports at least one row. A result of zero
        // changes nothing at runtime.
        if (result > 0 && sysSetting.getDownloadRateLimiting() != null) {
            // parseInt throws NumberFormatException on a non-numeric rate, after the row has
            // already been inserted. A row without a rate leaves the limit as it is.
            DownloadFileContext.setBandwidthLimit(Integer.parseInt(sysSetting.getDownloadRateLimiting()));
        }
        return result;
    }

    @Override
    public Integer updateSysSetting(SysSetting sysSetting) {
        Integer integer = sysSettingMapper.updateSysSetting(sysSetting);
        // When zero rows are updated, the cache and the bandwidth limit both keep their old
        // values.
        if (integer > 0) {
            // The row is read back by id so the cache holds what was stored, not the caller's
            // object.
            SysSetting sysSettingById = sysSettingMapper.getSysSettingById(sysSetting.getId());
            SystemApplicationContext.setSysSetting(sysSettingById);
            // The limit comes from the input object, not the reloaded row; an update without a rate
            // leaves it as it is. A bad value throws here after the row and cache are updated.
            if (sysSetting.getDownloadRateLimiting() != null) {
                DownloadFileContext.setBandwidthLimit(Integer.parseInt(sysSetting.getDownloadRateLimiting()));
            }
        }
        return integer;
    }

    @Override
    public Integer deleteSysSettingById(Integer id) {
        return sysSettingMapper.deleteSysSettingById(id);
    }

    @Override
    public Integer getServiceStartup() {
        // The result is the same ON/OFF pair on both platforms. Only the command and the text
        // match differ.
        if (ApplicationContext.isWindows()) {
            List<String> strings = CommandExecutionUtil.executeWinCommand("sc qc apq-ipc-butler-service");
            // Returns ON when any output line holds both markers, as in "START_TYPE : 2
            // AUTO_START". Empty output, or a line such as "START_TYPE : 3 DEMAND_START", falls
            // through to OFF.
            if(!strings.isEmpty() && strings.stream().anyMatch(e -> (e.contains("START_TYPE") && e.contains("AUTO")))){
                return Constant.ServiceStartUp.ON;
            }
        } else {
            List<String> strings = CommandExecutionUtil.executeLinuxCommand("systemctl is-enabled apq-client");
            // Each line is trimmed and must equal "enabled" exactly, so "disabled", "static" or
            // error text give OFF.
            if(!strings.isEmpty() && strings.stream().anyMatch(e -> e.trim().equals("enabled"))){
                return Constant.ServiceStartUp.ON;
            }
        }
        return Constant.ServiceStartUp.OFF;
    }

    @Override
    public Boolean setServiceStartup(ServiceStartupVo serviceStartup) {
        try {
            // Any status other than ON, including null, takes the disable branch.
            if(Constant.ServiceStartUp.ON.equals(serviceStartup.getStatus())){
                if (ApplicationContext.isWindows()) {
                    // "auto" starts the service at boot, while the disable branch uses "demand",
                    // which leaves it for manual start.
                    List<String> strings = CommandExecutionUtil.executeWinCommand("sc config apq-ipc-butler-service start=auto");
                    log.info("enable service:{}", strings);
                } else {
                    List<String> strings = CommandExecutionUtil.executeLinuxCommand("sudo systemctl enable apq-client");
                    log.info("enable service:{}", strings);
                    // The enable is followed by daemon-reload, and each command's output is
                    // logged.
                    strings = CommandExecutionUtil.executeLinuxCommand("sudo systemctl daemon-reload");
                    log.info("enable service:{}", strings);
                }
                // Returns true once the commands have run, whatever their output says. Only an
                // exception leads to false.
                return true;
            }
            else {
                if (ApplicationContext.isWindows()) {
                    List<String> strings = CommandExecutionUtil.executeWinCommand("sc config apq-ipc-butler-service start=demand");
                    log.info("disable service :{}", strings);
                } else {
                    List<String> strings = CommandExecutionUtil.executeLinuxCommand("sudo systemctl disable apq-client");
                    log.info("disable service :{}", strings);
                    strings = CommandExecutionUtil.executeLinuxCommand("sudo systemctl daemon-reload");
                    log.info("enable service:{}", strings);
                }
                return true;
            }
        }catch (Exception e){
            // Only the exception message is logged, and the method then returns false.
            log.error("set service startup error:{}",e.getMessage());
        }
        return false;
    }
}
