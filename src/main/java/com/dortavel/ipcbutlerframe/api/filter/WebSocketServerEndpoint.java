/*
 * A WebSocket endpoint at /download answers download-progress queries. Each text message is a JSON
 * array of SoftwareInstall entries, and the reply, sent back on the same session, is a JSON array
 * holding progress, speed and fileName for each entry. onOpen and onClose keep a static session
 * registry and a connection counter, and sendMessageByUserId looks a session up in that registry
 * to send. Progress and speed come from DownloadFileContext, for files under the download path in
 * the current system settings.
 */
package com.dortavel.ipcbutlerframe.api.filter;

import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareInstall;
import com.dortavel.ipcbutlercommon.http.DownloadFileContext;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ServerEndpoint("/download")
public class WebSocketServerEndpoint {

    private static final Logger log = LoggerFactory.getLogger(WebSocketServerEndpoint.class);

    /**
     * 记录当前在线连接数
     */
    private static final AtomicInteger onlineCount = new AtomicInteger(0);

    /**
     * 存放所有在线的客户端
     */
    private static ConcurrentHashMap<String, Session> onlineClients = new ConcurrentHashMap<>();

    /**
     * 客户端连接成功
     */
    @OnOpen
    public void onOpen(Session session) {
        // The count and registry are static because with @ServerEndpoint the container creates a
        // separate endpoint instance for each connection; the session id is the key later used to
        // route replies.
        onlineCount.incrementAndGet(); // 在线人数加一
        onlineClients.put(session.getId(), session);
        log.info("用户{}连接成功,当前在线人数为{}", session.getId(), onlineCount.get());
    }

    /**
     * 客户端接收信息
     */
    @OnMessage
    public void onMessage(String message, Session session) {
        log.info("来自客户端用户：{} 消息:{}", session.getId(), message);

        // Any failure, such as malformed JSON or a send error, is logged and swallowed, so the
        // client gets no reply for that message.
        try {
            // 返回给客户端
            sendMessageByUserId(session.getId(), getSendDownloadInfo(message));
        }catch (Exception e){
            log.error("send message error.", e);
        }
    }

    /**
     * 获取发送的下载信息
     * @param requestInfo
     * @return
     */
    public String getSendDownloadInfo(String requestInfo){
        // The message must be a JSON array of SoftwareInstall objects; results keep the input
        // order with one map per element, so an empty array yields "[]".
        List<SoftwareInstall> list = JSONUtil.toList(requestInfo, SoftwareInstall.class);
        List<Map<String, Object>> allResult = new ArrayList<>();
        list.forEach(software -> {
            // 获取下载的文件
            Path path = Paths.get(SystemApplicationContext.getSysSetting().getDownloadFilePath(), software.getFileName());
            // The file path is the configured download directory joined with the requested file
            // name, and the settings are read again for each element.
            File downloadFile = path.toFile();
            allResult.add(buildDownloadInfo(downloadFile, software.getFileName(), software.isDownload()));
        });
        return JSONUtil.toJsonStr(allResult);
    }

    private Map<String,Object> buildDownloadInfo(File downloadFile, String fileName, boolean isDownload){
        log.error("==============------========downloadFile:{}", downloadFile.toString());
        Double progress = DownloadFileContext.getDownloadFileProgress(downloadFile);
        Map<String, Object> result = new HashMap<>();
        // A negative progress means no progress value is known: an entry flagged for download
        // reports 0, and any other reports -1.
        if (progress < 0.0) {
            if (isDownload) {
                result.put("progress", 0);
            } else {
                result.put("progress", -1);
            }
        }else {
            // A fraction is scaled to a whole percent and truncated, e.g. 0.456 becomes 45.6 and
            // then 45.
            result.put("progress", BigDecimal.valueOf(progress).multiply(BigDecimal.valueOf(100)).intValue());
        }
        // Speed is passed through unchanged, in whatever unit DownloadFileContext reports.
        Double speed = DownloadFileContext.getDownloadFileSpeed(downloadFile);
        result.put("speed", speed);
        result.put("fileName",fileName);
        return result;
    }


    /**
     * 服务端异常
     */
    @OnError
    public void onError(Session session, Throwable error) {
        // Only the error message is logged, without the stack trace, and the session is left in
        // the registry here.
        log.error("用户{}错误,原因:{}", session.getId(), error.getMessage());
    }

    /**
     * 客户端断开连接
     */
    @OnClose
    public void onClose(Session session) {
        // The decrement and removal mirror onOpen, so the counter and registry stay in step when
        // each session opens and closes once.
        onlineCount.decrementAndGet(); // 在线人数-1
        onlineClients.remove(session.getId()); // 从在线客户端中删除
        log.info("用户{}关闭连接！当前在线人数为{}", session.getId(), onlineCount.get());
    }

    /**
     * 发送信息给指定客户端
     *
     * @param session 客户端与socket建立的会话
     * @param message 消息
     * @throws IOException
     */
    private void sendMessage(Session session, String message) throws IOException {
        // getBasicRemote sends synchronously, blocking until the text is sent or an IOException is
        // thrown.
        session.getBasicRemote().sendText(message);
    }

    /**
     * 发送消息给指定用户
     *
     * @param userId  客户端ID
     * @param message 消息
     */
    public void sendMessageByUserId(String userId, String message) throws IOException {
        // Public so other code can push to a session by its id; an id not in the registry is only
        // logged and nothing is sent.
        Session session = onlineClients.get(userId);
        if (session != null) {
            sendMessage(session, message);
        } else {
            log.error("用户{}不在线", userId);
        }
    }
}
