/*
 * Drives the program's platform link end to end against the test broker, with a Paho client
 * playing the platform. That client is subscribed to the tenant's up topics and to devices/#, and
 * it records every message it receives. The tests publish platform replies on the device's down
 * topics and poll that record until a matching message arrives. Setup writes a registration row
 * with a random tenant and facility code and makes the sender connect. The ordered tests build on
 * each other's state: tok-1 from the first test is what the second expects in the heartbeat.
 * Teardown resets the registration, drops both links and deletes the strategies and template the
 * RPCs left.
 */
package com.dortavel.ipcbutlerframe.common;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareTemplate;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.common.utils.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.AppTestBase;
import com.dortavel.ipcbutlerframe.IpcButlerClosedListener;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.api.service.ISoftwareTemplateService;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.mqttservice.context.MqttServiceContext;
import com.dortavel.ipcbutlerframe.common.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.context.PahoMqttServiceContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.worker.PahoMqttServiceLauncher;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;
import com.dortavel.ipcbutlerframe.system.AppHeartbeatTask;

/**
 * The link to the platform, run by the program's own beans against the test broker; the test plays
 * the platform with a Paho client. Behind the licence check, it writes the registration row itself,
 * under a facility code and tenant of its own; at the end it takes the row and both links away again,
 * so the program is back as it started for the other test classes.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlatformLinkJobsTest extends AppTestBase {

    /** the senders poll their queues every 10 s */
    private static final long WAIT_MS = 30_000L;

    /**
     * Expiration time in epoch milliseconds sent in the register reply; the heartbeat test sends
     * EXPIRY + 1000 so the stored value is seen to change.
     */
    private static final long EXPIRY = 1861920000000L;

    /**
     * Params for the BlackList RPC of the routing test; its requestId there is the facility code,
     * under which that test and the teardown look up the software template the RPC leaves behind.
     */
    private static final String BLACK_LIST_PARAMS = "{\"action\":\"0\",\"name\":\"t5\",\"description\":\"t5\","
            + "\"condition\":{\"programs\":[{\"name\":\"no-such-program-t5\"}]},\"reportIncident\":{\"reportWay\":\"Once\"}}";

    /**
     * Drawn once for the class, since the PER_CLASS lifecycle makes one instance for all tests, so
     * every topic built with it stays the same across the ordered tests.
     */
    private final long tenant = RandomUtil.randomLong(100_000L, 900_000L);

    /**
     * Eight hex characters of a dashless UUID; the code is the device id, the client id of the
     * device's Paho link (the takeover test connects under it) and the suffix of each strategy
     * method the RPCs persist.
     */
    private final String code = "T5-" + IdUtil.fastSimpleUUID().substring(0, 8);

    /**
     * Stored in the row and used as the signing secret by sign(); the device link test expects it
     * as that link's MQTT username.
     */
    private final String secret = "secret-" + code;

    /**
     * Each entry is topic and UTF-8 payload; copy-on-write because Paho's callback thread appends
     * while awaitMessage iterates. Nothing removes entries, so later waits must filter on
     * createTime, token or requestId to avoid matching messages of earlier tests.
     */
    private final List<String[]> received = new CopyOnWriteArrayList<>();

    private MqttClient platform;

    /**
     * Set before any RPC can create an attrMonitor strategy, so teardown deletes the plain
     * attrMonitor entry only when this class added it.
     */
    private boolean attrMonitorExisted;

    @Autowired
    private IFacilityRegisterInfoService facilityRegisterInfoService;
    @Autowired
    private IStrategyService strategyService;
    @Autowired
    private ISoftwareTemplateService softwareTemplateService;
    @Autowired
    private PahoMqttServiceContext pahoMqttServiceContext;
    @Autowired
    private PahoMqttServiceLauncher pahoMqttServiceLauncher;
    @Autowired
    private IPahoMqttService pahoMqttService;
    @Autowired
    private MqttServiceContext mqttServiceContext;
    @Autowired
    private MqttServiceLauncher mqttServiceLauncher;
    @Autowired
    private AppHeartbeatTask appHeartbeatTask;
    @Autowired
    private IpcButlerClosedListener closedListener;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private EventProcessor eventProcessor;

    @BeforeAll
    void writeTheRegistrationAndConnect() throws Exception {
        // In-memory persistence keeps the platform client's session state off the disk.
        platform = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, "platform-" + code, new MemoryPersistence());
        platform.connect();
        IMqttMessageListener listener = (topic, message) ->
                received.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
        // The + matches the kind segment (system, service, incident) and # everything after the
        // tenant; devices/# covers the device link of the last test. Subscribing before the
        // registration is written means the first alive message cannot be missed.
        platform.subscribe(new MqttSubscription[]{new MqttSubscription("apq_ipc_plus/+/up/" + tenant + "/#", 1),
                new MqttSubscription("devices/#", 1)}, new IMqttMessageListener[]{listener, listener});
        attrMonitorExisted = strategyService.getStrategyByMethod("attrMonitor") != null;

        FacilityRegisterInfo row = new FacilityRegisterInfo();
        row.setTenantId(tenant);
        row.setCustomerId(0L);
        row.setProductId(42L);
        row.setFacilityCode(code);
        row.setSecretKey(secret);
        row.setMqttAddrHost("127.0.0.1");
        row.setMqttAddrPort(String.valueOf(MQTT_PORT));
        // Starts at 201; the register test expects 200 once the signed reply is accepted.
        row.setRegisterCode(201);
        // Any earlier row is deleted before the add, so the registration read back over REST later
        // is this one.
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        facilityRegisterInfoService.addFacilityRegisterInfo(row);
        // what the Paho sender does every 30 s while it has no client
        pahoMqttServiceContext.reInitMqttClient();
        // Setup blocks until alive arrives on system/up, so every test starts with the Paho link
        // connected.
        awaitUp("system", m -> "alive".equals(m.getStr("functionItem")));
    }

    @AfterAll
    void takeTheRegistrationAndLinksAway() throws Exception {
        FacilityRegisterInfo info = facilityRegisterInfoService.getFacilityRegisterInfo();
        // Code 201 is pushed through the status update before the row is deleted, so the status
        // change runs as well as the removal.
        info.setRegisterCode(201);
        // remote config off again, as before the registration
        facilityRegisterInfoService.updateFacilityRegisterStatusInfo(info);
        facilityRegisterInfoService.deleteFacilityRegisterInfo();
        // Both links, the Paho one and the device link opened by the last test, are cleaned and
        // their context clients nulled, so later classes start without a connection.
        pahoMqttServiceLauncher.cleanTbClient();
        pahoMqttServiceContext.setMqttClient(null);
        mqttServiceLauncher.cleanTbClient();
        mqttServiceContext.setMqttClient(null);
        // Strategies persisted by RPCs are named method_code; the plain attrMonitor entry is
        // skipped when it existed before setup.
        for (String method : List.of("t5task_" + code, "BlackList_" + code, "attrMonitor_" + code, "t5netty_" + code, "attrMonitor")) {
            Strategy strategy = strategyService.getStrategyByMethod(method);
            if (strategy != null && !(attrMonitorExisted && method.equals("attrMonitor"))) {
                strategyService.deleteStrategyById(strategy.getId());
            }
        }
        // The BlackList RPC leaves a software template keyed by its requestId, the facility code.
        SoftwareTemplate template = softwareTemplateService.getSoftwareTemplateByRequestId(code);
        if (template != null) {
            softwareTemplateService.deleteSoftwareTemplateById(template.getId());
        }
        platform.disconnect();
        platform.close();
    }

    @Test
    @Order(1)
    void theRegisterReplyIsCheckedAndStored() throws Exception {
        // the platform does not know the device's token yet: INVALID_TOKEN makes the device register
        appHeartbeatTask.sendHeartbeat();
        // The heartbeat is awaited first so the 403 answer follows a real request; the reply
        // carries an empty sign.
        awaitUp("system", m -> "heartbeat".equals(m.getStr("functionItem")));
        down("system", standard("heartbeat", "", Map.of("code", 403)));

        JSONObject register = awaitUp("system", m -> "register".equals(m.getStr("functionItem")));
        JSONObject data = register.getJSONObject("data");
        assertThat(data.getStr("deviceId")).isEqualTo(code);
        // The register request is signed over its deviceIdentifier in the token slot of sign(),
        // with the message's own createTime.
        assertThat(register.getStr("sign")).isEqualTo(sign(data.getStr("deviceIdentifier"), register.getLong("createTime")));

        // The reply's sign and its createTime share the same now, so the device can recompute the
        // sign from the message alone.
        long now = System.currentTimeMillis();
        down("system", standard("register", sign("tok-1", now), Map.of("code", 200, "msg", "ok", "token", "tok-1",
                "expirationTime", EXPIRY, "productId", "42", "deviceId", code, "secret", secret), now));
        // Storage happens on the device's receive path, so the REST view is polled until the new
        // token shows.
        JSONObject stored = awaitRegistration(d -> "tok-1".equals(d.getStr("token")));
        assertThat(stored.getInt("registerCode")).isEqualTo(200);
        // The expiry comes back as an ISO offset date string and is turned into epoch millis for
        // the comparison.
        assertThat(epochMillis(stored.getStr("registerExpirationTime"))).isEqualTo(EXPIRY);
    }

    @Test
    @Order(2)
    void theHeartbeatIsSignedWithTheTokenAndItsReplyStoresTokenAndExpiry() throws Exception {
        appHeartbeatTask.sendHeartbeat();
        // Requiring tok-1 in the data skips the heartbeat of the register test, which is still in
        // received.
        JSONObject heartbeat = awaitUp("system", m -> "heartbeat".equals(m.getStr("functionItem"))
                && "tok-1".equals(m.getJSONObject("data").getStr("token")));
        assertThat(heartbeat.getStr("sign")).isEqualTo(sign("tok-1", heartbeat.getLong("createTime")));

        // A code 200 reply with a new token and an expiry one second later; both must be stored.
        down("system", standard("heartbeat", "", Map.of("code", 200, "token", "tok-2", "expirationTime", EXPIRY + 1000)));
        JSONObject stored = awaitRegistration(d -> "tok-2".equals(d.getStr("token")));
        assertThat(epochMillis(stored.getStr("registerExpirationTime"))).isEqualTo(EXPIRY + 1000);
    }

    @Test
    @Order(3)
    void anAbruptLossLeavesTheWillAndTheLinkReturnsWithAliveHeartbeatAndTheBufferedMessages() throws Exception {
        // Taken before the takeover so the alive and heartbeat matches below accept only messages
        // sent after the drop, not those of setup or the first two tests.
        long lost = System.currentTimeMillis();
        // a connection under the device's client id takes its session over: the device's link drops
        // without DISCONNECT, as when the program is killed
        MqttClient takeover = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, code, new MemoryPersistence());
        takeover.connect();
        // The broker publishes the will for the device because its session ended without
        // DISCONNECT.
        JSONObject will = awaitUp("system", m -> "will".equals(m.getStr("functionItem")));
        assertThat(will.getJSONObject("data").getStr("facilityCode")).isEqualTo(code);
        // Releasing the client id lets the device's link connect again.
        takeover.disconnect();
        takeover.close();

        // Queued while the link is down or coming back; it must still reach incident/up after the
        // reconnect.
        pahoMqttService.upEventMsg(MqttStandardMessage.builder().functionItem("buffered-" + code).subFunctionItem("")
                .createTime(System.currentTimeMillis()).sign("").ID(IdUtil.fastUUID()).data(Map.of()).build());
        // Alive and heartbeat are both required after the reconnect; awaitUp does not check their
        // order.
        awaitUp("system", m -> "alive".equals(m.getStr("functionItem")) && m.getLong("createTime") >= lost);
        awaitUp("system", m -> "heartbeat".equals(m.getStr("functionItem")) && m.getLong("createTime") >= lost);
        awaitUp("incident", m -> ("buffered-" + code).equals(m.getStr("functionItem")));
    }

    @Test
    @Order(4)
    void rpcsAreRoutedPersistedAndAnswered() throws Exception {
        // Each RPC carries the code as requestId, so its answer and its persisted strategy
        // method_code belong to this run only.
        rpc("t5task", "{\"a\":1}", code);
        rpc("BlackList", BLACK_LIST_PARAMS, code);
        // a task without a handler of its own goes to the default handler
        rpc("attrMonitor", "[]", code);
        // Each method must answer code 1 and keep its params in the stored RPC message.
        for (String method : List.of("t5task", "BlackList", "attrMonitor")) {
            assertThat(awaitRpcAnswer(method, code)).isEqualTo("1");
            assertThat(strategyService.getStrategyByMethod(method + "_" + code).getMqttRpcDataMessage()).contains("\"params\"");
        }
        assertThat(softwareTemplateService.getSoftwareTemplateByRequestId(code).getStatus()).isEqualTo(1);

        // The allow request goes under requestId code_ALLOW; afterwards the stored BlackList
        // message has no params and the template status drops from 1 to 0.
        rpc("BlackList_allow", "{}", code + "_ALLOW");
        assertThat(awaitRpcAnswer("BlackList_allow", code + "_ALLOW")).isEqualTo("1");
        assertThat(strategyService.getStrategyByMethod("BlackList_" + code).getMqttRpcDataMessage()).doesNotContain("\"params\"");
        assertThat(softwareTemplateService.getSoftwareTemplateByRequestId(code).getStatus()).isZero();
    }

    @Test
    @Order(5)
    void aTenantBroadcastAttrMonitorReachesTheEndpointMonitorHandler() throws Exception {
        // Published on the tenant-wide service/down topic, without the device path of downTopic;
        // the message has no requestId, so the answer is matched with an empty one.
        platform.publish("apq_ipc_plus/service/down/" + tenant,
                JSONUtil.toJsonStr(standard("attrMonitor", "", Map.of("configs", List.of()))).getBytes(StandardCharsets.UTF_8), 1, false);
        assertThat(awaitRpcAnswer("attrMonitor", "")).isEqualTo("1");
    }

    @Test
    @Order(6)
    void anEventOfTheRegisteredDeviceIsStoredAndPublishedOnTheIncidentTopic() throws Exception {
        EndpointMonitorConfig config = new EndpointMonitorConfig();
        config.setIncidentId("MEMORY_LOAD_HIGH");
        config.setReportIncidentIdentifier("t5event_" + code);
        config.setReportIncidentName("t5event");
        config.setReportIncidentLevel(IncidentLevelEnum.LOW);
        // The event enters through the processor directly, not over MQTT.
        eventProcessor.sendEventMessage(config, "t5 outlier " + code);

        // Matched on methodName equal to the report identifier, which also shows the identifier is
        // passed through.
        JSONObject incident = awaitUp("incident", m -> "incident".equals(m.getStr("functionItem"))
                && ("t5event_" + code).equals(m.getJSONObject("data").getStr("methodName")));
        assertThat(incident.getJSONObject("data").getJSONObject("params").getStr("incidentId")).isEqualTo("MEMORY_LOAD_HIGH");
        // The description must also appear in the first 50 entries of the stored incident list
        // read over REST.
        assertThat(rest.getForObject("/incidentRecall/getIncidentRecallList?pageNum=1&pageSize=50", String.class))
                .contains("t5 outlier " + code);
    }

    @Test
    @Order(7)
    void stoppingTheProgramSendsTheSignedOfflineMessage() throws Exception {
        // The close event is fired by hand at the listener, so the Spring context keeps running
        // for the last test.
        closedListener.onApplicationEvent(new ContextClosedEvent(applicationContext));
        JSONObject offline = awaitUp("system", m -> "offline".equals(m.getStr("functionItem")));
        JSONObject data = offline.getJSONObject("data");
        assertThat(data.getStr("reason")).isEqualTo("programExits");
        // The offline message is signed over the token it carries in its data, with its own
        // createTime.
        assertThat(offline.getStr("sign")).isEqualTo(sign(data.getStr("token"), offline.getLong("createTime")));
    }

    @Test
    @Order(8)
    void theNettyDeviceLinkLogsInWithTheSecretAsksForSharedAttributesAndRoutesRpcs() throws Exception {
        // what the serve launcher's init() does at start when a registration exists
        mqttServiceLauncher.reInitMqttClient();
        // Checked as soon as reInitMqttClient returns, so the connect has to be done by then.
        assertThat(mqttServiceContext.getMqttClient().isConnected()).isTrue();
        assertThat(mqttServiceContext.getMqttClient().getClientConfig().getUsername()).isEqualTo(secret);
        // After connecting, the device asks for the shared key configuration on
        // devices/attrs/req/1.
        awaitMessage(t -> t.equals("devices/attrs/req/1"), m -> "configuration".equals(m.getStr("sharedKeys")));

        // The topic ends in request id 7, while the payload's requestId field carries the code,
        // which the answer on service/up echoes.
        platform.publish("devices/rpc/req/7", ("{\"method\":\"t5netty\",\"params\":{\"n\":1},\"requestId\":\"" + code + "\"}")
                .getBytes(StandardCharsets.UTF_8), 1, false);
        assertThat(awaitRpcAnswer("t5netty", code)).isEqualTo("1");
        // The persisted message holds 7 as requestId, the number from the topic, not the code from
        // the payload.
        assertThat(JSONUtil.parseObj(strategyService.getStrategyByMethod("t5netty_" + code).getMqttRpcDataMessage())
                .getInt("requestId")).isEqualTo(7);
    }

    private String sign(String token, long timestamp) throws Exception {
        // Same inputs as the device uses: product id 42, facility code, secret, the literal
        // "salt", a token and the message createTime; register requests pass deviceIdentifier as
        // the token.
        return SaltedSHA256Util.generateSign("42", code, secret, "salt", token, timestamp);
    }

    /**
     * Stamps createTime with now; replies whose sign depends on createTime use the four-argument
     * form to share one timestamp.
     */
    private static MqttStandardMessage standard(String functionItem, String sign, Map<String, Object> data) {
        return standard(functionItem, sign, data, System.currentTimeMillis());
    }

    private static MqttStandardMessage standard(String functionItem, String sign, Map<String, Object> data, long createTime) {
        return MqttStandardMessage.builder().functionItem(functionItem).subFunctionItem("").createTime(createTime)
                .sign(sign).ID(IdUtil.fastUUID()).data(data).build();
    }

    /** publishes on the device's system/down or service/down topic */
    private void down(String kind, MqttStandardMessage message) throws Exception {
        // QoS 1, not retained, so the reply does not linger on the topic for later tests.
        platform.publish(downTopic(kind), JSONUtil.toJsonStr(message).getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private void rpc(String method, String params, String requestId) throws Exception {
        // params is spliced in raw, so callers must pass JSON text such as an object or an array.
        String payload = "{\"method\":\"" + method + "\",\"params\":" + params + ",\"requestId\":\"" + requestId + "\"}";
        platform.publish(downTopic("service"), payload.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private String downTopic(String kind) {
        // The device path under the tenant: fixed default segments around the facility code and
        // product id 42.
        return "apq_ipc_plus/" + kind + "/down/" + tenant + "/default/" + code + "/42/default";
    }

    /** @return the code of the device's answer on service/up */
    private String awaitRpcAnswer(String method, String requestId) throws Exception {
        JSONObject answer = awaitUp("service", m -> method.equals(m.getStr("functionItem"))
                && requestId.equals(m.getJSONObject("data").getStr("requestId")));
        // The response field holds JSON as a string, so it is parsed a second time to read code.
        return JSONUtil.parseObj(answer.getJSONObject("data").getStr("response")).getStr("code");
    }

    private JSONObject awaitUp(String kind, Predicate<JSONObject> match) throws Exception {
        // Matches any topic of the given kind whose up segment comes right after the prefix,
        // whatever the tenant and device path.
        return awaitMessage(t -> t.startsWith("apq_ipc_plus/" + kind + "/up/"), match);
    }

    private JSONObject awaitMessage(Predicate<String> topic, Predicate<JSONObject> match) throws Exception {
        // Polls every 100 ms for up to 30 s; each pass scans received from the oldest entry, so
        // the first match wins.
        long deadline = System.currentTimeMillis() + WAIT_MS;
        do {
            for (String[] message : received) {
                // Payloads that are not JSON objects are skipped before parsing.
                if (topic.test(message[0]) && JSONUtil.isTypeJSONObject(message[1]) && match.test(JSONUtil.parseObj(message[1]))) {
                    return JSONUtil.parseObj(message[1]);
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < deadline);
        // The failure lists everything received, to show what did arrive instead.
        throw new AssertionError("no such message within " + WAIT_MS + " ms; received: "
                + received.stream().map(m -> m[0] + " " + m[1]).toList());
    }

    /** @return the registration as GET /facilityRegisterInfo/getFacilityRegisterInfo shows it, once it matches */
    private JSONObject awaitRegistration(Predicate<JSONObject> match) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        JSONObject data;
        do {
            // Reads the registration through the REST endpoint; a missing data object counts as no
            // match and the loop keeps polling.
            data = JSONUtil.parseObj(rest.getForObject("/facilityRegisterInfo/getFacilityRegisterInfo", String.class))
                    .getJSONObject("data");
            if (data != null && match.test(data)) {
                return data;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("the registration did not match within " + WAIT_MS + " ms: " + data);
    }

    private static long epochMillis(String date) {
        // A missing date fails here with NullPointerException rather than a parse error.
        return OffsetDateTime.parse(Objects.requireNonNull(date)).toInstant().toEpochMilli();
    }
}
