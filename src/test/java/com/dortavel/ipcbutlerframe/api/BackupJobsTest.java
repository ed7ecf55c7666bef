/*
 * Drives backup tasks end to end through the REST calls inherited from ApiJobsBase, using real
 * directories under a JUnit temp folder so that each run writes an actual repository. The tests
 * build request bodies with task and change status with switchTo. They poll the detail endpoint,
 * because periodic runs happen on the program's scheduler threads while the test thread sleeps.
 * backupRunning looks at every live thread's stack for a FileBackupTask frame, and each finally
 * block switches the task off, waits through awaitNoBackupRun and only then deletes it. The start
 * test calls a ServeLauncher built by hand, with its fields filled by reflection.
 */
package com.dortavel.ipcbutlerframe.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.ReflectionTestUtils;

import com.dortavel.ipcbutlercommon.common.entity.BackupTask;
import com.dortavel.ipcbutlercommon.common.enums.CycleType;
import com.dortavel.ipcbutlerframe.api.mapper.BackupTaskMapper;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskService;
import com.dortavel.ipcbutlerframe.common.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlerframe.serve.job.AutoUpgradeServe;
import com.dortavel.ipcbutlerframe.serve.job.SoftwareInstallTimingPullJob;
import com.dortavel.ipcbutlerframe.serve.launcher.def.ServeLauncher;
import com.dortavel.ipcbutlerframe.serve.task.backup.FileBackupTask;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Backup tasks over REST with Debian's rdiff-backup: one-off and periodic runs, their history,
 * switching on and off, deleting, restoring from a repository, and the periodic tasks scheduled again at start.
 */
class BackupJobsTest extends ApiJobsBase {

    /**
     * JUnit supplies a fresh directory for each test, so tasks from different tests never share a
     * source or repository path.
     */
    @TempDir
    Path tmp;

    @Autowired
    private BackupTaskMapper backupTaskMapper;

    @Autowired
    private BackupTaskService backupTaskService;

    @Autowired
    private FileBackupTask fileBackupTask;

    /**
     * A HashMap copy is needed because Map.of is immutable and the cron fields are put afterwards.
     * A one-off task (cron null) sends neither taskCron nor maxSaveNumber. A periodic one always
     * puts maxSaveNumber, even when it is null, which HashMap accepts and Map.of would reject.
     */
    private Map<String, Object> task(String name, Path source, Path repo, String mode, String cron, Integer maxSaveNumber) {
        Map<String, Object> task = new HashMap<>(Map.of("taskName", name, "backupSourceAddr", source.toString(),
                "backupTargetAddr", repo.toString(), "backupRunMode", mode, "status", 1));
        if (cron != null) {
            task.put("taskCron", cron);
            task.put("maxSaveNumber", maxSaveNumber);
        }
        return task;
    }

    private JsonNode switchTo(int id, int status) {
        // Sends the status as a query parameter on a PUT and returns the reply's data node, so
        // callers can read the stored status back; for example, switchTo(id, 0) switches a task
        // off.
        return rest.exchange("/backupTasks/" + id + "?status=" + status, HttpMethod.PUT, null, JsonNode.class).getBody().get("data");
    }

    @Test
    void aOneOffBackupRunsAtOnceIsRestoredAndADuplicateIsRefused() throws Exception {
        Path source = Files.createDirectories(tmp.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "first");
        Path repo = tmp.resolve("repo");

        // A one-off task has already run by the time the add call returns: the detail read right
        // after shows lastResult 1 and one history row, with no polling.
        JsonNode added = post("/backupTasks/add", task("w8-once", source, repo, "ONE", null, null));
        assertThat(added.get("code").asInt()).isEqualTo(200);
        int id = added.get("data").get("id").asInt();
        JsonNode detail = get("/backupTasks/detail/" + id).get("data");
        assertThat(detail.get("lastResult").asText()).isEqualTo("1");
        assertThat(detail.get("backupTaskHistories")).hasSize(1);
        assertThat(get("/backupTasks/list?pageNum=1&pageSize=100").get("data").get("rows").findValuesAsText("taskName")).contains("w8-once");

        // A second task over the same source and repository is refused with code 500 even though
        // its name is new.
        JsonNode duplicate = post("/backupTasks/add", task("w8-again", source, repo, "ONE", null, null));
        assertThat(duplicate.get("code").asInt()).isEqualTo(500);
        assertThat(duplicate.get("msg").asText()).isEqualTo("任务已存在");

        // The source changes after the backup, so restoring "first" proves that the content came
        // from the repository and not from the current source.
        Files.writeString(source.resolve("a.txt"), "changed");
        Path restored = Files.createDirectories(tmp.resolve("restored"));
        assertThat(post("/backupTasks/restore", Map.of("repo", repo.toString(), "destdir", restored.toString())).get("code").asInt())
                .isEqualTo(200);
        assertThat(restored.resolve("a.txt")).hasContent("first");
        // A second restore into the now non-empty target is refused with a message containing the
        // text checked.
        assertThat(post("/backupTasks/restore", Map.of("repo", repo.toString(), "destdir", restored.toString())).get("msg").asText())
                .contains("非空");

        // Once the task is deleted, its detail answers with null data rather than an error.
        assertThat(rest.exchange("/backupTasks/" + id, HttpMethod.DELETE, null, JsonNode.class).getBody().get("code").asInt()).isEqualTo(200);
        assertThat(get("/backupTasks/detail/" + id).get("data").isNull()).isTrue();
    }

    @Test
    void aPeriodicBackupRunsOnItsCronKeepsMaxSaveNumberRunsAndRestsWhileSwitchedOff() throws Exception {
        Path source = Files.createDirectories(tmp.resolve("source"));
        Path repo = tmp.resolve("repo");
        // The cron "* * * * * ?" fires every second, and maxSaveNumber 1 limits the runs that are
        // kept.
        int id = post("/backupTasks/add", task("w8-cycle", source, repo, "CYCLE", "* * * * * ?", 1)).get("data").get("id").asInt();
        try {
            // each run leaves a new last-run time (whole seconds; a run takes more than one)
            Set<String> runs = new HashSet<>();
            // Gathers distinct lastTime values until there are six or 25 seconds pass. The source
            // file gets new content on every poll, so each run has a change to back up.
            long end = System.currentTimeMillis() + 25_000;
            while (runs.size() < 6 && System.currentTimeMillis() < end) {
                Files.writeString(source.resolve("f.txt"), String.valueOf(System.nanoTime()));
                JsonNode lastTime = get("/backupTasks/detail/" + id).get("data").get("lastTime");
                if (!lastTime.isNull()) {
                    runs.add(lastTime.asText());
                }
                Thread.sleep(100);
            }
            assertThat(runs).hasSize(6);
            assertThat(get("/backupTasks/detail/" + id).get("data").get("nextTime").asText()).isNotBlank();

            // switched off while a run is under way (two current_mirror markers): that run ends, no
            // other starts, and the task stays off
            File data = new File(repo.toFile(), "rdiff-backup-data");
            end = System.currentTimeMillis() + 5_000;
            // Waits up to 5 seconds for two current_mirror entries so that the switch-off lands
            // during a run. The loop also ends at its deadline, so the test goes on even if it
            // never sees two.
            while (data.list((dir, name) -> name.startsWith("current_mirror.")).length < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            assertThat(switchTo(id, 0).get("status").asInt()).isEqualTo(0);
            // The run that was under way finishes before lastTime is read, so rested is the final
            // value while the task is off.
            awaitNoBackupRun();
            JsonNode off = get("/backupTasks/detail/" + id).get("data");
            assertThat(off.get("status").asInt()).isEqualTo(0);
            String rested = off.get("lastTime").asText();
            // through the cron's next two slots (every second) no run begins
            end = System.currentTimeMillis() + 2_000;
            // Polling every 20 ms for 2 seconds spans at least two cron slots, and any
            // FileBackupTask frame seen in that time fails the test.
            while (System.currentTimeMillis() < end) {
                assertThat(backupRunning()).isFalse();
                Thread.sleep(20);
            }
            assertThat(get("/backupTasks/detail/" + id).get("data").get("lastTime").asText()).isEqualTo(rested);
            // maxSaveNumber 1: one history row; the repository keeps maxSaveNumber + 2 increments
            assertThat(off.get("backupTaskHistories")).hasSize(1);
            // Between one and three increments are accepted, that is up to maxSaveNumber + 2 = 3.
            assertThat(data.list((dir, name) -> name.startsWith("increments."))).hasSizeBetween(1, 3);

            // Switching the task back on must schedule it again: within 10 seconds lastTime must
            // move past the value it kept while off.
            assertThat(switchTo(id, 1).get("status").asInt()).isEqualTo(1);
            end = System.currentTimeMillis() + 10_000;
            while (get("/backupTasks/detail/" + id).get("data").get("lastTime").asText().equals(rested) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertThat(get("/backupTasks/detail/" + id).get("data").get("lastTime").asText()).isNotEqualTo(rested);
        } finally {
            // Switching off before the delete stops further cron runs, and the wait keeps a run
            // that is under way from outliving the task.
            switchTo(id, 0);
            awaitNoBackupRun();
            rest.delete("/backupTasks/" + id);
        }
    }

    @Test
    void aPeriodicBackupWithoutMaxSaveNumberKeepsEveryRunWithoutAFailure() throws Exception {
        Path source = Files.createDirectories(tmp.resolve("source"));
        // task puts a null maxSaveNumber here, which is the case where every run's history is
        // kept.
        int id = post("/backupTasks/add", task("w19-all", source, tmp.resolve("repo"), "CYCLE", "* * * * * ?", null)).get("data").get("id").asInt();
        try {
            JsonNode histories;
            long end = System.currentTimeMillis() + 20_000;
            // Polls every 100 ms for up to 20 seconds until at least two histories exist, and none
            // of them may hold the exception text checked below.
            do {
                Thread.sleep(100);
                histories = get("/backupTasks/detail/" + id).get("data").get("backupTaskHistories");
            } while (histories.size() < 2 && System.currentTimeMillis() < end);
            assertThat(histories).hasSizeGreaterThanOrEqualTo(2);
            assertThat(histories.findValuesAsText("backupResult")).noneMatch(result -> result.contains("备份异常"));
        } finally {
            switchTo(id, 0);
            awaitNoBackupRun();
            rest.delete("/backupTasks/" + id);
        }
    }

    @Test
    void theStartSchedulesTheStoredPeriodicTasksThatAreSwitchedOn() throws Exception {
        // Both tasks are written straight through the mapper rather than the add endpoint, so
        // nothing schedules them until launch runs; only the switched-on one should then run.
        BackupTask on = stored("w11-on", 1);
        BackupTask off = stored("w11-off", 0);
        // the start's other steps (platform link, upgrade, catalogue pull) are the shared program's
        ServeLauncher launcher = new ServeLauncher();
        // The launcher is built with new, outside Spring, so its fields are set by reflection. The
        // three for the other start steps are Mockito mocks, while the backup service and backup
        // task are the context's real beans.
        ReflectionTestUtils.setField(launcher, "mqttServiceLauncher", mock(MqttServiceLauncher.class));
        ReflectionTestUtils.setField(launcher, "autoUpgradeServe", mock(AutoUpgradeServe.class));
        ReflectionTestUtils.setField(launcher, "softwareInstallTimingPullJob", mock(SoftwareInstallTimingPullJob.class));
        ReflectionTestUtils.setField(launcher, "backupTaskService", backupTaskService);
        ReflectionTestUtils.setField(launcher, "fileBackupTask", fileBackupTask);
        try {
            launcher.launch();
            long end = System.currentTimeMillis() + 20_000;
            // The switched-on task shows it was scheduled once its lastTime stops being null; the
            // switched-off task must still have none at that point.
            while (backupTaskMapper.selectById(on.getId()).getLastTime() == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertThat(backupTaskMapper.selectById(on.getId()).getLastTime()).isNotNull();
            assertThat(backupTaskMapper.selectById(off.getId()).getLastTime()).isNull();
        } finally {
            // Only the switched-on task can be running, so only it is switched off and awaited
            // before both are deleted.
            switchTo(on.getId(), 0);
            awaitNoBackupRun();
            rest.delete("/backupTasks/" + on.getId());
            rest.delete("/backupTasks/" + off.getId());
        }
    }

    /** a periodic task as an earlier start of the program left it stored, every second */
    private BackupTask stored(String name, int status) throws Exception {
        // The source and repository directories are created before insert, and insert gives the
        // task the generated id that the test reads later with getId.
        BackupTask task = new BackupTask();
        task.setTaskName(name);
        task.setBackupSourceAddr(Files.createDirectories(tmp.resolve(name)).toString());
        task.setBackupTargetAddr(Files.createDirectories(tmp.resolve(name + "-repo")).toString());
        task.setBackupRunMode(CycleType.CYCLE);
        task.setTaskCron("* * * * * ?");
        task.setMaxSaveNumber(1);
        task.setStatus(status);
        backupTaskMapper.insert(task);
        return task;
    }

    /** a backup run is under way while a thread is inside FileBackupTask */
    private static boolean backupRunning() {
        // Matches any class name starting with FileBackupTask's name, which covers its nested and
        // lambda classes as well.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(FileBackupTask.class.getName()));
    }

    /** waits until the run under way (if any) has ended, so that no run writes into the temp folder after the test */
    private static void awaitNoBackupRun() throws InterruptedException {
        // Allows up to 30 seconds and then asserts, so a run that never ends fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30_000;
        while (backupRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertThat(backupRunning()).isFalse();
    }
}
