/*
 * Reads and edits the endpoint monitoring strategies held in the local configuration from
 * IpcButlerConfigService. Listing hides strategies whose incident id is in the suggestion-event
 * set from ApqProperties. Configuring validates the request, merges it into every stored strategy
 * with the same code, then writes the whole strategy list back. Suggestion-event strategies accept
 * only a limited set of changes, while the others take every non-null field from the request.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitor;
import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.LocalConfigVo;
import com.dortavel.ipcbutlerframe.api.config.ApqProperties;
import com.dortavel.ipcbutlerframe.api.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerframe.api.service.StrategyConfigService;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description strategyconfig query server
 */
@Service
public  class StrategyConfigServiceImpl implements StrategyConfigService {

    private static final Logger log = LoggerFactory.getLogger(StrategyConfigServiceImpl.class);

    @Resource
    private IpcButlerConfigService ipcButlerConfigServiceImpl;

    @Autowired
    private ApqProperties apqProperties;

    @Override
    public List<EndpointMonitor> getEndpointMonitor(){
        // Each call reads the current local config, so edits saved through configLocal show up on
        // the next read.
        List<EndpointMonitorConfig> attrMonitors = ipcButlerConfigServiceImpl.getLocalConfig().getAttrMonitors();

        // A missing or empty list gives a new empty list, never null.
        if(attrMonitors==null||attrMonitors.isEmpty()){
            return Lists.newArrayList();
        }
        // filter 故障处理策略
        return attrMonitors.stream()
                .filter(a -> !apqProperties.getApqSuggestEvent().contains(a.getIncidentId()))
                .map(a->{
                    EndpointMonitor endpointMonitor = new EndpointMonitor();
                    // Spring's copy moves properties with matching names and types from the config
                    // entry onto the returned DTO.
                    BeanUtils.copyProperties(a,endpointMonitor);
                    return endpointMonitor;
                }).collect(Collectors.toList());
    }

    /**
    * @description  config the local config
    * @param localConfig
    * @return com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitor
    */
    @Override
    public EndpointMonitor configLocal(EndpointMonitor localConfig) throws Exception {
        // The list is read before validation, but nothing changes until validation passes, so a
        // bad threshold throws with the config untouched.
        List<EndpointMonitorConfig> attrMonitors = ipcButlerConfigServiceImpl.getLocalConfig().getAttrMonitors();

        // 参数校验
        validateParams(localConfig);
        // The flag is an AtomicBoolean because the forEach lambda cannot assign a plain local
        // variable.
        AtomicBoolean flag = new AtomicBoolean(false);

        // reload config
        if (attrMonitors==null||attrMonitors.isEmpty()) {
            log.warn("local-strategy-config-error: no data");
            // With no stored strategies the call returns null instead of throwing, unlike the
            // unknown-code case below.
            return null;
        }else{
            // Every entry whose code matches is updated, not only the first.
            attrMonitors.stream().forEach(a->{
                if(a.getCode().equals(localConfig.getCode())){
                    // 建议事件的策略只能修改启用状态和上报间隔
                    if (apqProperties.getApqSuggestEvent().contains(a.getIncidentId())) {
                        // Enabled is copied even when the request leaves it null, while the
                        // interval and its unit keep their stored values when omitted.
                        a.setEnabled(localConfig.getEnabled());
                        if (localConfig.getReportInterval() != null) {
                            a.setReportInterval(localConfig.getReportInterval());
                        }
                        if (localConfig.getReportIntervalUnit() != null) {
                            a.setReportIntervalUnit(localConfig.getReportIntervalUnit());
                        }
                    } else {
                        //将 1-2个参数差别的对象copy 忽略null值
                        BeanUtil.copyProperties(localConfig, a, CopyOptions.create().ignoreNullValue());
                    }
                    flag.set(true);
                }
            });
            if(!flag.get()){
                throw new RuntimeException("策略ID错误，请确认后重新配置。");
            }
            log.info("configLocal-localconfig: {}",  localConfig);
            // The rebuilt config carries only attrMonitors, which hold the entries edited in
            // place, and replaces the stored strategy list.
            LocalConfigVo localConfigVo = LocalConfigVo.builder().attrMonitors(attrMonitors).build();
            ipcButlerConfigServiceImpl.configLocal(localConfigVo);
        }
        // Returns the request object, not the merged stored entry.
        return localConfig;
    }


    /**
     * Only the listed codes have their threshold checked, and it must lie in (0, 100]: 0 is
     * rejected and 100 is accepted. Other codes pass unchecked.
     */
    private void validateParams(EndpointMonitor localConfig) throws Exception{
        List<String> validateparams = Arrays.asList("CPU_LOAD", "CPU_TEMP", "DISK_TEMP", "DISK_TOTAL_SPACE", "DISK_PARTITION_SPACE", "MEMORY_LOAD", "GPU_TEMP", "BOARD_TEMP", "NET_WIFI", "NET_MOBILE");
        if(validateparams.contains(localConfig.getCode())) {
            if(localConfig.getThresholdValue()<= 0 ||localConfig.getThresholdValue()>100){
                log.warn("阈值值不合法，请重新配置。");
                throw new IllegalArgumentException("策略参数异常，请确认后重新配置。");
            }
        }
    }
}
