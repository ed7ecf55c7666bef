/*
 * Integration tests for three things started with the system: the settings held in
 * SystemApplicationContext must match the stored settings, the cleanup task must delete only rows
 * older than the retention, and the service start-up endpoint must accept status 0 and then report
 * it. Test data goes in and is checked through JdbcTemplate, and HTTP calls use the rest client
 * inherited from AppTestBase.
 */
package com.dortavel.ipcbutlerframe.system;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import com.dortavel.ipcbutlercommon.common.entity.SysSetting;
import com.dortavel.ipcbutlerframe.AppTestBase;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;
import com.fasterxml.jackson.databind.JsonNode;

import cn.hutool.core.io.FileUtil;

/**
 * What the system launcher starts: the stored settings loaded at start, the daily cleanup of old
 * rows; and the service start-up setting (systemctl on Linux).
 */
class SystemTasksJobsTest extends AppTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private ISysSettingService sysSettingService;

    @Autowired
    private AppCleanupTask appCleanupTask;

    @Test
    void theStoredSettingsAreLoadedAtStartAndTheCleanupDeletesOnlyRowsPastTheRetention() throws Exception {
        SysSetting stored = sysSettingService.getSysSetting();
        // Compares field by field with id ignored, so the context copy need not carry the stored
        // row's id.
        assertThat(SystemApplicationContext.getSysSetting()).usingRecursiveComparison().ignoringFields("id").isEqualTo(stored);
        assertThat(FileUtil.newFile(stored.getDownloadFilePath())).isDirectory();

        // the retention is 30 days (application.yml)
        long now = System.currentTimeMillis();
        // 31 and 29 days put one row a day on each side of the 30-day retention, so a few seconds
        // of test time cannot move either row across it.
        long old = now - TimeUnit.DAYS.toMillis(31);
        long recent = now - TimeUnit.DAYS.toMillis(29);
        for (long time : new long[] {old, recent}) {
            // The 'w8' marker lets the queries and the finally block reach only rows this test
            // inserted.
            jdbc.update("INSERT INTO facility_attr (attr_name, attr_identifier, attr_data, upsert_time) VALUES ('w8', 'w8', '1', ?)", time);
            jdbc.update("INSERT INTO incident_recall (name, outlier_desc, warning_level, upsert_time) VALUES ('w8', 'w8', 1, ?)", time);
        }
        try {
            appCleanupTask.startAppCleanupTask();
            // Polls for at most 5 000 ms until no more than one marker row is left in
            // incident_recall.
            long end = System.currentTimeMillis() + 5_000;
            while (jdbc.queryForObject("SELECT count(*) FROM incident_recall WHERE name = 'w8'", Integer.class) > 1
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // facility_attr is not polled, so this pause gives its delete time to finish.
            Thread.sleep(200);
            assertThat(jdbc.queryForList("SELECT upsert_time FROM facility_attr WHERE attr_name = 'w8'", Long.class)).containsExactly(recent);
            assertThat(jdbc.queryForList("SELECT upsert_time FROM incident_recall WHERE name = 'w8'", Long.class)).containsExactly(recent);
        } finally {
            // Runs even when an assertion fails, so no marker rows are left for other tests.
            jdbc.update("DELETE FROM facility_attr WHERE attr_name = 'w8'");
            jdbc.update("DELETE FROM incident_recall WHERE name = 'w8'");
        }
    }

    @Test
    void theServiceStartUpSettingIsOffWhereNoApqClientServiceIsEnabled() {
        // The POST must answer data true, and the GET that follows must read back 0.
        assertThat(rest.postForObject("/sysSetting/serviceStartup", new HttpEntity<>(Map.of("status", 0)), JsonNode.class)
                .get("data").asBoolean()).isTrue();
        assertThat(rest.getForObject("/sysSetting/serviceStartup", JsonNode.class).get("data").asInt()).isEqualTo(0);
    }
}
