/*
 * Backs device configuration reads and writes with IpcButlerConfigMapper, and after each update
 * rebuilds a key/value map of every config row and stores it through
 * SystemApplicationContext.setConfigCache. getLocalConfig reads three strategies by method name,
 * parses each one's stored MqttRpcDataMessage JSON, and then parses that message's params into the
 * hardware, software and attribute-monitor sections. configLocal goes the other way: it rejects
 * the call unless only local configuration is enabled, then wraps each supplied section in a local
 * MqttRpcDataMessage and passes it to the matching start handler. getIpcButlerVersion prefers a
 * stored row over the configured client version.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.IpcButlerConfig;
import com.dortavel.ipcbutlercommon.common.entity.LocalConfigVo;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.api.mapper.IpcButlerConfigMapper;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.api.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class IpcButlerConfigServiceImpl implements IpcButlerConfigService {

    private static final Logger log = LoggerFactory.getLogger(IpcButlerConfigServiceImpl.class);

    @Resource
    private IpcButlerConfigMapper ipcButlerConfigMapper;

    @Resource
    private IStrategyService strategyService;

    /**
     * The three handlers share the RpcCommandHandler type, so each is chosen by bean name;
     * swapping a qualifier would send one section's params to another section's handler.
     */
    @Resource
    @Qualifier("blackWhiteListStartHandler")
    private RpcCommandHandler blackWhiteListStartHandler;

    @Resource
    @Qualifier("endpointMonitorStartHandler")
    private RpcCommandHandler endpointMonitorStartHandler;

    @Resource
    @Qualifier("hardwareControlStartHandler")
    private RpcCommandHandler hardwareControlStartHandler;

    @Override
    public List<IpcButlerConfig> selectAll() {
        return ipcButlerConfigMapper.selectAll();
    }

    @Override
    public IpcButlerConfig selectByKey(String key){
        return ipcButlerConfigMapper.selectByKey(key);
    }

    @Override
    public int updateByPrimaryKey(IpcButlerConfig record) {
        // The cache refresh runs after the write so that readers of SystemApplicationContext see
        // the new value; updates made straight through the mapper skip this refresh.
        int i = ipcButlerConfigMapper.updateByPrimaryKey(record);
        updateAppContextConfigCache();
        return i;
    }

    @Override
    public void updateAppContextConfigCache(){
        // Each row becomes a one-entry map and the collector merges them with putAll, so a later
        // row wins on a duplicate key; rows (a,1) and (b,2) give {a=1, b=2}.
        HashMap<String, Object> hashMap = selectAll().stream().map(c -> new HashMap<String, Object>() {{
            put(c.getKey(), c.getValue());
        }}).collect(HashMap::new, HashMap::putAll, HashMap::putAll);
        log.info("更新全局状态：{}", hashMap);
        // The whole cache is replaced, not merged, so a key removed from the table also disappears
        // from the cache.
        SystemApplicationContext.setConfigCache(hashMap);
    }

    @Override
    public int updateValByKey(String key, String val){
        // If the mapper returns null for this key, setValue throws NullPointerException and
        // nothing is written.
        IpcButlerConfig ipcButlerConfig = selectByKey(key);
        ipcButlerConfig.setValue(val);
        // Goes through updateByPrimaryKey rather than the mapper so that the config cache is
        // rebuilt too.
        return updateByPrimaryKey(ipcButlerConfig);
    }

    /**
     * Retrieves the local configuration details.
     *
     * @return A LocalConfigVo object containing the hardware, software and attribute monitor configurations.
     */
    @Override
    public LocalConfigVo getLocalConfig() {
        // Each section is stored as a strategy whose message is a JSON string and whose params are
        // JSON again, hence two parses; if getStrategyByMethod returns null, the next line throws.
        Strategy hardwareStrategy = strategyService.getStrategyByMethod("controll_local");
        MqttRpcDataMessage hardwareConfigMsg = JSONUtil.toBean(hardwareStrategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
        LocalConfigVo.HardwareConfig hardwareConfig = JSONUtil.toBean(hardwareConfigMsg.getParams(), LocalConfigVo.HardwareConfig.class);

        Strategy softwareStrategy = strategyService.getStrategyByMethod("WhiteList_local");
        MqttRpcDataMessage softwareConfigMsg = JSONUtil.toBean(softwareStrategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
        LocalConfigVo.SoftwareConfig softwareConfig = JSONUtil.toBean(softwareConfigMsg.getParams(), LocalConfigVo.SoftwareConfig.class);

        Strategy attrMonitorStrategy = strategyService.getStrategyByMethod("attrMonitor_local");
        MqttRpcDataMessage attrMonitorMsg = JSONUtil.toBean(attrMonitorStrategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
        // The attribute-monitor params hold a JSON array, so they are parsed with toList rather
        // than toBean.
        List<EndpointMonitorConfig> attrMonitorConfig = JSONUtil.toList(attrMonitorMsg.getParams(), EndpointMonitorConfig.class);

        return LocalConfigVo.builder()
                .hardwareConfig(hardwareConfig)
                .softwareConfig(softwareConfig)
                .attrMonitors(attrMonitorConfig)
                .build();
    }

    @Override
    public LocalConfigVo configLocal(LocalConfigVo localConfigVo) throws Exception {
        // The remote check comes first, so when both flags are set the caller gets the
        // remote-platform message.
        if (EventApplicationContext.isRemoteConfigEnable()){
            throw new RuntimeException("当前设备已经连入大管家平台，以获取平台下发策略执行，如需修改，请在大管家上进行配置。");
        }
        if (!EventApplicationContext.isLocalConfigEnable()){
            throw new RuntimeException("本地配置未启用，请先启用本地配置");
        }
        List<EndpointMonitorConfig> attrMonitors = localConfigVo.getAttrMonitors();
        LocalConfigVo.HardwareConfig hardwareConfig = localConfigVo.getHardwareConfig();
        LocalConfigVo.SoftwareConfig softwareConfig = localConfigVo.getSoftwareConfig();
        // Null sections are skipped, so only the supplied sections change. They run in the order
        // attribute monitors, hardware, software, and an exception from an earlier handler stops
        // the later ones. The input object is returned unchanged.
        if (attrMonitors != null) {
            handlerAttrMonitorAndSave(attrMonitors);
        }
        if (hardwareConfig != null){
            handlerHardwareAndSave(hardwareConfig);
        }
        if (softwareConfig != null) {
            handlerSoftwareAndSave(softwareConfig);
        }
        return localConfigVo;
    }

    private void handlerSoftwareAndSave(LocalConfigVo.SoftwareConfig softwareConfig) {
        // The message carries requestId 0 and bizRequestId "local", and the same two values are
        // passed to handle alongside it with a null last argument.
        MqttRpcDataMessage localSoftwareConfigMsg = MqttRpcDataMessage.builder()
                .requestId(0)
                .bizRequestId("local")
                .method(RemoteRpcTask.WHITE_LIST_START.getMethod())
                .sendTime(System.currentTimeMillis())
                .params(JSONUtil.toJsonStr(softwareConfig)).build();
        blackWhiteListStartHandler.handle(localSoftwareConfigMsg.getRequestId(), localSoftwareConfigMsg.getBizRequestId(), localSoftwareConfigMsg, null);
    }

    private void handlerHardwareAndSave(LocalConfigVo.HardwareConfig hardwareConfig) {
        MqttRpcDataMessage localHardwareConfigMsg = MqttRpcDataMessage.builder()
                .requestId(0)
                .bizRequestId("local")
                .method(RemoteRpcTask.HARDWARE_CONTROL_START.getMethod())
                .sendTime(System.currentTimeMillis())
                .params(JSONUtil.toJsonStr(hardwareConfig)).build();
        hardwareControlStartHandler.handle(localHardwareConfigMsg.getRequestId(), localHardwareConfigMsg.getBizRequestId(), localHardwareConfigMsg, null);
    }

    private void handlerAttrMonitorAndSave(List<EndpointMonitorConfig> attrMonitors) {
        String attrMonitorJsonStr = JSONUtil.toJsonStr(attrMonitors);
        // Every occurrence of "BLANK" in the serialized JSON is removed, in keys as well as
        // values; for example {"name":"BLANKx"} becomes {"name":"x"}. The pattern has no regex
        // metacharacters, so replaceAll matches it literally.
        attrMonitorJsonStr = attrMonitorJsonStr.replaceAll("BLANK", "");
        MqttRpcDataMessage localAttrMonitorConfigMsg = MqttRpcDataMessage.builder()
                .requestId(0)
                .bizRequestId("local")
                .method(RemoteRpcTask.ATTR_MONITOR_START.getMethod())
                .sendTime(System.currentTimeMillis())
                .params(attrMonitorJsonStr).build();
        endpointMonitorStartHandler.handle(localAttrMonitorConfigMsg.getRequestId(), localAttrMonitorConfigMsg.getBizRequestId(), localAttrMonitorConfigMsg,null);
    }

    /**
     * Injected from the apq.clientVersion property and used only as the fallback in
     * getIpcButlerVersion.
     */
    @Value("${apq.clientVersion}")
    private String clientVersion;

    @Override
    public String getIpcButlerVersion() {
        // A stored ipcButlerVersion row overrides the property, and a missing row falls back to
        // clientVersion.
        IpcButlerConfig ipcButlerConfig = ipcButlerConfigMapper.selectByKey("ipcButlerVersion");
        return Objects.isNull(ipcButlerConfig) ? clientVersion : ipcButlerConfig.getValue();
    }
}
