/*
 * Exercises the running application end to end: it waits for stored partition usage, triggers one
 * health evaluation over REST, then reads the group and item views back and checks their keys,
 * ranges and nesting. Every view is read through the data helper, which fails on any response code
 * other than 200 and returns only the data array.
 */
package com.dortavel.ipcbutlerframe.health;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlerframe.AppTestBase;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.attributes.AttributeJobsTest;

/**
 * The health evaluation run by GET /test/once on the stored usage, and its REST views.
 */
class HealthJobsTest extends AppTestBase {

    @Autowired
    private IFacilityAttrMonitorService attrs;

    /**
     * Parses the body as JSON and asserts code 200, labelled with the path so a failure names the
     * view, then unwraps the data array.
     */
    private JSONArray data(String path) {
        JSONObject result = JSONUtil.parseObj(rest.getForObject(path, String.class));
        assertThat(result.getInt("code")).as(path).isEqualTo(200);
        return result.getJSONArray("data");
    }

    @Test
    void healthIsEvaluatedStoredAndShownPerGroupAndItem() throws InterruptedException {
        // The partition item reads stored usage, so the evaluation is started only once
        // AttributeJobsTest.await has seen a latest diskMostUsedPartition record; without it
        // PARTITION_USED would have no positive score to check.
        AttributeJobsTest.await(() -> attrs.getLastOneHistoryFacilityAttrs("diskMostUsedPartition"));

        assertThat(JSONUtil.parseObj(rest.getForObject("/test/once", String.class)).getInt("code")).isEqualTo(200);

        // Groups are keyed by item, and Collectors.toMap throws on a duplicate key, so each group
        // must appear exactly once.
        Map<String, JSONObject> groups = data("/health/status").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(group -> group.getStr("item"), group -> group));
        assertThat(groups).containsOnlyKeys("LOAD", "TEMPERATURE", "SMART", "TOTAL");
        groups.values().forEach(group -> {
            // In this view scores are whole numbers from 0 to 100, and levels come back as the
            // strings 0, 1 or 2.
            assertThat(group.getInt("score")).isBetween(0, 100);
            assertThat(group.getStr("level")).isIn("0", "1", "2");
        });
        // the fullest partition of the stored usage is a real one
        Map<String, JSONObject> items = data("/health/details").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(item -> item.getStr("item"), item -> item));
        assertThat(items).containsKeys("CPU_LOAD", "MEMORY_LOAD", "PARTITION_USED", "CPU_TEMP", "BOARD_TEMP", "GPU_TEMP");
        assertThat(items.get("PARTITION_USED").getDouble("score")).isPositive();
        // the partition entry of LOAD is there also before (or without) a stored partition list
        JSONArray load = data("/health/details/LOAD");
        // LOAD yields three details, and the partition item is the first healthDetails entry of
        // the third one.
        assertThat(load).hasSize(3);
        assertThat(load.getJSONObject(2).getJSONArray("healthDetails").getJSONObject(0).getStr("item"))
                .isEqualTo("PARTITION_USED");
        assertThat(data("/health/details/TEMPERATURE")).hasSize(3);
        // allMatch also passes on an empty list, so this checks only the type of whatever SMART
        // details exist.
        assertThat(data("/health/details/SMART")).allMatch(detail -> "SMART".equals(((JSONObject) detail).getStr("type")));
    }
}
