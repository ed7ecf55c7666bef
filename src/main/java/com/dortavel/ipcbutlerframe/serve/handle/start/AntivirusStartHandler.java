/*
 * Handles only the ANTIVIRUS_START command: if the request was sent at most one minute ago it runs
 * the antivirus service on a fixed system path. Every run that does not throw then replies with
 * success, including requests skipped for age. Any exception, from parsing the time or from the
 * scan, gives a failure reply.
 */
package com.dortavel.ipcbutlerframe.serve.handle.start;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.event.service.AntivirusDoService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AntivirusStartHandler implements RpcCommandHandler {

    private static final Logger log = LoggerFactory.getLogger(AntivirusStartHandler.class);

    /**
     * Age limit in milliseconds, 60 000, for accepting a request.
     */
    private static final Long FIXED_DELAY = 60 * 1000L;

    @Autowired
    private AntivirusDoService antivirusDoService;

    @Override
    public void handle(int requestId, String bizId, MqttRpcDataMessage dataMessage, IPahoMqttService pahoMqttService) {
        String method = dataMessage.getMethod();
        if (!StrUtil.equals(method, RemoteRpcTask.ANTIVIRUS_START.getMethod())) {
            return;
        }
        try {
            String params = dataMessage.getParams();
            // Unboxed in the age subtraction, so a missing sendTime throws and produces a failure
            // reply.
            Long sendTime = dataMessage.getSendTime();
            // Example: sent at 1 000 000 and handled at 1 059 000 gives an age of 59 000, which
            // runs; at 1 061 000 the age is 61 000 and the scan is skipped. A sendTime in the
            // future gives a negative age and also runs.
            long current = System.currentTimeMillis();
            // 丢弃一分钟前的请求
            if (current - sendTime <= FIXED_DELAY) {
                log.info("收到病毒查杀下发请求, sendTime:{}, params:{}", sendTime, params);
                String osDriver = "c:\\windows";
                antivirusDoService.doAntivirus(osDriver);
                log.info("已执行病毒查杀下发请求。");
            }
            // Sent whether or not the scan ran.
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(true, method, bizId));
        } catch (Exception e) {
            log.error("Failed to process antivirus rpc command", e);
            pahoMqttService.upServiceMsg(buildMqttStandardMessage(false, method, bizId));
        }
    }
}
