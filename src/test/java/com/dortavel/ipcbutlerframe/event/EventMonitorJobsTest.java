/*
 * Drives the running application through its HTTP endpoints the way a local user would. Setup
 * turns local configuration on, starts a loopback HTTP server and registers it as the SDK event
 * client. Each test posts monitor or hardware configs and then polls two places until every
 * expected event shows up: the incident-recall list and the bodies the loopback server collected.
 * Device handlers get their iDevChangeMonitor field swapped by reflection for a watcher that
 * reports chosen changes when started. The udev watchers get a proxy library so the order in which
 * they start, stop and free handles can be checked from a separate thread. Every test puts back
 * the config and fields it changed in a finally block, and teardown restores the two config flags
 * and unregisters the client.
 */
package com.dortavel.ipcbutlerframe.event;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlerframe.AppTestBase;
import com.dortavel.ipcbutlerframe.api.service.IpcButlerConfigService;
import com.dortavel.ipcbutlerframe.event.job.ApqControlJob;
import com.dortavel.ipcbutlerframe.common.context.SystemApplicationContext;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;
import com.dortavel.ipcbutlerframe.event.trigger.TriggerMonitorHandler;
import com.dortavel.ipcbutlerframe.event.trigger.handler.HDMIMonitorHandler;
import com.dortavel.ipcbutlerframe.event.trigger.handler.NetStatusMonitorHandler;
import com.dortavel.ipcbutlerframe.event.trigger.handler.SataDiskMonitorHandler;
import com.dortavel.ipcbutlerframe.event.trigger.handler.USBMonitorHandler;
import com.dortavel.ipcbutlerframe.event.trigger.impl.DisplayChangeImpl;
import com.dortavel.ipcbutlerframe.event.trigger.impl.USBChangeImpl;
import com.dortavel.ipcbutlerframe.event.utils.UdevListener;
import com.dortavel.ipcbutlerframe.system.AppSystemSettingsTask;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.Pointer;
import com.sun.net.httpserver.HttpServer;

/**
 * Endpoint monitors and device triggers configured as a local user does (POST
 * /ipcButlerConfig/configLocal with local config on): each event is stored (incident recall list)
 * and POSTed to a registered SDK client, here a listener of this test.
 */
class EventMonitorJobsTest extends AppTestBase {

    /**
     * Parses each event body the application POSTs to the loopback server.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private IpcButlerConfigService configService;

    @Autowired
    private NetStatusMonitorHandler netStatusMonitorHandler;

    @Autowired
    private AppSystemSettingsTask appSystemSettingsTask;

    @Autowired
    private USBMonitorHandler usbMonitorHandler;

    @Autowired
    private HDMIMonitorHandler hdmiMonitorHandler;

    @Autowired
    private SataDiskMonitorHandler sataDiskMonitorHandler;

    @Autowired
    private ApqControlJob apqControlJob;

    /**
     * The server's handler threads add to this queue while the test thread streams over it, so it
     * has to be a concurrent queue.
     */
    private final Queue<JsonNode> sdkEvents = new ConcurrentLinkedQueue<>();

    /**
     * Bound to loopback port 0 so the OS picks a free port. That port is read back for the
     * registration and as the port the RESTRICTED_PORTS monitor must find open.
     */
    private HttpServer sdk;

    /**
     * The id returned by registration; restore needs it to unregister the client.
     */
    private String clientId;

    /**
     * The flag values read before setup changed them; restore writes them back.
     */
    private String remote;

    private String local;

    @BeforeEach
    void localConfigAndAnSdkClient() throws Exception {
        // Both flags are read before either is changed, so the saved values are the ones that held
        // before the test.
        remote = configService.selectByKey("remoteConfigEnabled").getValue();
        local = configService.selectByKey("localConfigEnabled").getValue();
        // Remote config is switched off directly in the store, while local config is switched on
        // through the endpoint.
        configService.updateValByKey("remoteConfigEnabled", "0");
        rest.postForObject("/ipcButlerConfig/enableLocal", null, String.class);

        // The server must be running before registration, because registration sends its actual
        // port.
        sdk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sdk.createContext("/w7/event", exchange -> {
            sdkEvents.add(JSON.readTree(exchange.getRequestBody()));
            // A response length of -1 means a 204 with no body; close ends the exchange so the
            // application's POST completes.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        sdk.start();
        // The host, port and path tell the application where to POST events. The client id is read
        // from data.clientid of the JSON answer.
        clientId = rest.postForObject("/api/client/register", Map.of("host", "127.0.0.1",
                        "port", sdk.getAddress().getPort(), "eventReceiveUri", "/w7/event"), JsonNode.class)
                .get("data").get("clientid").asText();
    }

    @AfterEach
    void restore() {
        // Unregistering comes before stopping the server, so no new deliveries are aimed at a
        // closed port once the client is gone.
        rest.postForObject("/api/client/unregister/" + clientId, null, String.class);
        sdk.stop(0);
        configService.updateValByKey("localConfigEnabled", local);
        configService.updateValByKey("remoteConfigEnabled", remote);
    }

    /**
     * Builds one attrMonitors entry with defaults: enabled 1, one-hour report interval, level
     * HIGH, and the incident id reused as the report identifier. The map is copied into a HashMap
     * because Map.of is immutable. The more array holds alternating keys and values that are put
     * after the defaults, so they override them; for example "enabled", 0 yields a disabled
     * config.
     */
    private static Map<String, Object> monitor(int id, String code, String incidentId, String name, Object... more) {
        Map<String, Object> monitor = new HashMap<>(Map.of("id", id, "code", code, "incidentId", incidentId,
                "enabled", 1, "reportInterval", 1, "reportIntervalUnit", "HOURS",
                "reportIncidentIdentifier", incidentId, "reportIncidentName", name, "reportIncidentLevel", "HIGH"));
        for (int i = 0; i < more.length; i += 2) {
            monitor.put((String) more[i], more[i + 1]);
        }
        return monitor;
    }

    private void configure(List<Map<String, Object>> monitors) {
        // The success check reads the code field of the JSON body, not the HTTP status.
        JsonNode answer = rest.postForObject("/ipcButlerConfig/configLocal", Map.of("attrMonitors", monitors),
                JsonNode.class);
        assertThat(answer.get("code").asInt()).isEqualTo(200);
    }

    private void disable(List<Map<String, Object>> monitors) {
        // Posts copies with enabled set to 0 under the same ids, so the same configs are switched
        // off. The caller's maps are left unchanged.
        configure(monitors.stream().map(m -> {
            Map<String, Object> off = new HashMap<>(m);
            off.put("enabled", 0);
            return off;
        }).collect(Collectors.toList()));
    }

    private List<JsonNode> stored() {
        List<JsonNode> rows = new ArrayList<>();
        // Reads only the first page, at most 200 rows, of the incident-recall list.
        rest.getForObject("/incidentRecall/getIncidentRecallList?pageNum=1&pageSize=200", JsonNode.class)
                .get("data").get("rows").forEach(rows::add);
        return rows;
    }

    /** waits (bounded) until the DB and the SDK client both hold an event matching each pair */
    private void awaitEvents(List<Predicate<JsonNode>> inDb, List<Predicate<JsonNode>> atSdk) throws Exception {
        // Polls every 200 ms for at most 20 s, until every DB predicate matches some stored row
        // and every SDK predicate matches some received event. An empty list matches at once, so
        // passing List.of() waits on the other side only. The asserts after the loop check each
        // predicate on its own, so a timeout names the missing event.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end && !(inDb.stream().allMatch(p -> stored().stream().anyMatch(p))
                && atSdk.stream().allMatch(p -> sdkEvents.stream().anyMatch(p)))) {
            Thread.sleep(200);
        }
        List<JsonNode> rows = stored();
        inDb.forEach(p -> assertThat(rows).anyMatch(p));
        atSdk.forEach(p -> assertThat(sdkEvents).anyMatch(p));
    }

    private static Predicate<JsonNode> field(String name, String value) {
        // path() yields a missing node whose text is empty, so an absent field never equals a
        // non-empty value.
        return node -> node.path(name).asText().equals(value);
    }

    private static Predicate<JsonNode> field(String name, String regex, String name2, String value2) {
        // The regex has to match the whole text (String.matches). For example "[0-9.]+ %" accepts
        // "42.5 %" but not "load 42.5 %".
        return node -> node.path(name).asText().matches(regex) && node.path(name2).asText().equals(value2);
    }

    @Test
    void monitorsFireOnThisMachinesMemoryProcessesAndPortsAndTheirEventsAreStoredAndSentToTheClient()
            throws Exception {
        // Kept as a string because check conditions carry string codes and the expected
        // descriptions embed the port.
        String port = String.valueOf(sdk.getAddress().getPort());
        // A threshold of 0.0 makes any memory load fire. The software list pairs java, which this
        // test JVM runs, with a program that does not exist. The port list pairs port 1 with the
        // loopback server's port, which is open. Only the missing program and the open port should
        // produce events.
        List<Map<String, Object>> monitors = List.of(
                monitor(71, "MEMORY_LOAD", "MEMORY_LOAD_HIGH", "W7 memory", "thresholdValue", 0.0),
                monitor(72, "SOFTWARE_RUN", "SOFTWARE_RUN", "W7 software", "checkCondition",
                        List.of(Map.of("code", "java"), Map.of("code", "w7-no-such-program"))),
                monitor(73, "RESTRICTED_PORTS", "RESTRICTED_PORTS_RUN", "W7 ports", "checkCondition",
                        List.of(Map.of("code", "1"), Map.of("code", port))));
        configure(monitors);
        try {
            awaitEvents(List.of(
                            field("outlierDesc", "[0-9.]+ %", "name", "W7 memory"),
                            field("outlierDesc", "软件 w7-no-such-program 运行：false"),
                            field("outlierDesc", "端口 " + port + " 开放：true")),
                    List.of(field("incidentId", "MEMORY_LOAD_HIGH"),
                            field("outlierDesc", "软件 w7-no-such-program 运行：false"),
                            field("outlierDesc", "端口 " + port + " 开放：true")));
            // the running program and the closed port were decided first in the same runs: no event
            assertThat(stored()).noneMatch(field("outlierDesc", "软件 java 运行：true"))
                    .noneMatch(field("outlierDesc", "端口 1 开放：false"));
        } finally {
            // Disabling in finally keeps these monitors from adding events that later tests would
            // see.
            disable(monitors);
        }
    }

    @Test
    void aClientRegisteredBeforeARestartGetsTheEventsAfterIt() throws Exception {
        // a new start: the push set is empty while the client's row stays, and the settings are loaded
        SystemApplicationContext.getLruCache().clear();
        // The client registered in setup is not registered again after the cache is cleared and
        // the settings reloaded. An SDK-side match below therefore shows that delivery reaches it
        // from its stored registration.
        appSystemSettingsTask.initSystemSettings();
        List<Map<String, Object>> monitors = List.of(
                monitor(76, "MEMORY_LOAD", "MEMORY_LOAD_HIGH", "W12 memory", "thresholdValue", 0.0));
        configure(monitors);
        try {
            awaitEvents(List.of(field("name", "W12 memory")), List.of(field("incidentId", "MEMORY_LOAD_HIGH")));
        } finally {
            disable(monitors);
        }
    }

    @Test
    void aNetworkChangeRaisesTheIncidentItsConfigNames() throws Exception {
        // The handler's own watcher is kept so finally can put it back.
        Object nmcli = ReflectionTestUtils.getField(netStatusMonitorHandler, "iDevChangeMonitor");
        // stand-in for `nmcli dev monitor`: reports one cable pulled as soon as it is started
        ReflectionTestUtils.setField(netStatusMonitorHandler, "iDevChangeMonitor", new IDevChangeMonitor() {
            @Override
            public void startMonitor(DevChangeEnum dev, java.util.function.Function<DevChange, Void> callback) {
                DevChange change = new DevChange();
                change.setChangeDev(dev);
                change.setIncidentId("P0601001");
                change.setChangeDevDesc("eth-w7, 已断开");
                callback.apply(change);
            }

            @Override
            public void stopMonitor(DevChangeEnum dev) {
            }
        });
        // Both configs watch NET_ETH, but only P0601001 is reported. The event must carry the name
        // of that config, and the P0601002 config must record nothing.
        List<Map<String, Object>> monitors = List.of(
                monitor(74, "NET_ETH", "P0601001", "W7 cable out"),
                monitor(75, "NET_ETH", "P0601002", "W7 cable in"));
        try {
            // Configuring inside the try ensures the original watcher is restored even if the post
            // fails.
            configure(monitors);
            awaitEvents(List.of(field("outlierDesc", "eth-w7, 已断开", "name", "W7 cable out")),
                    List.of(field("incidentId", "P0601001")));
            assertThat(stored()).noneMatch(field("name", "W7 cable in"));
        } finally {
            disable(monitors);
            ReflectionTestUtils.setField(netStatusMonitorHandler, "iDevChangeMonitor", nmcli);
        }
    }

    /**
     * stand-in for a device watcher: reports the given incidents, in turn, as soon as it is started,
     * and adds to {@code running} a report of them again while it runs
     */
    private static IDevChangeMonitor reporting(List<Runnable> running, String... incidentIds) {
        // Each start keeps its report in running, so the test can repeat it later with the same
        // callback after the configs change. The ids are reported in the given order, each with
        // the description "w22 " plus the id.
        return new IDevChangeMonitor() {
            @Override
            public void startMonitor(DevChangeEnum dev, Function<DevChange, Void> callback) {
                Runnable report = () -> {
                    for (String incidentId : incidentIds) {
                        DevChange change = new DevChange();
                        change.setChangeDev(dev);
                        change.setIncidentId(incidentId);
                        change.setChangeDevDesc("w22 " + incidentId);
                        callback.apply(change);
                    }
                };
                // The report is stored before it first runs, so it is kept even if the callback
                // throws.
                running.add(report);
                report.run();
            }

            @Override
            public void stopMonitor(DevChangeEnum dev) {
            }
        };
    }

    @Test
    void aDisabledDeviceConfigStaysSilentWhileAnEnabledOneKeepsItsMonitorRunning() throws Exception {
        // handlers and devices are matched by index: USB, HDMI and SATA, each with a first and a
        // second incident id.
        List<TriggerMonitorHandler> handlers = List.of(usbMonitorHandler, hdmiMonitorHandler, sataDiskMonitorHandler);
        String[][] devices = {{"USB_CHANGE", "P0701001", "P0701002"}, {"HDMI_CHANGE", "P0702001", "P0702002"},
                {"SATA_CHANGE", "P0703001", "P0703002"}};
        List<Object> watchers = new ArrayList<>();
        List<Map<String, Object>> monitors = new ArrayList<>();
        List<Map<String, Object>> swapped = new ArrayList<>();
        List<Predicate<JsonNode>> reported = new ArrayList<>();
        List<Predicate<JsonNode>> reportedAfterSwap = new ArrayList<>();
        // Copy-on-write, because starts may add reports while the test iterates the list.
        List<Runnable> running = new CopyOnWriteArrayList<>();
        for (int i = 0; i < devices.length; i++) {
            watchers.add(ReflectionTestUtils.getField(handlers.get(i), "iDevChangeMonitor"));
            // the first incident (its config off) is reported before the second (its config on)
            ReflectionTestUtils.setField(handlers.get(i), "iDevChangeMonitor",
                    reporting(running, devices[i][1], devices[i][2]));
            // Ids 77 + 2i and 78 + 2i give each device its own pair: 77/78, 79/80 and 81/82.
            // swapped reuses the same ids, so posting it changes these configs instead of adding
            // new ones.
            monitors.add(monitor(77 + 2 * i, devices[i][0], devices[i][1], "W22 first", "enabled", 0));
            monitors.add(monitor(78 + 2 * i, devices[i][0], devices[i][2], "W22 second"));
            swapped.add(monitor(77 + 2 * i, devices[i][0], devices[i][1], "W22 first"));
            swapped.add(monitor(78 + 2 * i, devices[i][0], devices[i][2], "W22 second", "enabled", 0));
            reported.add(field("outlierDesc", "w22 " + devices[i][2], "name", "W22 second"));
            reportedAfterSwap.add(field("outlierDesc", "w22 " + devices[i][1], "name", "W22 first"));
        }
        try {
            configure(monitors);
            // Only the DB is checked here; the SDK side is given an empty list.
            awaitEvents(reported, List.of());
            assertThat(stored()).noneMatch(field("name", "W22 first"));
            // the first config switched on and the second off while the monitors keep running
            configure(swapped);
            // Re-running the kept reports sends both incidents again through the callbacks of the
            // still-running monitors.
            running.forEach(Runnable::run);
            awaitEvents(reportedAfterSwap, List.of());
            // After the swap, the second incident is reported again while its config is off, so
            // "W22 second" must still occur exactly once per device, three rows in all.
            assertThat(stored()).filteredOn(field("name", "W22 second")).hasSize(devices.length);
        } finally {
            disable(monitors);
            // The original watchers are restored by index, in the same order they were saved.
            for (int i = 0; i < devices.length; i++) {
                ReflectionTestUtils.setField(handlers.get(i), "iDevChangeMonitor", watchers.get(i));
            }
        }
    }

    /** libudev stand-in that logs its calls; a receive waits until {@code receiving} opens */
    private static UdevListener.LibUdev udev(List<String> calls, boolean monitorFails, CountDownLatch receiving) {
        // A dynamic proxy over LibUdev that records each called method name. It hands out distinct
        // non-null pointers for the context and the monitor; the monitor is null instead when
        // monitorFails is set. Receive blocks on the latch for up to 20 s and then returns null.
        // Every other method returns 0 when it returns int, and null otherwise.
        return (UdevListener.LibUdev) Proxy.newProxyInstance(UdevListener.class.getClassLoader(),
                new Class<?>[] {UdevListener.LibUdev.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "udev_new":
                            return new Pointer(1);
                        case "udev_monitor_new_from_netlink":
                            return monitorFails ? null : new Pointer(2);
                        case "udev_monitor_receive_device":
                            receiving.await(20, TimeUnit.SECONDS);
                            return null;
                        default:
                            return method.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 s, then asserts, so a condition that never holds fails
        // the test instead of passing silently.
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @ParameterizedTest
    @EnumSource(value = DevChangeEnum.class, names = {"USB", "DISPLAY"})
    void aStopDuringAReceiveLeavesTheUdevHandlesToTheLoopWhichFreesThemOnce(DevChangeEnum dev) throws Exception {
        IDevChangeMonitor watcher = dev == DevChangeEnum.USB ? new USBChangeImpl() : new DisplayChangeImpl();
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch receiving = new CountDownLatch(1);
        ReflectionTestUtils.setField(watcher, "udev", udev(calls, false, receiving));
        // startMonitor blocks in its receive loop, so it runs on its own thread.
        Thread loop = new Thread(() -> watcher.startMonitor(dev, change -> null));
        loop.start();
        // Stopping only once receive has been entered makes the stop land while the loop holds the
        // handles.
        await(() -> calls.contains("udev_monitor_receive_device"));
        watcher.stopMonitor(dev);
        // A stop during a blocked receive must not free either handle yet.
        assertThat(calls).doesNotContain("udev_monitor_unref", "udev_unref");
        // Opening the latch makes receive return null, which lets the loop end.
        receiving.countDown();
        await(() -> !loop.isAlive());
        // the program's shutdown stops it once more
        watcher.stopMonitor(dev);
        // The loop exit and the second stop together must free each handle exactly once.
        assertThat(calls).containsOnlyOnce("udev_monitor_unref", "udev_unref");
    }

    @Test
    void aUsbMonitorThatCannotBeMadeFreesItsUdevContextOnceAndMakesNoMonitorOnIt() {
        USBChangeImpl usb = new USBChangeImpl();
        List<String> calls = new CopyOnWriteArrayList<>();
        ReflectionTestUtils.setField(usb, "udev", udev(calls, true, new CountDownLatch(0)));
        // With monitor creation failing, startMonitor returns instead of blocking, so stop can
        // follow on the same thread.
        usb.startMonitor(DevChangeEnum.USB, change -> null);
        usb.stopMonitor(DevChangeEnum.USB);
        // Exactly these three calls: the context is made, the monitor attempt fails, the context
        // is freed once, and no monitor function is called.
        assertThat(calls).containsExactly("udev_new", "udev_monitor_new_from_netlink", "udev_unref");
    }

    /** USB drives repeat their alert every 200 ms, mouse and keyboard alert once; both only record */
    private void configureHardware(boolean on) {
        // The USB-drive alert repeats on a 200 ms interval; the mouse/keyboard alert reports once,
        // as a trigger.
        Map<String, Object> usbEvery200ms = Map.of("reportIncidentName", "W21 usb", "reportIncidentLevel", "HIGH",
                "reportWay", "Interval", "reportInterval", "200", "timeUnit", "MILLISECONDS");
        Map<String, Object> keysOnce = Map.of("reportIncidentName", "W21 keys", "reportIncidentLevel", "HIGH",
                "reportWay", "trigger");
        // Passing false keeps the same report settings but posts an empty condition list.
        List<Map<String, Object>> condition = !on ? List.of() : List.of(
                Map.of("key", "USB_DRIVE", "doType", 2, "limitType", 0, "value", 0),
                Map.of("key", "MOUSE_KEYBOARD", "doType", 2, "limitType", 0, "value", 0));
        JsonNode answer = rest.postForObject("/ipcButlerConfig/configLocal", Map.of("hardwareConfig", Map.of(
                "condition", condition, "action", 1, "reportIncident",
                Map.of("USB_DRIVE", usbEvery200ms, "MOUSE_KEYBOARD", keysOnce))), JsonNode.class);
        assertThat(answer.get("code").asInt()).isEqualTo(200);
    }

    /** waits (bounded) until the client got two repeated USB alerts more (one may have been under way) */
    private void awaitUsbRepeats() throws Exception {
        Predicate<JsonNode> repeat = field("outlierDesc", "接口管控", "reportIncidentName", "W21 usb");
        // Two more are required, not one: an event already in flight when the baseline was counted
        // could supply the first. A second one shows that the schedule is still repeating.
        long before = sdkEvents.stream().filter(repeat).count();
        long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        // Polls every 50 ms for at most 5 s.
        while (sdkEvents.stream().filter(repeat).count() < before + 2 && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        assertThat(sdkEvents.stream().filter(repeat).count()).isGreaterThanOrEqualTo(before + 2);
    }

    @Test
    void aRepeatedHardwareAlertGoesOnAfterAnotherHardwaresCheckAndResumesWithItsConfig() throws Exception {
        // The current hardware config is saved so finally can post it back unchanged.
        JsonNode stored = rest.getForObject("/ipcButlerConfig/getLocalConfig", JsonNode.class).get("data").get("hardwareConfig");
        try {
            configureHardware(true);
            apqControlJob.controlProgramTask("U盘");
            awaitUsbRepeats();
            // Checking the other hardware kind must not end the USB repeats, which the next wait
            // confirms.
            apqControlJob.controlProgramTask("鼠标键盘");
            awaitUsbRepeats();
            // Turning the conditions off and checking again stops the repeats. Turning them back
            // on and checking must start them again.
            configureHardware(false);
            apqControlJob.controlProgramTask("U盘");
            configureHardware(true);
            apqControlJob.controlProgramTask("U盘");
            awaitUsbRepeats();
        } finally {
            // Conditions off plus a check stop the repeating alert before the saved config is
            // restored.
            configureHardware(false);
            apqControlJob.controlProgramTask("U盘");
            rest.postForObject("/ipcButlerConfig/configLocal", Map.of("hardwareConfig", stored), JsonNode.class);
        }
    }
}
