/*
 * Runs one parameterized CRUD round trip per group. Each Arguments row gives the URL segment, the
 * entity suffix used to build paths such as /debugTool/addDebugTool, whether the list puts the
 * newest rows first, a row to add, a column to update with its new value, and a column that must
 * survive the update. The test adds two rows, then checks get by id, get latest and paging against
 * the total read beforehand. It then updates one column and deletes both rows, so the table ends
 * at its starting count. A separate test covers a setting sent without its rate.
 */
package com.dortavel.ipcbutlerframe.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The six CRUD groups, each through its own endpoints: add (the generated id comes back), get by
 * id, get latest, a paged list (right page and total), a partial update that leaves the other
 * columns, delete; a setting written without its download rate.
 */
class CrudGroupsJobsTest extends ApiJobsBase {

    /**
     * Fixed once, at class load, one day ahead, so that rows added by the test are newer than the
     * existing ones.
     */
    private static final long DAY_AHEAD = System.currentTimeMillis() + 86_400_000L;

    static Stream<Arguments> groups() {
        return Stream.of(
                Arguments.of("debugTool", "DebugTool", false,
                        Map.of("toolName", "ping", "toolIcon", "ping.png", "toolProgramPath", "/tools/ping"),
                        "toolName", "ping2", "toolIcon"),
                Arguments.of("hardwareStrategy", "HardwareStrategy", true,
                        Map.of("requestId", "w4-h", "status", 1, "name", "usb", "hardwareInterface", "USB",
                                "controlWay", "1", "createTime", DAY_AHEAD),
                        "status", "0", "hardwareInterface"),
                Arguments.of("incidentRecall", "IncidentRecall", true,
                        Map.of("name", "cpu hot", "outlierDesc", "95C", "warningLevel", 2, "upsertTime", DAY_AHEAD),
                        "warningLevel", "3", "outlierDesc"),
                Arguments.of("portControl", "PortControl", true,
                        Map.of("requestId", "w4-p", "status", 1, "name", "web", "controlType", "TCP",
                                "controlWay", "1", "controlPorts", "80,443", "createTime", DAY_AHEAD),
                        "controlPorts", "22", "controlType"),
                Arguments.of("softwareTemplate", "SoftwareTemplate", true,
                        Map.of("requestId", "w4-s", "status", 1, "name", "white", "type", "WHITE",
                                "controlWay", "1", "createTime", DAY_AHEAD),
                        "name", "white2", "type"),
                // the updated row ends as the seed row is (downloads under data/download, no rate
                // limit): the update also sets the program's cached setting
                Arguments.of("sysSetting", "SysSetting", true,
                        Map.of("downloadFilePath", "data/download", "downloadRateLimiting", "100"),
                        "downloadRateLimiting", "0", "downloadFilePath"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("groups")
    void addGetPageUpdateAndDelete(String group, String entity, boolean newestFirst, Map<String, Object> row,
                                   String updated, String newValue, String kept) {
        String base = "/" + group + "/";
        // The total is read first, and each later count is checked relative to it.
        long total = get(base + "get" + entity + "List").get("data").get("total").asLong();

        JsonNode first = post(base + "add" + entity, row).get("data");
        Map<String, Object> later = new HashMap<>(row);
        // Where time fields exist, the second row is one second later, which makes it the latest
        // row that get-latest must return.
        later.computeIfPresent("createTime", (k, v) -> DAY_AHEAD + 1000);
        later.computeIfPresent("upsertTime", (k, v) -> DAY_AHEAD + 1000);
        JsonNode second = post(base + "add" + entity, later).get("data");
        int id = first.get("id").asInt();
        int secondId = second.get("id").asInt();
        // A larger second id shows that the generated ids increase in insert order.
        assertThat(secondId).isGreaterThan(id);

        assertThat(get(base + "get" + entity + "ById/" + id).get("data")).isEqualTo(first);
        assertThat(get(base + "get" + entity).get("data").get("id").asInt()).isEqualTo(secondId);

        // With one row per page: when the newest rows come first, page 1 holds the second row and
        // page 2 the first. When the oldest come first, the existing rows come before both, so for
        // example a total of 3 puts the first row on page 4.
        long page = newestFirst ? 2 : total + 1;
        JsonNode list = get(base + "get" + entity + "List?pageSize=1&pageNum=" + page).get("data");
        assertThat(list.get("total").asLong()).isEqualTo(total + 2);
        assertThat(list.get("rows")).hasSize(1);
        assertThat(list.get("rows").get(0).get("id").asInt()).isEqualTo(id);

        // The update sends only id and one column. The kept column must still equal what the add
        // returned, which shows that fields not sent are left as they were.
        assertThat(post(base + "update" + entity, Map.of("id", id, updated, newValue)).get("code").asInt()).isEqualTo(200);
        JsonNode after = get(base + "get" + entity + "ById/" + id).get("data");
        assertThat(after.get(updated).asText()).isEqualTo(newValue);
        assertThat(after.get(kept)).isEqualTo(first.get(kept));

        // Deleting the same id twice answers 200 the first time and 500 the second, once the row
        // is gone.
        assertThat(get(base + "delete" + entity + "ById/" + secondId).get("code").asInt()).isEqualTo(200);
        assertThat(get(base + "delete" + entity + "ById/" + secondId).get("code").asInt()).isEqualTo(500);
        assertThat(get(base + "get" + entity + "ById/" + secondId).get("data").isNull()).isTrue();
        get(base + "delete" + entity + "ById/" + id);
    }

    @Test
    void aSettingAddedAndUpdatedWithoutTheRateSucceeds() {
        // Reuses the current download path and leaves out downloadRateLimiting in both the add and
        // the update; each must still answer 200.
        String path = get("/sysSetting/getSysSetting").get("data").get("downloadFilePath").asText();
        JsonNode added = post("/sysSetting/addSysSetting", Map.of("downloadFilePath", path));
        assertThat(added.path("code").asInt()).isEqualTo(200);
        int id = added.get("data").get("id").asInt();
        assertThat(post("/sysSetting/updateSysSetting", Map.of("id", id, "downloadFilePath", path)).path("code").asInt()).isEqualTo(200);
        get("/sysSetting/deleteSysSettingById/" + id);
        // the program's cached setting is the seed row's again
        post("/sysSetting/updateSysSetting", get("/sysSetting/getSysSetting").get("data"));
    }
}
