/*
 * Applies port-control strategies to the Windows firewall through netsh and reports each outcome
 * over MQTT. controlPort loads the strategies for the PORT_CONTROL_START method and parses each
 * stored RPC message. It acts only when the send time is within the last minute and the params
 * hold at least one port entry. For each entry it validates the port value, deletes earlier rules
 * of the same name, then adds block or allow rules for TCP and UDP in the directions chosen by
 * doType, and publishes a success or fail message. Rule names follow
 * _apq_<value>_<protocol>_<doType>, which is how delOldRule finds the rules that an earlier call
 * added.
 */
package com.dortavel.ipcbutlerframe.event.job;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.NetPortControllerDto;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApqNetControlJob {

    private static final Logger log = LoggerFactory.getLogger(ApqNetControlJob.class);

    @Resource
    private IStrategyService strategyService;

    /**
     * Freshness window in milliseconds: 60 * 1000 = 60000. A strategy with current - sendTime of
     * 59000 is applied; one with 61000 is skipped and logged as having no config.
     */
    private final Long FIXED_DELAY = 60 * 1000L;

    @Autowired
    private IPahoMqttService pahoMqttService;

    public void controlProgramTask() {
        controlPort();
    }

    private void controlPort() {
        List<Strategy> strategyList = strategyService.getStrategyByMethodLike(RemoteRpcTask.PORT_CONTROL_START.getMethod());
        if (CollUtil.isEmpty(strategyList)) {
            log.info("未获取到获取软件链路端口监控配置");
            return;
        }
        for (Strategy strategy : strategyList) {
            MqttRpcDataMessage body = JSONUtil.toBean(strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);
            String params = body.getParams();
            // Strategies with blank params are skipped without any log line, unlike the stale or
            // empty case below.
            if (StrUtil.isNotBlank(params)) {
                Long sendTime = body.getSendTime();
                long current = System.currentTimeMillis();
                // params holds a JSON array, and each element becomes one port entry with a key
                // (enable or disable), a port value and a doType.
                List<NetPortControllerDto> netPortControllerDtos = JSONUtil.toList(params, NetPortControllerDto.class);
                if ((current - sendTime) <= FIXED_DELAY && CollUtil.isNotEmpty(netPortControllerDtos)) {
                    log.info("收到软件链路端口策略下发请求, sendTime:{}, params:{}", sendTime, params);
                    Process process = null;
                    for (NetPortControllerDto netPortControllerDto : netPortControllerDtos) {
                        NetPortControllerDto.DeviceNetHardwareEnum deviceNetHardwareEnum = netPortControllerDto.getKey();
                        String value = netPortControllerDto.getValue();
                        int doType = netPortControllerDto.getDoType();
                        String doTypeStr = doType == 1 ? "" : "out";
                        // The try wraps a single entry, so a bad value or a failing netsh call on
                        // one entry sends a fail report and the loop moves on to the next entry;
                        // every entry produces its own MQTT report. Only IOException is caught
                        // here.
                        try {
                            if (!isValidPortValue(value)) {
                                throw new IOException("Invalid port value: " + value);
                            }
                            // 删除同名已有规则
                            delOldRule(value, doType);
                            // 阻止端口
                            if (Objects.equals(NetPortControllerDto.DeviceNetHardwareEnum.DISABLE_PORT, deviceNetHardwareEnum)) {
                                doDisablePort(value, doType);
                            } else if (Objects.equals(NetPortControllerDto.DeviceNetHardwareEnum.ENABLE_PORT, deviceNetHardwareEnum)) {
                                // 放开端口
                                doEnablePort(value, doType);
                            }
                            // Reached after either branch, and also when the key matches neither;
                            // in that case only the old rules were removed. The report is success
                            // in all three cases.
                            Map<String, Object> paramsNode = new HashMap<>();
                            paramsNode.put("code", "1");
                            paramsNode.put("msg", "success");
                            paramsNode.put("status", "success");
                            pahoMqttService.upServiceMsg(buildMqttStandardMessage(paramsNode));
                        } catch (IOException e) {
                            log.error("软件链路端口监控上报异常。", e);
                            Map<String, Object> paramsNode = new HashMap<>();
                            paramsNode.put("code", "0");
                            paramsNode.put("msg", "fail");
                            paramsNode.put("status", "fail");
                            pahoMqttService.upServiceMsg(buildMqttStandardMessage(paramsNode));
                        }
                    }
                    if (null != process && process.isAlive()) {
                        process.destroy();
                    }
                } else {
                    log.info("未获取到获取软件链路端口监控配置");
                }
            }
        }
    }

    /**
     * Each report is a new message with a random UUID as its ID and the current time, tagged with
     * the PORT_CONTROL_START method and the sub-item "start"; only the data map differs between
     * success and failure.
     */
    private MqttStandardMessage buildMqttStandardMessage(Map<String, Object> params) {
        return MqttStandardMessage.builder()
                .functionItem(RemoteRpcTask.PORT_CONTROL_START.getMethod())
                .subFunctionItem("start")
                .createTime(System.currentTimeMillis())
                .sign("")
                .ID(UUID.randomUUID().toString())
                .data(params)
                .build();
    }

    /**
     * netsh localport 取值: 端口号、端口范围、逗号分隔列表或关键字
     */
    private static boolean isValidPortValue(String value) {
        // Accepts letters, digits, commas and hyphens only, so "80", "80,443" and "1000-2000"
        // pass, while "80 443" or a blank string fail; the value goes unquoted into the netsh
        // commands and inside the rule names.
        return StrUtil.isNotBlank(value) && value.matches("[A-Za-z0-9,\\-]+");
    }

    private void delOldRule(String value, int doType) throws IOException {
        // Worked example: value "8080" with doType 2 gives the rule names "_apq_8080_tcp_2" and
        // "_apq_8080_udp_2". Both deletes run whether or not such rules exist, and their output is
        // only logged.
        String deleteShellPre = "netsh advfirewall firewall del rule name=\"_apq_" + value;
        String deleteCmd = deleteShellPre + "_tcp_" + doType + "\"";
        List<String> executeCmdResult = CommandExecutionUtil.executeWinCommand(deleteCmd);
        log.info("处理软件链路端口策略, deleteShell:{}, executeCmdResult:{}", deleteCmd, executeCmdResult);
        deleteCmd = deleteShellPre + "_udp_" + doType + "\"";
        executeCmdResult = CommandExecutionUtil.executeWinCommand(deleteCmd);
        log.info("处理软件链路端口策略, deleteShell:{}, executeCmdResult:{}", deleteCmd, executeCmdResult);
    }

    /**
     * 阻止端口
     *
     * @params value: 端口号, doType: 0,仅出
     */
    private void doDisablePort(String value, int doType) throws IOException {
        log.info("处理软件链路端口策略,禁用端口...");
        // The in and out rules for one protocol share a name, so a single delete in delOldRule
        // removes both directions.
        String doTcpIn = "netsh advfirewall firewall add rule name=\"_apq_" + value + "_tcp_" + doType + "\" protocol=TCP dir=in localport=" + value + " action=block";
        String doTcpOut = "netsh advfirewall firewall add rule name=\"_apq_" + value + "_tcp_" + doType + "\" protocol=TCP dir=out localport=" + value + " action=block";
        String doUdpIn = "netsh advfirewall firewall add rule name=\"_apq_" + value + "_udp_" + doType + "\" protocol=UDP dir=in localport=" + value + " action=block";
        String doUdpOut = "netsh advfirewall firewall add rule name=\"_apq_" + value + "_udp_" + doType + "\" protocol=UDP dir=out localport=" + value + " action=block";
        doPortTask(doType, doTcpIn, doTcpOut, doUdpIn, doUdpOut);
    }

    /**
     * Builds the same four commands as doDisablePort, with action=allow instead of block.
     */
    private void doEnablePort(String value, int doType) throws IOException {
        log.info("处理软件链路端口策略,启用端口...");
        String doTcpIn = "netsh advfirewall firewall add rule name=\"_apq_" + value + "_tcp_" + doType + "\" protocol=TCP dir=in localport=" + value + " action=allow";
        String doTcpOut = "netsh advfirewall firewall add rule name=\"_apq_" + value + "_tcp_" + doType + "\" protocol=TCP dir=out localport=" + value + " action=allow";
        String doUdpIn = "netsh advfirewall firewall add rule name=\"_apq_" + value + "_udp_" + doType + "\" protocol=UDP dir=in localport=" + value + " action=allow";
        String doUdpOut = "netsh advfirewall firewall add rule name=\"_apq_" + value + "_udp_" + doType + "\" protocol=UDP dir=out localport=" + value + " action=allow";
        doPortTask(doType, doTcpIn, doTcpOut, doUdpIn, doUdpOut);
    }

    private void doPortTask(int doType, String doTcpIn, String doTcpOut, String doUdpIn, String doUdpOut) throws IOException {
        List<String> cmds = new ArrayList<>();
        // doType picks the directions: 0 is outbound only, 1 inbound only, 2 both, with TCP before
        // UDP. Example: doType 1 runs the TCP-in and UDP-in commands. Any other value logs a
        // warning and leaves the list empty, so no rule is added, although delOldRule has already
        // run.
        switch (doType) {
            case 0:
                cmds.add(doTcpOut);
                cmds.add(doUdpOut);
                break;
            case 1:
                cmds.add(doTcpIn);
                cmds.add(doUdpIn);
                break;
            case 2:
                cmds.add(doTcpIn);
                cmds.add(doUdpIn);
                cmds.add(doTcpOut);
                cmds.add(doUdpOut);
                break;
            default:
                log.warn("Unrecognized port task type.");
        }
        executeCmd(cmds);
    }

    /**
     * Runs the commands one after another in list order and logs each one's output; an empty list
     * does nothing.
     */
    private void executeCmd(List<String> cmds) throws IOException {
        if (CollectionUtil.isEmpty(cmds)) {
            return;
        }
        for (String cmd : cmds) {
            List<String> executeCmdResult = CommandExecutionUtil.executeWinCommand(cmd);
            log.info("处理软件链路端口策略, doneShell:{}, executeCmdResult:{}", cmd, executeCmdResult);
        }
    }
}
