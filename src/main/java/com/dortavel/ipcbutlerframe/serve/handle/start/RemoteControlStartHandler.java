/*
 * Starts a VNC server for a remote-control request or for the acceptance of one, and reports the
 * result over MQTT. handle filters on the two accepted methods, asks RemoteControlService whether
 * the server already reports RUNNING, and passes the message params to startVncServer. The
 * isTimeSet property decides whether a plain remote_control request starts the server itself or
 * leaves the start to the accept message.
 */
package com.dortavel.ipcbutlerframe.serve.handle.start;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.serve.utils.RemoteControlService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * <h1>VNC远程控制添加</h1>
 */
@Component
public class RemoteControlStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(RemoteControlStartHandler.class);

    @Resource
    private RemoteControlService remoteControlService;

    /**
     * Read from apq.control.request.isTimeSet and false when the property is unset; when true, a
     * remote_control request starts nothing yet is still reported as successful.
     */
    @Value("${apq.control.request.isTimeSet:false}")
    private boolean isTimeSet;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage mqttRpcDataMessage, IPahoMqttService mqttService) {
        String method = mqttRpcDataMessage.getMethod();
        if (!StrUtil.equalsAny(method, RemoteRpcTask.REMOTE_CONTROL_START.getMethod(), RemoteRpcTask.REMOTE_CONTROL_ACCEPT.getMethod())) {
            return;
        }
        try {
            // 后台远程控制请求处理
            if (StrUtil.equals(method, "remote_control")) {
                log.info("收到远程控制请求!!!");
                // 检查VNC Server运行状态，已在运行则忽略
                if (StrUtil.equals("RUNNING", remoteControlService.vncServerIsRunning())) {
                    log.warn("VNC Server 已在运行中，忽略此次请求");
                    // Returning here skips the report, so no result message is sent when the
                    // server is already running; the accept branch below does the same.
                    return;
                }
                log.info("is there a time limit: {}", isTimeSet);
                if (!isTimeSet) {
                    remoteControlService.startVncServer(mqttRpcDataMessage.getParams());
                }


            }
            // 远程控制请求被接受后启动VNC
            if (StrUtil.equals(method, "remote_control_accept")) {
                log.info("远程控制请求接受!!! params: {}", mqttRpcDataMessage.getParams());
                // 检查VNC Server运行状态，已在运行则忽略
                if (StrUtil.equals("RUNNING", remoteControlService.vncServerIsRunning())) {
                    log.warn("VNC Server 已在运行中，忽略此次请求");
                    return;
                }

                remoteControlService.startVncServer(mqttRpcDataMessage.getParams());
                log.info("远程控制启动成功!!!");
            }
            // 上报结果
            mqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
        } catch (Exception e) {
            // 任何异常都会返回上报结果
            log.error("Failed to process rpc command persistent ", e);
            mqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
        }

    }


}
