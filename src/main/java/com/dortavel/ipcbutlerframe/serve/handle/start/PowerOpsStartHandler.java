/*
 * Runs a remote shutdown or restart of the host when an RPC message carries the power-ops start
 * method, then reports the outcome over MQTT. handle reads powerType from the JSON params, picks
 * the matching PowerType constant, and chooses its Windows or Linux command string by asking
 * ApplicationContext which system is running. The nested enum pairs each numeric type code with
 * its two command strings, so a new operation needs both a constant and a branch in handle.
 */
package com.dortavel.ipcbutlerframe.serve.handle.start;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <h1>电源相关命令处理器</h1>
 */
@Component
public class PowerOpsStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(PowerOpsStartHandler.class);

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage mqttRpcDataMessage, IPahoMqttService mqttService) {
        String method = mqttRpcDataMessage.getMethod();
        // Messages for any other method return here at once and send no report.
        if (!StrUtil.equals(RemoteRpcTask.POWER_OPS_START.getMethod(), method)) {
            return;
        }
        try {
            // 解析参数
            Integer type = JSONUtil.parseObj(mqttRpcDataMessage.getParams()).getInt("powerType");
            // type is an Integer compared with an int, so it is unboxed: a missing powerType
            // throws here and is reported as a failure. Code 0 shuts down and 1 restarts; any
            // other value runs no command and still reaches the success report below.
            if (type == PowerType.SHUTDOWN.getType()) {
                log.info("远程关机!!!");
                // The command output lines are only logged; the report below does not read them,
                // so success means the command call returned without throwing.
                List<String> ret = ApplicationContext.isWindows() ? CommandExecutionUtil.executeWinCommand(PowerType.SHUTDOWN.getWinCommand()) : CommandExecutionUtil.executeLinuxCommand(PowerType.SHUTDOWN.getLinuxCommand());
                log.info("远程关机结果: {}", ret);
            } else if (type == PowerType.RESTART.getType()) {
                log.info("远程重启!!!");
                List<String> ret = ApplicationContext.isWindows() ? CommandExecutionUtil.executeWinCommand(PowerType.RESTART.getWinCommand()) : CommandExecutionUtil.executeLinuxCommand(PowerType.RESTART.getLinuxCommand());
                log.info("远程重启结果: {}", ret);
            }
            mqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
        } catch (Exception e) {
            // 任何异常都会返回上报结果
            log.error("Failed to process rpc command persistent", e);
            mqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
        }
    }

    /**
     * <h2>设备电源操作枚举</h2>
     */
    enum PowerType {
        /**
         * <h2>关机</h2>
         */
        SHUTDOWN(0, "shutdown -s", "sudo shutdown -h now"),
        /**
         * <h2>重启</h2>
         */
        RESTART(1, "shutdown -r", "sudo shutdown -r now");
        /**
         * <h2>电源操作类型编码</h2>
         */
        private int type;
        /**
         * <h2>windows操作系统命令</h2>
         */
        private String winCommand;
        /**
         * <h2>Linux操作系统命令</h2>
         */
        private String linuxCommand;

        PowerType(int type, String winCommand, String linuxCommand) {
            this.type = type;
            this.winCommand = winCommand;
            this.linuxCommand = linuxCommand;
        }

        public int getType() {
            return type;
        }

        public String getWinCommand() {
            return winCommand;
        }

        public String getLinuxCommand() {
            return linuxCommand;
        }
    }
}
