package com.dortavel.ipcbutlerframe;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.springframework.context.ApplicationContext;

import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlercommon.pahomqtt.PahoMqttClient;
import com.dortavel.ipcbutlerframe.api.mapper.FacilityRegisterInfoMapper;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.context.PahoMqttServiceContext;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

/**
 * A device registration written behind the licence check (as a try without a licence file does),
 * and, after {@link #connect()}, the device's link to the test broker with a platform stand-in on
 * the other side: it sends RPCs on the device's service-down topic and keeps what the device
 * publishes on its service-up topic. {@link #close()} removes the row and the link again.
 */
public final class RegisteredDevice implements AutoCloseable {

    private static final long TENANT = 81L;

    private static final long PRODUCT = 82L;

    private final ApplicationContext spring;

    private final FacilityRegisterInfo row = new FacilityRegisterInfo();

    private final List<JSONObject> serviceUp = new CopyOnWriteArrayList<>();

    private MqttClient platform;

    /**
     * @param gatewayPort the platform's HTTP gateway port, or 0 for none
     * @param withBroker  whether the row names the test broker (the device then links to it)
     */
    public RegisteredDevice(ApplicationContext spring, String facilityCode, int gatewayPort, boolean withBroker) {
        this.spring = spring;
        row.setTenantId(TENANT);
        row.setProductId(PRODUCT);
        row.setFacilityCode(facilityCode);
        row.setSecretKey("secret-" + facilityCode);
        if (withBroker) {
            row.setMqttAddrHost("127.0.0.1");
            row.setMqttAddrPort(String.valueOf(AppTestBase.MQTT_PORT));
        }
        if (gatewayPort > 0) {
            row.setGatewayHost("127.0.0.1");
            row.setGatewayPort(String.valueOf(gatewayPort));
        }
        spring.getBean(FacilityRegisterInfoMapper.class).addFacilityRegisterInfo(row);
        // an update of the row drops the program's cached registration
        spring.getBean(IFacilityRegisterInfoService.class).updateFacilityRegisterTokenInfo(row);
    }

    /** Links the device to the test broker now (instead of at its next retry). */
    public RegisteredDevice connect() throws Exception {
        platform = new MqttClient("tcp://127.0.0.1:" + AppTestBase.MQTT_PORT, "platform-" + row.getFacilityCode(), new MemoryPersistence());
        platform.connect();
        IMqttMessageListener keep = (topic, message) ->
                serviceUp.add(JSONUtil.parseObj(new String(message.getPayload(), StandardCharsets.UTF_8)));
        platform.subscribe(new MqttSubscription[] {new MqttSubscription(topic("up"), 1)}, new IMqttMessageListener[] {keep});
        PahoMqttServiceContext context = spring.getBean(PahoMqttServiceContext.class);
        context.reInitMqttClient();
        if (context.getMqttClient() == null || !context.getMqttClient().isConnected()) {
            throw new IllegalStateException("the device did not link to the test broker");
        }
        return this;
    }

    /** What the platform sends: {"method", "params", "requestId"} on the device's service-down topic. */
    public void rpc(String method, Object params, String requestId) throws Exception {
        JSONObject rpc = new JSONObject().set("method", method).set("params", params).set("requestId", requestId);
        platform.publish(topic("down"), rpc.toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Waits for a service-up message whose data matches. */
    public JSONObject awaitServiceUp(Predicate<JSONObject> data, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            Optional<JSONObject> found = serviceUp.stream().filter(m -> data.test(m.getJSONObject("data"))).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no service-up message as expected within " + timeout + "; got " + serviceUp);
    }

    /** The response of the message (its data.response text) as JSON. */
    public static JSONObject response(JSONObject message) {
        return JSONUtil.parseObj(message.getJSONObject("data").getStr("response"));
    }

    private String topic(String direction) {
        return String.format("apq_ipc_plus/service/%s/%d/default/%s/%d/default", direction, TENANT, row.getFacilityCode(), PRODUCT);
    }

    @Override
    public void close() throws Exception {
        spring.getBean(FacilityRegisterInfoMapper.class).deleteFacilityRegisterInfoById(row.getId());
        IFacilityRegisterInfoService service = spring.getBean(IFacilityRegisterInfoService.class);
        if (service.getFacilityRegisterInfoList().isEmpty()) {
            service.deleteFacilityRegisterInfo();
        }
        if (platform != null) {
            PahoMqttServiceContext context = spring.getBean(PahoMqttServiceContext.class);
            PahoMqttClient device = context.getMqttClient();
            context.setMqttClient(null);
            if (device != null) {
                device.disconnect();
                device.close();
            }
            platform.disconnect();
            platform.close();
        }
    }
}
