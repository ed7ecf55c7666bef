/*
 * Checks the attribute jobs of the started application from outside: the device identifier, the
 * stored and cached usage, the REST views over them, and the push of specifications to a
 * registered client. Tests that read collected data call await first, because the collections run
 * on their own schedule and nothing exists before the first run. One test replaces the OSHI entry
 * points with mocks, on this thread and only inside its try block, so the disk manager sees a
 * store of size zero.
 */
package com.dortavel.ipcbutlerframe.attributes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.withinPercentage;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;

import com.sun.net.httpserver.HttpServer;

import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.oshi.OshiUtil;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerframe.AppTestBase;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.attributes.launcher.def.AttributesLauncher;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

/**
 * The attribute jobs the program starts: the device identifier, the usage collected every 30 s
 * (cached, stored, shown by the REST views) and the specifications sent to the SDK clients.
 */
public class AttributeJobsTest extends AppTestBase {

    @Autowired
    private IFacilityAttrMonitorService attrs;

    @Autowired
    private AttributesLauncher launcher;

    @Autowired
    private IBoardManager boardManager;

    @Autowired
    private IDiskManager diskManager;

    /** polls until the value is there, at most 90 s (the first collections run at the start) */
    public static <T> T await(Supplier<T> probe) throws InterruptedException {
        // The sleep is the loop's update step, so the first probe runs at once and a value that is
        // already present returns without waiting.
        for (long end = System.currentTimeMillis() + 90_000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
            T value = probe.get();
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("nothing came within 90 s");
    }

    /**
     * Fails with the path as its label when the wrapper's code is not 200, so callers only read
     * data from successful answers.
     */
    private JSONObject get(String path) {
        JSONObject result = JSONUtil.parseObj(rest.getForObject(path, String.class));
        assertThat(result.getInt("code")).as(path).isEqualTo(200);
        return result;
    }

    @Test
    void theDeviceIdentifierIsTheBiosSerialFollowedByTheDiskSerials() throws InterruptedException {
        // The identifier stays null until the start-up job sets it, hence the wait.
        String identifier = await(() -> AttributeApplicationContext.getInstance().getDeviceIdentifier());

        // The empty string makes + a string concatenation of the two attribute values, BIOS serial
        // first, with no separator.
        assertThat(identifier).isEqualTo(boardManager.getBiosSerialNumber().getAttrData() + ""
                + diskManager.getDiskSN().getAttrData());
    }

    @Test
    void usageIsCachedStoredAndShownWithTheMachinesOwnValues() throws InterruptedException {
        // The first stored partition row shows that a collection has run.
        HistoryFacilityAttrVo partitions = await(() -> attrs.getLastOneHistoryFacilityAttrs("diskPartitionDetails"));

        // the root file system is a partition of its disk, also when it fills the whole disk
        JSONObject root = JSONUtil.parseArray(partitions.getValueDetail()).stream().map(JSONObject.class::cast)
                .filter(detail -> "/".equals(detail.getStr("recordId"))).findFirst().orElseThrow().getJSONObject("value");
        assertThat(root.getDouble("partitionUsagePercentage")).isPositive();
        // The cast fails if the cached diskTotalUsage is not held as a Double.
        assertThat((Double) AttributeApplicationContext.getInstance().getCacheNewData().get("diskTotalUsage").getAttrData())
                .isPositive();
        // Maps each latest attribute to its data, using "" for a missing value. Two rows with the
        // same identifier would make toMap throw.
        Map<String, String> latest = get("/attr/getLatestFacilityAttrs").getJSONObject("data").getJSONArray("facilityAttrs")
                .stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(attr -> attr.getStr("attrIdentifier"), attr -> attr.getStr("attrData", "")));
        assertThat(latest.get("cpuName")).isNotBlank();
        assertThat(latest.get("networkLinkStatus")).isNotBlank();
        assertThat(latest.get("diskMostUsedPartition")).isNotBlank();
        for (String number : new String[] {"cpuBaseSpeed", "memoryCap", "memoryOccupyRate", "diskTotalUsage",
                "diskTotalUsagePercentage"}) {
            // Double.valueOf throws on a value that is not a number, which fails the test just as
            // a value of zero or below does.
            assertThat(Double.valueOf(latest.get(number))).as(number).isPositive();
        }
    }

    @Test
    void aMountedStoreOfSizeZeroCountsAsUnused() {
        OSFileStore cdrom = mock(OSFileStore.class);
        when(cdrom.getMount()).thenReturn("/media/cdrom");
        HWDiskStore sr0 = mock(HWDiskStore.class);
        when(sr0.getName()).thenReturn("/dev/sr0");
        // The partition has size 0 and the same mount point as the file store above.
        when(sr0.getPartitions()).thenReturn(List.of(new HWPartition("/dev/sr0", "sr0", "iso9660", "", 0, 11, 0, "/media/cdrom")));
        // Deep stubs make getFileSystem() return a mock, so its getFileStores can be stubbed in
        // one line.
        OperatingSystem os = mock(OperatingSystem.class, RETURNS_DEEP_STUBS);
        when(os.getFileSystem().getFileStores()).thenReturn(List.of(cdrom));
        HardwareAbstractionLayer hardware = mock(HardwareAbstractionLayer.class);
        when(hardware.getDiskStores()).thenReturn(List.of(sr0));

        // The static mock acts only on this thread and is closed by the try, so the real OshiUtil
        // answers again afterwards.
        try (MockedStatic<OshiUtil> oshi = mockStatic(OshiUtil.class)) {
            oshi.when(OshiUtil::getOs).thenReturn(os);
            oshi.when(OshiUtil::getHardware).thenReturn(hardware);
            FacilityAttrContent details = diskManager.getDiskPartitionDetails();
            // The data names the device, followed by its mount in brackets.
            assertThat(details.getAttrData()).isEqualTo("/dev/sr0 (/media/cdrom)");
            // A size of zero must give 0.0 usage and 0.0 %, the values of an unused store.
            assertThat(details.getAttrDetails().get(0).getValue()).isEqualTo(Map.of("partitionUsage", 0.0, "partitionUsagePercentage", 0.0));
        }
    }

    @Test
    void storedUsageIsPagedAndTrendedAndTheOverviewComesFromTheCache() throws InterruptedException {
        await(() -> attrs.getLastOneHistoryFacilityAttrs("memoryOccupyRate"));

        // pageSize=1 must cut the page to one row, while total still counts every stored row.
        JSONObject page = get("/attr/getHistoryFacilityAttrs?pageNum=1&pageSize=1&firstAttrIdentifier=memoryOccupyRate"
                + "&timePeriod=ONE_HOUR").getJSONObject("data");
        assertThat(page.getJSONArray("rows")).hasSize(1);
        assertThat(page.getInt("total")).isPositive();
        // The second and third identifiers narrow the partition details to the "/" record and its
        // percentage field.
        JSONArray partitionUsage = get("/attr/getHistoryFacilityAttrs?pageNum=1&firstAttrIdentifier=diskPartitionDetails"
                + "&secondAttrIdentifier=/&thirdAttrIdentifier=partitionUsagePercentage&timePeriod=ONE_HOUR")
                .getJSONObject("data").getJSONArray("rows");
        assertThat(partitionUsage.getJSONObject(0).getDouble("originalValue")).isPositive();
        JSONObject trend = get("/attr/getFacilityAttrTrend?firstAttrIdentifier=memoryOccupyRate&timePeriod=ONE_HOUR")
                .getJSONObject("data");
        assertThat(trend.getStr("dataUnit")).isEqualTo("%");
        assertThat(trend.getJSONArray("facilityAttrVos")).isNotEmpty();
        JSONObject overview = get("/attr/getMainFacilityAttr").getJSONObject("data");
        assertThat(overview.getStr("memoryCap")).endsWith("GB");
        // what is not occupied is available
        double free = DataSizeUtil.parse(overview.getStr("memoryCap").replace(" ", "")) * (100 - overview.getDouble("memoryOccupyRate")) / 100;
        assertThat((double) DataSizeUtil.parse(overview.getStr("memoryAvailable").replace(" ", ""))).isCloseTo(free, withinPercentage(1));
    }

    @Test
    void specificationsArePostedToARegisteredSdkClient() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is then sent in the registration.
        HttpServer client = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        client.createContext("/attrs", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 answers 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        client.start();
        String clientId = null;
        try {
            clientId = JSONUtil.parseObj(rest.postForObject("/api/client/register", Map.of("host", "127.0.0.1",
                    "port", client.getAddress().getPort(), "attrReceiveUri", "/attrs", "eventReceiveUri", "/events"),
                    String.class)).getJSONObject("data").getStr("clientid");

            // Called directly instead of waiting for the job's own run.
            launcher.collectAndSendAttributesSpecifications();

            JSONObject specifications = null;
            // Posts without cpuName are skipped. The loop ends at the first body with cpuName, or
            // when 30 s pass without any post.
            for (String body; specifications == null && (body = received.poll(30, TimeUnit.SECONDS)) != null; ) {
                specifications = JSONUtil.parseObj(body).containsKey("cpuName") ? JSONUtil.parseObj(body) : null;
            }
            // The cast makes AssertJ use its plain object assertion instead of the map assertion a
            // JSONObject would select.
            assertThat((Object) specifications).isNotNull();
            assertThat(specifications.getStr("cpuName")).isNotBlank();
            assertThat(specifications.getDouble("memoryCap")).isPositive();
        } finally {
            // Unregisters only when registration returned an id, so the server stops posting to
            // this client.
            if (clientId != null) {
                rest.postForObject("/api/client/unregister/" + clientId, null, String.class);
            }
            // Delay 0 stops the server at once.
            client.stop(0);
        }
    }
}
