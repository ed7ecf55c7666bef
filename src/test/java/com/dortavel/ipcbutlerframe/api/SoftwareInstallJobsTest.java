/*
 * Drives the software catalogue of the running server over REST and over its /download websocket,
 * with a local gateway that serves both the catalogue listing and the file bytes. row and status
 * fetch the catalogue page again on every call, so each assertion sees the state the server holds
 * at that moment. The first test follows one entry through sync, download, a progress query and
 * delete. The second test keeps a download open in the background so it can be paused and then
 * cancelled. Both tests clear the whole catalogue in finally.
 */
package com.dortavel.ipcbutlerframe.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;

import com.dortavel.ipcbutlerframe.GatewayStandIn;
import com.dortavel.ipcbutlerframe.RegisteredDevice;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;
import com.fasterxml.jackson.databind.JsonNode;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

/**
 * The software catalogue: synced from the platform's gateway (whose address the registration
 * gives), its files downloaded into the download folder with their state, and the progress the
 * websocket /download answers.
 */
class SoftwareInstallJobsTest extends ApiJobsBase {

    @Autowired
    private ApplicationContext spring;

    @Autowired
    private ISysSettingService sysSettingService;

    @LocalServerPort
    private int port;

    /**
     * Looks up one entry by id on the first page of up to 100 rows. An id not among them fails the
     * test and reports the rows it did find.
     */
    private JsonNode row(int id) {
        JsonNode rows = get("/softwareInstall/getSoftwareInstallList?pageNum=1&pageSize=100").get("data").get("rows");
        for (JsonNode row : rows) {
            if (row.get("id").asInt() == id) {
                return row;
            }
        }
        throw new AssertionError("no catalogue row " + id + " in " + rows);
    }

    private String status(int id) {
        return row(id).get("downloadStatus").asText();
    }

    /**
     * Opens a new connection for each call and returns only the first text frame that arrives.
     * Connect, send, answer and close are each bounded by 5 s, so a silent server fails with a
     * timeout instead of hanging.
     */
    private String websocket(String request) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/download"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // complete takes only the first value, so a later frame cannot replace the
                        // answer.
                        answer.complete(data.toString());
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        socket.sendText(request, true).get(5, TimeUnit.SECONDS);
        String text = answer.get(5, TimeUnit.SECONDS);
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
        return text;
    }

    @Test
    void theCatalogueComesFromTheGatewayAndADownloadEndsCompletedWithItsETagUntilDeleted() throws Exception {
        // 100,000 zero bytes, which must come back unchanged in the file on disk.
        byte[] body = new byte[100_000];
        File file = new File(sysSettingService.getSysSetting().getDownloadFilePath(), "w8-tool.bin");
        try (GatewayStandIn gateway = new GatewayStandIn();
             RegisteredDevice device = new RegisteredDevice(spring, "W8-SOFTWARE", gateway.port(), false)) {
            // The listing gives installId 8101, which the sync turns into the row id that
            // row(8101) looks up. Its url points at the file served just before.
            gateway.serve("/files/w8-tool.bin", body).serve("/software/install", JSONUtil.toJsonStr(Map.of("code", 0, "rows", List.of(
                    Map.of("installId", "8101", "fileName", "w8-tool.bin", "fileSize", "100000", "version", "1.0",
                            "url", gateway.url("/files/w8-tool.bin"), "createTime", "2024-01-02 03:04:05")))).getBytes(StandardCharsets.UTF_8));

            assertThat(get("/softwareInstall/syncSoftwareInstall").get("code").asInt()).isEqualTo(200);
            assertThat(status(8101)).isEqualTo("PENDING");
            Map<String, Object> software = Map.of("id", 8101, "fileName", "w8-tool.bin", "fileUrl", gateway.url("/files/w8-tool.bin"));
            assertThat(post("/softwareInstall/downloadSoftware", software).get("data").get("success").asBoolean()).isTrue();
            assertThat(status(8101)).isEqualTo("COMPLETED");
            // The stored ETag keeps its quotes and ends in the body length, 100000.
            assertThat(row(8101).get("etag").asText()).isEqualTo("\"etag-100000\"");
            assertThat(file).hasBinaryContent(body);

            // There is one progress value for each requested file, in request order. The
            // downloaded file, asked without the download flag, answers -1. The unknown file,
            // asked with the flag, answers 0.
            JSONArray progress = JSONUtil.parseArray(websocket("[{\"fileName\":\"w8-tool.bin\"},{\"fileName\":\"w8-none.bin\",\"download\":true}]"));
            assertThat(progress.stream().map(o -> ((JSONObject) o).getInt("progress"))).containsExactly(-1, 0);

            // Deleting the download removes the file but keeps the entry, which falls back to
            // PENDING.
            assertThat(post("/softwareInstall/deleteDownloadSoftware", software).get("code").asInt()).isEqualTo(200);
            assertThat(file).doesNotExist();
            assertThat(status(8101)).isEqualTo("PENDING");
        } finally {
            get("/softwareInstall/deleteSoftwareInstall");
        }
    }

    @Test
    void aDownloadUnderWayIsDownloadingOrPausedAndACancelledOneEndsPendingWithoutItsFile() throws Exception {
        File file = new File(sysSettingService.getSysSetting().getDownloadFilePath(), "w8-big.slow");
        // 3 << 20 is 3,145,728 bytes.
        try (GatewayStandIn gateway = new GatewayStandIn().serve("/files/w8-big.slow", new byte[3 << 20])) {
            Map<String, Object> software = Map.of("id", 8102, "fileName", "w8-big.slow", "fileUrl", gateway.url("/files/w8-big.slow"));
            // There is no sync here: the entry is added directly with id 8102.
            post("/softwareInstall/addSoftwareInstall", software);
            // The download call blocks until the transfer ends, so it runs on the common pool
            // while this thread watches the state.
            CompletableFuture<JsonNode> download = CompletableFuture.supplyAsync(() -> post("/softwareInstall/downloadSoftware", software));
            long end = System.currentTimeMillis() + 5_000;
            // Polls every 20 ms for up to 5 s. If DOWNLOADING never comes, the assertion below
            // reports the last state seen.
            while (!status(8102).equals("DOWNLOADING") && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertThat(status(8102)).isEqualTo("DOWNLOADING");
            // A second request for a file that is still downloading is refused with this message
            // instead of being started again.
            assertThat(post("/softwareInstall/downloadSoftware", software).get("msg").asText()).isEqualTo("该文件正在下载");

            assertThat(post("/softwareInstall/downloadSoftwarePause/true", software).get("data").asBoolean()).isTrue();
            assertThat(status(8102)).isEqualTo("PAUSED");
            // Waits for data already in flight, then reads progress twice, 300 ms apart. A paused
            // download must not move, and a value within 0..99 shows it has not finished.
            Thread.sleep(200);
            JsonNode held = post("/softwareInstall/downloadSoftwareProgress", software).get("data").get("progress");
            Thread.sleep(300);
            assertThat(post("/softwareInstall/downloadSoftwareProgress", software).get("data").get("progress")).isEqualTo(held);
            assertThat(held.asInt()).isBetween(0, 99);

            // Cancelling makes the blocked download call return code 601 within 10 s. After that
            // the entry is PENDING again and the partial file is gone.
            post("/softwareInstall/downloadSoftwareCancel", software);
            JsonNode cancelled = download.get(10, TimeUnit.SECONDS);
            assertThat(cancelled.get("code").asInt()).isEqualTo(601);
            assertThat(status(8102)).isEqualTo("PENDING");
            assertThat(file).doesNotExist();
        } finally {
            get("/softwareInstall/deleteSoftwareInstall");
        }
    }
}
