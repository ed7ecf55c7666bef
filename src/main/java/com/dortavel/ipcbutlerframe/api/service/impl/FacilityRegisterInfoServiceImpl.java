/*
 * Keeps the device registration record in a database through a mapper and serves a five-minute
 * in-memory copy of it for frequent reads. Writes that change registration or token data clear the
 * copy, so the next cached read reloads it from the mapper. Adding a record or changing its status
 * first syncs the remoteConfigEnabled setting with the register code. When that setting flips, the
 * local hardware, whitelist, endpoint and device-change strategies are re-applied.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.json.JSONArray;

import com.dortavel.ipcbutlercommon.common.dto.event.HwPortControllerDto;
import com.dortavel.ipcbutlercommon.common.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.common.enums.FacilityRegisterStatus;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.api.mapper.FacilityRegisterInfoMapper;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.api.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;
import com.dortavel.ipcbutlerframe.event.job.ApqControlJob;
import com.dortavel.ipcbutlerframe.event.job.WhiteListControlJob;
import com.dortavel.ipcbutlerframe.event.job.monitor.ApqEndpointMonitorJob;
import com.dortavel.ipcbutlerframe.event.trigger.ApqDevChangeMonitor;
import com.dortavel.ipcbutlerframe.event.utils.HwPortControllerUtil;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 设备注册信息服务实现类
 */
@Service
public class FacilityRegisterInfoServiceImpl implements IFacilityRegisterInfoService {
    private static final Logger log = LoggerFactory.getLogger(FacilityRegisterInfoServiceImpl.class);
    @Resource
    private FacilityRegisterInfoMapper facilityRegisterInfoMapper;

    @Resource
    private IpcButlerConfigService butlerConfigService;

    /**
     * Both cache fields are volatile so that the unsynchronized first check in
     * getCachedFacilityRegisterInfo sees values written by another thread inside the lock.
     */
    private volatile FacilityRegisterInfo cachedFacilityRegisterInfo;
    private volatile long cacheTimestamp = 0L;
    private static final long CACHE_EXPIRY_MS = 5 * 60 * 1000L; // 5分钟缓存

    @Resource
    private WhiteListControlJob whiteListJob;

    @Resource
    private ApqEndpointMonitorJob apqEndpointMonitorJob;

    @Resource
    private ApqDevChangeMonitor devChangeMonitor;

    @Resource
    private ApqControlJob apqControlJob;

    @Override
    public FacilityRegisterInfo getFacilityRegisterInfoById(Integer id) {
        return facilityRegisterInfoMapper.getFacilityRegisterInfoById(id);
    }

    @Override
    public FacilityRegisterInfo getFacilityRegisterInfo() {
        return facilityRegisterInfoMapper.getFacilityRegisterInfo();
    }

    @Override
    public FacilityRegisterInfo getCachedFacilityRegisterInfo() {
        long now = System.currentTimeMillis();
        // Example: cacheTimestamp 1000 and now 301001 give 300001 ms, which is above 300000, so
        // the record is reloaded. If the mapper returns null, the cache stays null and every call
        // goes back to the mapper.
        if (cachedFacilityRegisterInfo == null || (now - cacheTimestamp > CACHE_EXPIRY_MS)) {
            // 缓存为空或过期，加锁重新加载
            synchronized (this) {
                // 双重检查，避免多个线程重复加载
                if (cachedFacilityRegisterInfo == null || (now - cacheTimestamp > CACHE_EXPIRY_MS)) {
                    FacilityRegisterInfo freshInfo = facilityRegisterInfoMapper.getFacilityRegisterInfo();
                    cachedFacilityRegisterInfo = freshInfo;
                    cacheTimestamp = System.currentTimeMillis();
                    log.info("更新注册信息缓存：{}, 缓存时间戳：{}", cachedFacilityRegisterInfo, cacheTimestamp);
                }
            }
        }
        return cachedFacilityRegisterInfo;
    }

    @Override
    public List<FacilityRegisterInfo> getFacilityRegisterInfoList() {
        return facilityRegisterInfoMapper.getFacilityRegisterInfoList();
    }

    @Override
    public Integer addFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo) {
        // 更新配置表
        updateConfig(facilityRegisterInfo);
        return facilityRegisterInfoMapper.addFacilityRegisterInfo(facilityRegisterInfo);
    }

    @Override
    public Integer updateFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo) {
        return facilityRegisterInfoMapper.updateFacilityRegisterInfo(facilityRegisterInfo);
    }

    @Override
    public Integer updateFacilityRegisterStatusInfo(FacilityRegisterInfo facilityRegisterInfo) {
        // 更新配置表
        updateConfig(facilityRegisterInfo);
        Integer updated = facilityRegisterInfoMapper.updateFacilityRegisterInfo(facilityRegisterInfo);
        // The cache is cleared even when no row was updated, so the next cached read always
        // reloads.
        cachedFacilityRegisterInfo = null;
        return updated;
    }

    @Override
    public Integer updateFacilityRegisterTokenInfo(FacilityRegisterInfo facilityRegisterInfo) {
        Integer updated = facilityRegisterInfoMapper.updateFacilityRegisterInfo(facilityRegisterInfo);
        // The cache is kept when zero rows changed, since the stored record is then the same as
        // the cached one.
        if (updated > 0) {
            log.info("更新token信息{}，清空缓存", facilityRegisterInfo);
            cachedFacilityRegisterInfo = null;
        }
        return updated;
    }

    @Override
    public Integer deleteFacilityRegisterInfoById(Integer id) {
        return facilityRegisterInfoMapper.deleteFacilityRegisterInfoById(id);
    }

    @Override
    public void deleteFacilityRegisterInfo() {
        facilityRegisterInfoMapper.deleteFacilityRegisterInfo();
        log.info("清空注册信息，清空缓存");
        cachedFacilityRegisterInfo = null;
    }

    /**
     * The register code is mapped to "1" only for the SUCCESS code and to "0" for any other code.
     * Nothing is written or reloaded when that matches the cached remoteConfigEnabled value.
     * Example: a SUCCESS code with a cached "0" writes "1" and re-applies the strategies, while a
     * cached "1" does nothing.
     */
    private void updateConfig(FacilityRegisterInfo facilityRegisterInfo) {
        String remoteEnabled;
        if (Objects.equals(facilityRegisterInfo.getRegisterCode(), FacilityRegisterStatus.SUCCESS.getCode())) {
            remoteEnabled = "1";
        } else {
            remoteEnabled = "0";
        }
        String currentRemoteEnabled = (String) SystemApplicationContext.getConfigCache("remoteConfigEnabled");
        if (!currentRemoteEnabled.equals(remoteEnabled)) {
            butlerConfigService.updateValByKey("remoteConfigEnabled", remoteEnabled);
            reloadLocalStrategy(remoteEnabled);
        }
    }

    /**
     * Does nothing unless local configuration is enabled. Any exception is logged and swallowed,
     * so a strategy failure never stops the register write that called it.
     */
    private void reloadLocalStrategy(String remoteEnabled) {
        if (EventApplicationContext.isLocalConfigEnable()) {
            try {
                LocalConfigVo localConfig = butlerConfigService.getLocalConfig();
                // 本地硬件控制策略
                JSONArray hwControlConditions = localConfig.getHardwareConfig().getCondition();
                List<HwPortControllerDto> hwPortControllerDtos = HwPortControllerUtil.adapterLocalConfigConditionToHwDtos(hwControlConditions);
                // 已经开启远程管理，恢复策略
                if ("1".equals(remoteEnabled)) {
                    // With remote management now on, every local hardware rule gets doType 0
                    // before it is applied.
                    hwPortControllerDtos.stream().forEach(hwPortControllerDto -> hwPortControllerDto.setDoType(0));
                }
                HwPortControllerUtil.handlingHardwareControlPoliciesNew(hwPortControllerDtos);
                // 设备白名单
                whiteListJob.doWhiteListControl();
                // 终端监控
                apqEndpointMonitorJob.doEndpointMonitor();
                // 设备变动
                devChangeMonitor.doEndpointMonitor();
            } catch (Exception e) {
                log.error("重置本地策略失败", e);
            }
        }
    }
}
