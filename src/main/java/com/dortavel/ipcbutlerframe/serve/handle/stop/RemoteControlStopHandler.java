/*
 * Handles the remote-control stop command from MQTT: it stops the VNC server through
 * RemoteControlService, then replies with success, or with failure if stopping throws.
 */
package com.dortavel.ipcbutlerframe.serve.handle.stop;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.serve.utils.RemoteControlService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RemoteControlStopHandler implements RpcCommandHandler {
    private static final Logger log = LoggerFactory.getLogger(RemoteControlStopHandler.class);

    /**
     * Force-kills each process whose command line matches the reverse-tunnel ssh invocation that
     * pgrep -f finds.
     */
    public static final String LINUX_KILL_REMOTE = "kill -9 $(pgrep -f \"ssh -o StrictHostKeyChecking=no -R\")";

    /**
     * A cmd loop that takes the second column, the PID, of each tasklist row for ssh.exe and
     * force-kills that process with taskkill.
     */
    public static final String WINDOWS_KILL_REMOTE = "for /F \"tokens=2\" %i in ('tasklist /FI \"IMAGENAME eq ssh.exe\" ^| findstr /r \"[0-9]*\"') do (taskkill /PID %i /F )";
    @Resource
    private RemoteControlService remoteControlService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, IPahoMqttService pahoMqttService) {

        String method = dataMessage.getMethod();
        // Other methods return without a reply.
        if (!StrUtil.equals(method, RemoteRpcTask.REMOTE_CONTROL_STOP.getMethod())) {
            return;
        }
        try {
            log.info("退出远程控制!!!");
            remoteControlService.stopVncServer();
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
        } catch (Exception e) {
            // Any exception from stopping the server becomes a failure reply with the same method
            // and bizId.
            log.error("Failed to process rpc command persistent ", e);
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
        }
    }
}
