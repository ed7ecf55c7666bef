/*
 * Tests the device side of remote operations through one simulated device that stays linked for
 * the whole class. Each test sends an RPC through that device and then either waits for the
 * matching service-up reply or polls the database and the Quartz scheduler until the effect shows.
 * Operations tasks are covered run once (file download, script and backup, local or to an
 * in-process FTP server) and periodic (cron runs, pause and delete). Remote control and hardware
 * strategy editing are covered as well. Each test stores its rows under w8- keys and removes them
 * in finally, because the database, scheduler and download folder are shared across tests.
 */
package com.dortavel.ipcbutlerframe.serve;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import com.dortavel.ipcbutlercommon.common.entity.BackupTask;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.common.enums.CycleType;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;
import com.dortavel.ipcbutlerframe.AppTestBase;
import com.dortavel.ipcbutlerframe.GatewayStandIn;
import com.dortavel.ipcbutlerframe.RegisteredDevice;
import com.dortavel.ipcbutlerframe.api.mapper.BackupTaskMapper;
import com.dortavel.ipcbutlerframe.api.mapper.OmTaskMapper;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskService;
import com.dortavel.ipcbutlerframe.api.service.IOmTaskService;
import com.dortavel.ipcbutlerframe.api.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;
import com.dortavel.ipcbutlerframe.serve.task.backup.FileBackupTask;
import com.dortavel.ipcbutlerframe.serve.task.om.OmTaskExecutor;
import com.dortavel.ipcbutlerframe.serve.task.om.OmTaskHandler;
import com.dortavel.ipcbutlerframe.serve.utils.RemoteControlService;
import com.fasterxml.jackson.databind.JsonNode;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

/**
 * The platform's remote operations as the device takes them: RPCs on its service-down topic
 * (operations tasks, remote control, hardware control) and what it answers on its service-up topic. The device
 * stays linked to the test broker for the whole class: its sender may first sit out a 30 s wait
 * (it had no link), then it publishes every 10 s at most. Also: the schedules the serve launcher
 * gives back at start to the tasks stored before a restart.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemoteOperationsJobsTest extends AppTestBase {

    /**
     * Reply wait per message: the sender may first wait 30 s and then publish at most every 10 s,
     * so a reply can take about 30 + 10 = 40 s; 50 s leaves some slack.
     */
    private static final Duration REPLY = Duration.ofSeconds(50);

    @Autowired
    private ApplicationContext spring;

    @Autowired
    private ISysSettingService sysSettingService;

    @Autowired
    private OmTaskMapper omTaskMapper;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private RemoteControlService remoteControlService;

    @Autowired
    private IpcButlerConfigService configService;

    /**
     * Per-test temporary folder for sources, backup repositories and the FTP home; anything
     * created outside it is deleted in finally.
     */
    @TempDir
    Path tmp;

    private RegisteredDevice device;

    @BeforeAll
    void link() throws Exception {
        device = new RegisteredDevice(spring, "W8-REMOTE-OPS", 0, true).connect();
    }

    @AfterAll
    void unlink() throws Exception {
        device.close();
    }

    /**
     * Copies the given fields into a mutable map, because Map.of results are immutable. Then it
     * sets code, name and type, which win over any same keys in the fields. The name is "template
     * " + code, which is what the execution tables later record as template_name.
     */
    private static Map<String, Object> template(String code, int type, Map<String, Object> fields) {
        Map<String, Object> template = new HashMap<>(fields);
        template.put("code", code);
        template.put("name", "template " + code);
        template.put("type", type);
        return Map.of("omTemplateMsg", template);
    }

    /**
     * One request can get several service-up replies (accepted, started, finished), and these are
     * told apart by which quoted key appears in the response text. A missing response is read as
     * "", so it fails the match instead of throwing.
     */
    private static boolean isResponse(JSONObject data, String requestId, String key) {
        return requestId.equals(data.getStr("requestId")) && data.getStr("response", "").contains("\"" + key + "\"");
    }

    @Test
    void aOnceTaskDownloadsItsFilesRunsItsScriptAndBackupAndReportsStartAndFinish() throws Exception {
        Path source = Files.createDirectories(tmp.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "kept");
        Path repo = tmp.resolve("repo");
        File scriptDir = new File(sysSettingService.getSysSetting().getDownloadFilePath(), "w8-script");
        try (GatewayStandIn gateway = new GatewayStandIn().serve("/om/tool.sh", "echo from-resource\n".getBytes(StandardCharsets.UTF_8))) {
            Map<String, Object> task = Map.of("sn", "w8-once", "code", "w8-once", "taskName", "once now",
                    "executeType", "ONCE", "subExecuteType", "IMMEDIATELY", "executeControl", "start",
                    "subTasks", List.of(
                            template("w8-script", 0, Map.of("runningScript", "bash tool.sh > out.txt",
                                    "voList", List.of(Map.of("fileName", "tool.sh", "fileUrl", gateway.url("/om/tool.sh"))))),
                            template("w8-backup", 1, Map.of("backupSourceAddr", source.toString(),
                                    "backupTargetAddrType", 0, "backupTargetLocalAddr", repo.toString()))));
            // One ONCE task that runs immediately, with a script sub-task (type 0) and a local
            // backup sub-task (type 1, target type 0).
            device.rpc("om_task", task, "w8-req-once");

            // Replies arrive in the order accepted, started, finished, and each is awaited by its
            // key. A code of "1" means the task was accepted.
            JSONObject reply = device.awaitServiceUp(data -> isResponse(data, "w8-req-once", "code"), REPLY);
            assertThat(RegisteredDevice.response(reply).getStr("code")).isEqualTo("1");
            device.awaitServiceUp(data -> isResponse(data, "w8-req-once", "startTime"), REPLY);
            device.awaitServiceUp(data -> isResponse(data, "w8-req-once", "finishTime"), REPLY);

            assertThat(omTaskMapper.getOmTaskBySn("w8-once").getStatus()).isEqualTo(TaskStatus.FINISH);
            JsonNode runs = rest.getForObject("/om/getOmTaskExecutionInfoList/w8-once", JsonNode.class).get("data");
            assertThat(runs).hasSize(1);
            JsonNode detail = rest.getForObject("/om/getOmTaskExecutionDetail?sn=w8-once&progressRecordKey="
                    + runs.get(0).get("progressRecordKey").asText(), JsonNode.class).get("data");
            assertThat(detail.get("fileDownloadDetail").findValuesAsText("progress")).containsExactly("100");
            // Both sub-tasks leave a script-execution record, so two FINISH entries are expected,
            // one for the script and one for the backup.
            assertThat(detail.get("scriptExecutionDetail").findValuesAsText("scriptExecutionStatus")).containsExactly("FINISH", "FINISH");
            // The script runs in a folder named after its template code under the download path,
            // which is where its redirected output lands.
            assertThat(new File(scriptDir, "out.txt")).hasContent("from-resource");
            assertThat(repo.resolve("a.txt")).hasContent("kept");
            assertThat(repo.resolve("rdiff-backup-data")).isDirectory();
        } finally {
            // The task row and the script folder live outside the temp folder, so they are removed
            // even if an assertion fails.
            omTaskMapper.removeOmTask("w8-once");
            FileUtil.del(scriptDir);
        }
    }

    @Test
    void aRemoteBackupIsUploadedToTheFtpServerAtTheHostAndPortOfItsTemplate() throws Exception {
        Path source = Files.createDirectories(tmp.resolve("ftp-source"));
        Files.writeString(source.resolve("b.txt"), "sent");
        Path home = Files.createDirectories(tmp.resolve("ftp-home"));
        BaseUser user = new BaseUser();
        user.setName("w8");
        user.setPassword("w8");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        // Users live in memory in a properties-based user manager; the w8 user gets write
        // permission so uploads to its home in the temp folder succeed.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the listener pick a free port, which is read back from the listener after
        // start and placed in the template's host:port address.
        listenerFactory.setPort(0);
        Listener listener = listenerFactory.createListener();
        factory.addListener("default", listener);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            device.rpc("om_task", Map.of("sn", "w8-ftp", "code", "w8-ftp", "taskName", "ftp", "executeType", "ONCE",
                    "subExecuteType", "IMMEDIATELY", "executeControl", "start", "subTasks", List.of(template("w8-ftp", 1,
                            Map.of("backupSourceAddr", source.toString(), "backupTargetAddrType", 1, "backupTargetRemoteType", 0,
                                    "backupTargetLocalAddr", tmp.resolve("ftp-repo").toString(), "backupTargetRemoteAddr",
                                    "127.0.0.1:" + listener.getPort(), "backupTargetRemoteAccount", "w8", "backupTargetRemotePassword", "w8")))),
                    "w8-req-ftp");
            // The backup is done once its script-execution row, found by the template name that
            // template() built, reaches FINISH. The upload is checked only after that.
            awaitTrue(() -> jdbc.queryForObject("SELECT count(*) FROM om_task_script_execution WHERE template_name = 'template w8-ftp'"
                    + " AND script_execution_status = 'FINISH'", Integer.class) == 1);
            // A remote backup arrives in the FTP home as a zip under bak, named after the template
            // code.
            assertThat(home.resolve("bak/w8-ftp.zip")).exists().isNotEmptyFile();
        } finally {
            ftp.stop();
            omTaskMapper.removeOmTask("w8-ftp");
        }
    }

    @Test
    void periodicTasksRunOnTheirCronsUntilPausedAndTheirSchedulesGoWhenDeleted() throws Exception {
        try {
            // The cron fires every second. UNIFIED_PERIODIC runs all sub-tasks of the task
            // together in each run.
            device.rpc("om_task", Map.of("sn", "w8-unified", "code", "w8-unified", "taskName", "unified",
                    "taskCron", "* * * * * ?", "executeType", "UNIFIED_PERIODIC", "executeControl", "start",
                    "subTasks", List.of(template("w8-u1", 0, Map.of("runningScript", "echo u1")),
                            template("w8-u2", 0, Map.of("runningScript", "echo u2")))), "w8-req-unified");
            // SEPARATE_PERIODIC gives each sub-task its own cron, here every second and every two
            // seconds.
            device.rpc("om_task", Map.of("sn", "w8-separate", "code", "w8-separate", "taskName", "separate",
                    "executeType", "SEPARATE_PERIODIC", "executeControl", "start",
                    "subTasks", List.of(
                            Map.of("subTaskCron", "* * * * * ?", "omTemplateMsg", Map.of("code", "w8-s1", "name", "s1", "type", 0, "runningScript", "echo s1")),
                            Map.of("subTaskCron", "0/2 * * * * ?", "omTemplateMsg", Map.of("code", "w8-s2", "name", "s2", "type", 0, "runningScript", "echo s2")))),
                    "w8-req-separate");

            // the unified task runs both sub-tasks in each run, the separate one each on its own cron
            awaitTrue(() -> jdbc.queryForList("SELECT template_name FROM om_task_script_execution WHERE progress_record_key ="
                    + " (SELECT min(progress_record_key) FROM om_task_execution_info WHERE sn = 'w8-unified')"
                    + " AND script_execution_status = 'FINISH'", String.class).size() == 2
                    && jdbc.queryForList("SELECT DISTINCT execution_template FROM om_task_execution_info WHERE sn = 'w8-separate'",
                    String.class).containsAll(List.of("s1", "s2")));

            device.rpc("om_task", Map.of("sn", "w8-unified", "executeControl", "pause"), "w8-req-pause-u");
            device.rpc("om_task", Map.of("sn", "w8-separate", "executeControl", "pause"), "w8-req-pause-s");
            // Pausing removes the task's Quartz jobs, which are grouped under its sn.
            awaitTrue(() -> scheduler.getJobKeys(GroupMatcher.jobGroupEquals("w8-unified")).isEmpty()
                    && scheduler.getJobKeys(GroupMatcher.jobGroupEquals("w8-separate")).isEmpty());
            // a run under way when the pause came still ends; none starts after it
            awaitTrue(() -> omTaskMapper.getOmTaskBySn("w8-unified").getStatus() == TaskStatus.PAUSE
                    && jdbc.queryForObject("SELECT count(*) FROM om_task_execution_info WHERE sn LIKE 'w8-%' AND finish_execute_time IS NULL",
                    Integer.class) == 0);
            // The run count is taken once nothing is in progress; after 1.5 s, longer than the
            // one-second cron, it must not have grown.
            Integer runs = jdbc.queryForObject("SELECT count(*) FROM om_task_execution_info WHERE sn LIKE 'w8-%'", Integer.class);
            Thread.sleep(1500);
            assertThat(jdbc.queryForObject("SELECT count(*) FROM om_task_execution_info WHERE sn LIKE 'w8-%'", Integer.class)).isEqualTo(runs);
            assertThat(omTaskMapper.getOmTaskBySn("w8-unified").getStatus()).isEqualTo(TaskStatus.PAUSE);

            device.rpc("om_task", Map.of("sn", "w8-unified", "executeControl", "delete"), "w8-req-delete-u");
            device.rpc("om_task", Map.of("sn", "w8-separate", "executeControl", "delete"), "w8-req-delete-s");
            // Deleting removes the task rows themselves; the finally block removes them again in
            // case an earlier step failed.
            awaitTrue(() -> omTaskMapper.getOmTaskBySn("w8-unified") == null && omTaskMapper.getOmTaskBySn("w8-separate") == null);
        } finally {
            omTaskMapper.removeOmTask("w8-unified");
            omTaskMapper.removeOmTask("w8-separate");
        }
    }

    @Test
    void aScriptRunsInItsTemplateFolderAndAnswersItsOutputAndErrorLinesInOrder() throws Exception {
        File folder = new File(sysSettingService.getSysSetting().getDownloadFilePath(), "w8-code");
        try {
            // Standard output and error lines are returned interleaved in the order they were
            // written. pwd prints the template folder, and exit code 3 still returns the lines
            // instead of failing.
            List<String> lines = OmTaskExecutor.executeScript("echo one\necho two >&2\npwd\nexit 3", "w8-code", sysSettingService);
            assertThat(lines).containsExactly("one", "two", folder.getCanonicalPath());
            // The script writes no files, so the folder it ran in must be left empty.
            assertThat(folder.list()).isEmpty();
            // A blank script does not run; the result is the single line "script is empty.".
            assertThat(OmTaskExecutor.executeScript(" ", "", sysSettingService)).containsExactly("script is empty.");
        } finally {
            FileUtil.del(folder);
        }
    }

    @Test
    void remoteControlRepliesReportWhetherTheVncServerRunsAfterwards() throws Exception {
        // a request while a VNC server runs is ignored without a reply
        Assumptions.assumeFalse(RemoteControlService.RUNNING.equals(remoteControlService.vncServerIsRunning()));
        // the reply says whether the VNC server runs afterwards (here none can: no program or no display)
        device.rpc("remote_control_accept", Map.of("user", "w8"), "w8-req-rc-accept");
        JSONObject accept = device.awaitServiceUp(data -> isResponse(data, "w8-req-rc-accept", "code"), REPLY);
        boolean running = RemoteControlService.RUNNING.equals(remoteControlService.vncServerIsRunning());
        // The expected code is derived from the VNC state after the request: "1" only when a
        // server now runs, otherwise "0".
        assertThat(RegisteredDevice.response(accept).getStr("code")).isEqualTo(running ? "1" : "0");

        device.rpc("remote_control_stop", Map.of(), "w8-req-rc-stop");
        JSONObject stop = device.awaitServiceUp(data -> isResponse(data, "w8-req-rc-stop", "code"), REPLY);
        // Stop answers "1" whether or not a server was running, and leaves it STOPPED.
        assertThat(RegisteredDevice.response(stop).getStr("code")).isEqualTo("1");
        assertThat(remoteControlService.vncServerIsRunning()).isEqualTo(RemoteControlService.STOPPED);
    }

    @Test
    void hardwareControlStartsAndStopsEditTheMergedStrategyAndAnUnreadableOneFailsThemAndStays() throws Exception {
        // The current value is saved and restored in finally, because it is shared configuration;
        // the hardware RPCs below are sent with remote configuration enabled.
        String remote = configService.selectByKey("remoteConfigEnabled").getValue();
        configService.updateValByKey("remoteConfigEnabled", "1");
        Map<String, Object> wifi = Map.of("key", "WIFI", "doType", 0, "limitType", 0, "value", 0);
        Map<String, Object> printer = Map.of("key", "PRINTER", "doType", 0, "limitType", 0, "value", 0);
        Map<String, Object> report = Map.of("reportIncidentIdentifier", "WIFI");
        try {
            // a start with no valid key stores no reportIncident; a stop after it succeeds
            hardware("controll", Map.of("condition", List.of(printer), "reportIncident", report, "action", "1"), "w8-hw-1", "1");
            hardware("controll_allow", List.of(wifi), "w8-hw-2", "1");
            hardware("controll", Map.of("condition", List.of(wifi), "reportIncident", report, "action", "1"), "w8-hw-3", "1");
            // a later start with no valid key keeps the stored reportIncident
            hardware("controll", Map.of("condition", List.of(printer), "reportIncident", report, "action", "1"), "w8-hw-4", "1");
            // so does a start without report settings
            hardware("controll", Map.of("condition", List.of(wifi), "action", "1"), "w8-hw-4b", "1");
            // The merged strategy row stores the request as JSON, and its params field is itself a
            // JSON string, so it is parsed twice.
            JSONObject merged = JSONUtil.parseObj(JSONUtil.parseObj(mergedRow()).getStr("params"));
            assertThat(merged.getByPath("reportIncident.WIFI.reportIncidentIdentifier")).isEqualTo("WIFI");
            assertThat(merged.getByPath("condition[0].key")).isEqualTo("WIFI");

            // Corrupting the merged row makes both a later start and an allow list fail with code
            // "0", and the row is left unchanged rather than overwritten.
            jdbc.update("UPDATE strategy SET mqtt_rpc_data_message = 'unreadable' WHERE method = 'controll_4_merge'");
            hardware("controll", Map.of("condition", List.of(wifi), "reportIncident", report, "action", "1"), "w8-hw-5", "0");
            hardware("controll_allow", List.of(wifi), "w8-hw-6", "0");
            assertThat(mergedRow()).isEqualTo("unreadable");
        } finally {
            configService.updateValByKey("remoteConfigEnabled", remote);
            // Strategy rows stored during the test are removed by method and by the w8-hw- request
            // id prefix.
            jdbc.update("DELETE FROM strategy WHERE method = 'controll_4_merge'");
            jdbc.update("DELETE FROM hardware_strategy WHERE request_id LIKE 'w8-hw-%'");
        }
    }

    private void hardware(String method, Object params, String requestId, String code) throws Exception {
        device.rpc(method, params, requestId);
        JSONObject reply = device.awaitServiceUp(data -> isResponse(data, requestId, "code"), REPLY);
        assertThat(RegisteredDevice.response(reply).getStr("code")).isEqualTo(code);
    }

    private String mergedRow() {
        return jdbc.queryForObject("SELECT mqtt_rpc_data_message FROM strategy WHERE method = 'controll_4_merge'", String.class);
    }

    /**
     * Polls every 100 ms and fails with an assertion once 20 s have passed. It uses nanoTime,
     * which wall-clock changes do not affect. A condition that is already true returns at once.
     */
    private static void awaitTrue(ThrowingSupplier condition) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.get()) {
            assertThat(System.nanoTime()).as("condition within 20 s").isLessThan(end);
            Thread.sleep(100);
        }
    }

    /**
     * Lets conditions call JDBC and Quartz methods that throw checked exceptions, which a plain
     * BooleanSupplier would not allow.
     */
    private interface ThrowingSupplier {
        boolean get() throws Exception;
    }
}
