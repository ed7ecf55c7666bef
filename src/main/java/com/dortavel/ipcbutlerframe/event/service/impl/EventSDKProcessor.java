/*
 * Posts each event's params as JSON to every registered third-party client and retries clients
 * whose response reports failure. Clients are handled one after another on the calling thread, so
 * a slow or failing client delays the ones after it.
 */
package com.dortavel.ipcbutlerframe.event.service.impl;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlercommon.http.HttpService;
import com.dortavel.ipcbutlercommon.http.ResponseResult;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;
import com.dortavel.ipcbutlerframe.event.service.EventProcess;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SDK事件处理器
 *
 */
@Component
public class EventSDKProcessor implements EventProcess {
    private static final Logger log = LoggerFactory.getLogger(EventSDKProcessor.class);

    @Override
    public void process(EventMessage eventMessage) {
        Set<ThirdClient> clientSet = SystemApplicationContext.getClientSet();
        log.info("Sending event via SDK: current registered clients: {}", clientSet);

        // Serialized once and reused for every client; only params are sent, not the request id or
        // method name.
        String body = JSONUtil.toJsonStr(eventMessage.getParams());
        clientSet.stream().forEach(c -> {
            String eventUrl = "http://" + c.getHost() + ":" + c.getPort() + c.getEventReceiveUri();
            try {
                ResponseResult result = HttpService.doHttpPost(eventUrl, null, body);
                log.info("Send event via SDK: to {}, data:{}, response: {}", eventUrl, body, result);

                // Retries run only when a response arrived but was unsuccessful. There are up to
                // three attempts, each after a 2-second sleep, so a client that keeps failing adds
                // at least 6 seconds.
                if (!result.isSuccess()) {
                    boolean success = false;
                    int retryCount = 0;
                    while (!success && retryCount < 3) {
                        try {
                            Thread.sleep(2000);
                            log.info("\n 重试{}...\n", retryCount);

                            ResponseResult reResult = HttpService.doHttpPost(eventUrl, null, body);
                            log.info("\n\nretry Send event via SDK: to {}, data:{}, response: {}", eventUrl, body, reResult);

                            success = reResult.isSuccess();
                            log.info("\n success:{} \n", success);
                        } catch (InterruptedException ie) {
                            // Keeps the interrupt for the caller and ends this client's retries.
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception re) {
                            // A failed retry is only logged; it still counts toward the three
                            // attempts.
                            log.error("\n\nretry Send event via SDK: to {}, data:{}, error: {}", eventUrl, body, re.getMessage());
                        }

                        retryCount++;
                    }
                }

            } catch (Exception e) {
                // An exception on the first post skips retries entirely for this client; the loop
                // then moves on to the next one.
                log.error("Send event via SDK: to {}, data:{}, error: {}", eventUrl, body, e.getMessage());
            }
        });
    }
}
