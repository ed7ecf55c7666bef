/*
 * Connects the device client to an MQTT broker in both directions. Outgoing attribute, event,
 * registration, remote-status and RPC-response messages go through persistMessage into
 * MqttServiceContext. Incoming messages are routed by topic onto a cached thread pool. An RPC
 * command first has its software-list, hardware or port strategy recorded through the strategy
 * services, and is then passed to an RpcCommandHandler picked from a map that init fills once.
 * System-down messages carry registration, deregistration and heartbeat results, which update the
 * stored registration info. Service-down messages start or stop an frpc or ssh remote tunnel and
 * report the outcome upstream.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.NetPortControllerDto;
import com.dortavel.ipcbutlercommon.common.entity.FacilityRemoteParams;
import com.dortavel.ipcbutlercommon.common.entity.HardwareStrategy;
import com.dortavel.ipcbutlercommon.common.entity.PortControl;
import com.dortavel.ipcbutlercommon.common.entity.SoftwareTemplate;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttDeliveryFuture;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttTransportParams;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.RpcCommandResponse;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.AttributesUpdateListener;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.AttributesUpdateSubscription;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.KvEntry;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.heartbeat.FacilityHeartbeatStatus;
import com.dortavel.ipcbutlercommon.common.enums.FacilityRegisterStatus;
import com.dortavel.ipcbutlercommon.common.enums.FacilityRemoteStatus;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlercommon.common.result.MqttTransportVerifyResult;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.utils.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.api.service.IHardwareStrategyService;
import com.dortavel.ipcbutlerframe.api.service.IImportService;
import com.dortavel.ipcbutlerframe.api.service.IPortControlService;
import com.dortavel.ipcbutlerframe.api.service.ISoftwareTemplateService;
import com.dortavel.ipcbutlerframe.common.context.ServeApplicationContext;
import com.dortavel.ipcbutlerframe.common.mqttservice.MqttService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.mqttservice.context.MqttServiceContext;
import com.dortavel.ipcbutlerframe.common.mqttservice.utils.JsonTools;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.worker.PahoMqttServiceLauncher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.moandjiezana.toml.TomlWriter;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MqttServiceImpl implements MqttService {

    private static final Logger log = LoggerFactory.getLogger(MqttServiceImpl.class);

    /**
     * Fixed topics without a device prefix: outgoing attribute, event and RPC response messages
     * use them as they are, and onDefaultMessage compares incoming topics against them.
     */
    private static final String DEVICE_TELEMETRY_TOPIC = "devices/telemetry";
    private static final String DEVICE_ATTRIBUTES_TOPIC = "devices/attrs";
    private static final String DEVICE_RPC_REQ_TOPIC = "devices/rpc/req";
    private static final String DEVICE_RPC_RES_TOPIC = "devices/rpc/res";

    private static final String DEVICE_RPC_TOPIC = "devices/rpc/req/+";
    private static final String DEVICE_EVENT_TOPIC = "devices/event";
    //devices/attrs/req/1，向服务端请求属性，1为请求id
    private static final String DEVICE_GET_ATTRIBUTES_REQUEST_TOPIC = "devices/attrs/req/1";
    //devices/attrs/res/1,服务端下发属性的响应，1为请求id
    private static final String DEVICE_GET_ATTRIBUTES_RESPONSE_PLUS_TOPIC = "devices/attrs/res/+";
    private static final String DEVICE_GET_ATTRIBUTES_RESPONSE_TOPIC = "devices/attrs/res/1";

    /**
     * These suffixes keep a leading slash and are matched with endsWith, so any device-prefixed
     * topic such as /7/default/3/ABC/system/down reaches the matching handler.
     */
    public static final String DEVICE_SYSTEM_DOWN_TOPIC = "/system/down";
    public static final String DEVICE_SERVICE_DOWN_TOPIC = "/service/down";

    /**
     * Running total of KvEntry items whose messages were delivered. The success callback of each
     * entry-based publish method adds that message's entry count.
     */
    private final AtomicLong attributesCount = new AtomicLong();
    /**
     * Concurrent set because onAttributesUpdate reads it from executor threads; each subscription
     * decides from the device name whether it applies.
     */
    private final Set<AttributesUpdateSubscription> attributeUpdateSubs = ConcurrentHashMap.newKeySet();

    private final String REQUEST_ID_PATTERN = "(?<requestId>\\d+)";
    /**
     * The combined pattern is devices/rpc/req/(?<requestId>\d+) and is used with find(), so the
     * topic devices/rpc/req/42 yields 42 in the named group.
     */
    private final String DEVICE_RPC_REQUEST_TOPIC_PATTERN = DEVICE_RPC_REQ_TOPIC + "/" + REQUEST_ID_PATTERN;
    private final Pattern DEVICE_RPC_REQUEST_PATTERN = Pattern.compile(DEVICE_RPC_REQUEST_TOPIC_PATTERN);
    /**
     * Suffixes appended after the /tenant/customer/product/facility prefix built by the publish
     * methods; they need no leading slash because the prefix ends with COMMON_SEPARATOR.
     */
    private static final String DEVICE_REGISTER_TOPIC = "system/up";

    public static final String DEVICE_SERVICE_UP_TOPIC = "service/up";
    private static final String DEVICE_ATTRIBUTES_UPLOAD_TOPIC = "attributes/up";
    private static final String COMMON_SEPARATOR = "/";

    /**
     * Supplies the shared message-id sequence and performs the actual persisting and publishing of
     * every message sent through persistMessage.
     */
    @Autowired
    private MqttServiceContext mqttServiceContext;

    @Resource
    private ISoftwareTemplateService softwareTemplateService;

    @Resource
    private IHardwareStrategyService hardwareStrategyService;

    @Resource
    private IPortControlService portControlService;

    /**
     * Cached pool: each incoming message and each listener callback runs as its own task, so
     * onDefaultMessage returns at once and messages may be processed concurrently and out of
     * arrival order.
     */
    private ExecutorService callbackExecutor = Executors.newCachedThreadPool();

    /**
     * Built once in init and only read afterwards. Keys are RPC task kinds and values are the
     * handlers that execute them.
     */
    private Map<RemoteRpcTask, RpcCommandHandler> rpcCommandHandlers;

    @Resource
    @Qualifier("blackWhiteListStartHandler")
    private RpcCommandHandler blackWhiteListStartHandler;

    @Resource
    @Qualifier("hardwareControlStartHandler")
    private RpcCommandHandler hardwareControlStartHandler;

    @Resource
    @Qualifier("blackWhiteListStopHandler")
    private RpcCommandHandler blackWhiteListStopHandler;

    @Resource
    @Qualifier("hardwareControlStopHandler")
    private RpcCommandHandler hardwareControlStopHandler;

    @Resource
    @Qualifier("portControlStopHandler")
    private RpcCommandHandler portControlStopHandler;

    @Resource
    @Qualifier("rpcCommandDefaultHandler")
    private RpcCommandHandler rpcCommandDefaultHandler;

    @Resource
    @Qualifier("omTaskHandler")
    private RpcCommandHandler omTaskHandler;

    @Resource
    @Qualifier("remoteControlStartHandler")
    private RpcCommandHandler remoteControlStartHandler;

    @Resource
    @Qualifier("powerOpsStartHandler")
    private RpcCommandHandler powerOpsStartHandler;

    @Resource
    @Qualifier("remoteControlStopHandler")
    private RpcCommandHandler remoteControlStopHandler;

    @Resource
    @Qualifier("antivirusStartHandler")
    private RpcCommandHandler antivirusStartHandler;

    @Resource
    private IFacilityRegisterInfoService facilityRegisterInfoService;

    @Resource
    private IImportService importService;

    @Autowired
    private IPahoMqttService pahoMqttService;

    @Resource
    private PahoMqttServiceLauncher pahoMqttServiceLauncher;

    // 上传客户端版本
    @Value("${apq.clientVersion}")
    private String clientVersion;

    @PostConstruct
    public void init() {
        registerRpcCommandHandlers();
    }

    /**
     * Passes the call to the context, logs any Throwable and rethrows it as an unchecked
     * RuntimeException, so callers never declare checked exceptions. Callbacks are handed through
     * as given, and several callers pass null for onSuccess.
     */
    private MqttDeliveryFuture persistMessage(final String topic, final int msgId, byte[] payload,
                                              final Consumer<Void> onSuccess, final Consumer<Throwable> onFailure) {
        try {
            return mqttServiceContext.persistMessage(topic, msgId, payload, onSuccess, onFailure);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public MqttDeliveryFuture onDeviceAttributesUpdate(final List<KvEntry> attributes) {
        // The id is taken from the shared sequence before the payload is built, so ids follow call
        // order across all publish methods of this class.
        int msgId = mqttServiceContext.getMsgIdSeq().incrementAndGet();
        log.trace("[{}] Updating device attributes: {}", msgId, attributes);
        ObjectNode node = JsonTools.newNode();
        // The entries are written into one JSON object through JsonTools.putToNode, in list order.
        attributes.forEach(kv -> JsonTools.putToNode(node, kv));
        int packSize = attributes.size();
        // The success callback adds the entry count only after delivery is confirmed; for example,
        // a list of 3 entries raises attributesCount by 3. Failures are only logged.
        return persistMessage(DEVICE_ATTRIBUTES_TOPIC, msgId, JsonTools.toNodeBytes(node), message -> {
            log.debug("[{}] Device attributes were delivered!", msgId);
            attributesCount.addAndGet(packSize);
        }, error -> log.warn("[{}] Failed to report device attributes!", msgId, error));
    }

    @Override
    public MqttDeliveryFuture onDeviceEventUpdate(final List<KvEntry> attributes) {
        // Same flow as the attribute update but on devices/event; delivered entries count toward
        // the same attributesCount.
        int msgId = mqttServiceContext.getMsgIdSeq().incrementAndGet();
        log.trace("[{}] Updating device event: {}", msgId, attributes);
        ObjectNode node = JsonTools.newNode();
        attributes.forEach(kv -> JsonTools.putToNode(node, kv));
        int packSize = attributes.size();
        return persistMessage(DEVICE_EVENT_TOPIC, msgId, JsonTools.toNodeBytes(node), message -> {
            log.debug("[{}] Device event were delivered!", msgId);
            attributesCount.addAndGet(packSize);
        }, error -> log.warn("[{}] Failed to report device event!", msgId, error));
    }

    @Override
    public MqttDeliveryFuture onDeviceRegisterUpdate(final List<KvEntry> attributes, FacilityRegisterInfo facilityRegisterInfo) {
        int msgId = mqttServiceContext.getMsgIdSeq().incrementAndGet();
        log.trace("[{}] Updating device event: {}", msgId, attributes);
        ObjectNode node = JsonTools.newNode();
        attributes.forEach(kv -> JsonTools.putToNode(node, kv));
        int packSize = attributes.size();
        // A missing tenant or customer id is replaced by the word default so the topic keeps all
        // its segments. For example, tenant 7, no customer, product 3 and facility code ABC give
        // /7/default/3/ABC/system/up.
        String tenantId = ObjectUtil.isEmpty(facilityRegisterInfo.getTenantId()) ? "default" : Long.toString(facilityRegisterInfo.getTenantId());
        String customerId = ObjectUtil.isEmpty(facilityRegisterInfo.getCustomerId()) ? "default" : Long.toString(facilityRegisterInfo.getCustomerId());
        String productId = Long.toString(facilityRegisterInfo.getProductId());
        String facilityId = facilityRegisterInfo.getFacilityCode();
        String topic = COMMON_SEPARATOR
                + tenantId
                + COMMON_SEPARATOR
                + customerId
                + COMMON_SEPARATOR
                + productId
                + COMMON_SEPARATOR
                + facilityId
                + COMMON_SEPARATOR + DEVICE_REGISTER_TOPIC;
        return persistMessage(topic, msgId, JsonTools.toNodeBytes(node), message -> {
            log.debug("[{}] Device event were delivered!", msgId);
            attributesCount.addAndGet(packSize);
        }, error -> log.warn("[{}] Failed to report device event!", msgId, error));
    }

    @Override
    public void onDeviceRpcResponse(RpcCommandResponse response) {
        // The numeric requestId taken from the request topic names the response topic, while the
        // business request id travels inside the payload.
        int requestId = response.getRequestId();
        String bizRequestId = response.getBizRequestId();
        String data = response.getData();
        String method = response.getMethod();
        // Payload fields are requestId (the business id string), method, resTime in epoch
        // milliseconds, and response holding the handler's data string unchanged.
        byte[] msgData = JsonTools.toBytes(
                JsonTools.newNode()
                        .put("requestId", bizRequestId)
                        .put("method", method)
                        .put("resTime", System.currentTimeMillis())
                        .put("response", data)
        );
        // For requestId 42 the topic is devices/rpc/res/42. No success callback is given, so only
        // failures are logged.
        persistMessage(DEVICE_RPC_RES_TOPIC + "/" + requestId, mqttServiceContext.getMsgIdSeq().incrementAndGet(),
                msgData, null, error -> log.warn("Could not publish RPC res", error)
        );
    }

    @Override
    public void onDeviceRpcCommonResponse(boolean isSuccess, int requestId, String bizRequestId, String method) {
        // Result object for handlers that only report success or failure: code is 1 or 0, and msg
        // and status are success or fail.
        ObjectNode paramsNode = JsonTools.newNode();
        paramsNode.put("code", isSuccess ? "1" : "0");
        paramsNode.put("msg", isSuccess ? "success" : "fail");
        paramsNode.put("status", isSuccess ? "success" : "fail");
        paramsNode.put("resTime", System.currentTimeMillis());

        // paramsNode is serialized with toString, so response carries the result as a JSON string
        // rather than a nested object, matching the string-valued response of onDeviceRpcResponse.
        byte[] msgData = JsonTools.toBytes(
                JsonTools.newNode()
                        .put("requestId", bizRequestId)
                        .put("method", method)
                        .put("resTime", System.currentTimeMillis())
                        .put("response", paramsNode.toString())
        );
        persistMessage(DEVICE_RPC_RES_TOPIC + "/" + requestId, mqttServiceContext.getMsgIdSeq().incrementAndGet(),
                msgData, null, error -> log.warn("Could not publish {} res", method, error)
        );
    }

    @Override
    public void onDefaultMessage(final String topic, final String message) {
        // All routing happens inside the submitted task, and the catch below logs any exception
        // there, so a bad message never propagates back to the caller.
        callbackExecutor.submit(() -> {
            try {
                // The order of checks matters. The exact attributes topic is taken first, then the
                // RPC request prefix. devices/attrs/res/1 also starts with devices/attrs, so it is
                // excluded from the update branch and handled as a get response further down. The
                // plus-topic branch compares against the literal text containing +. A topic
                // matching no branch is dropped without a log.
                if (topic.equals(DEVICE_ATTRIBUTES_TOPIC)) {
                    onAttributesUpdate(message);
                } else if (topic.equals(DEVICE_GET_ATTRIBUTES_RESPONSE_PLUS_TOPIC)) {
                    //TODO 暂不使用
                } else if (topic.startsWith(DEVICE_RPC_REQ_TOPIC)) {
                    onRpcCommand(topic, message);
                } else if (topic.startsWith(DEVICE_ATTRIBUTES_TOPIC) && !topic.equals(DEVICE_GET_ATTRIBUTES_RESPONSE_TOPIC)) {
                    onGatewayAttributesUpdate(message);
                } else if (topic.equals(DEVICE_GET_ATTRIBUTES_RESPONSE_TOPIC)) {
                    onGatewayAttributesGet(message);
                } else if (topic.endsWith(DEVICE_SYSTEM_DOWN_TOPIC)) {
                    onFacilityRegisterDown(message);
                } else if (topic.endsWith(DEVICE_SERVICE_DOWN_TOPIC)) {
                    onServiceDown(message);
                }
            } catch (Exception e) {
                log.warn("Failed to process arrived message：{}!", message, e);
            }
        });
    }

    @Override
    public void onSystemMessage(String topic, String message) {
        // Unlike onDefaultMessage, this runs on the caller's thread and treats the message as a
        // system-down message whatever the topic is.
        log.info("receive topic {}  message: {}", topic, message);
        onFacilityRegisterDown(message);
    }

    @Override
    public void onServiceMessage(String topic, String message) {
        // Also synchronous, and the topic is not looked at.
        onServiceDown(message);
    }

    private void onAttributesUpdate(String message) {
        // Expects a JSON object with a device name and a data object. The data is turned into
        // KvEntry items only when at least one subscription matches.
        JsonNode payload = JsonTools.fromString(message);
        String deviceName = payload.get("device").asText();
        // Collecting into a Set means a listener reached through several matching subscriptions is
        // called once.
        Set<AttributesUpdateListener> listeners = attributeUpdateSubs.stream()
                .filter(sub -> sub.matches(deviceName))
                .map(AttributesUpdateSubscription::getListener)
                .collect(Collectors.toSet());

        if (!listeners.isEmpty()) {
            JsonNode data = payload.get("data");
            List<KvEntry> attributes = JsonTools.getKvEntries(data);
            // Each listener gets its own task, so a failing listener is logged without affecting
            // the others.
            listeners.forEach(listener -> callbackExecutor.submit(() -> {
                try {
                    listener.onAttributesUpdated(deviceName, attributes);
                } catch (Exception e) {
                    log.error("[{}] Failed to process attributes update", deviceName, e);
                }
            }));
        }
    }

    private void onRpcCommand(String topic, String message) {
        // Blank payloads are rejected before any parsing.
        if (StringUtils.isBlank(message)) {
            log.error("the rpc msg is empty.");
            return;
        }

        // The business request id stays an empty string when the payload has no requestId field.
        String bizRequestId = "";
        JsonNode payload = JsonTools.fromString(message);
        JsonNode requestIdJson = payload.get("requestId");
        if (Objects.nonNull(requestIdJson)) {
            bizRequestId = requestIdJson.asText();
        }

        // requestId stays 0 when the topic has no numeric suffix, for example the empty topic
        // passed from onServiceDown. A digit run too large for int makes parseInt throw
        // NumberFormatException.
        int requestId = 0;
        Matcher requestIdMatcher = DEVICE_RPC_REQUEST_PATTERN.matcher(topic);
        if (requestIdMatcher.find()) {
            requestId = Integer.parseInt(requestIdMatcher.group("requestId"));
        }

        // params keeps the raw JSON text of the params node, object or array, or null when it is
        // absent; terminalControl parses this text again with Hutool.
        MqttRpcDataMessage mqttRpcDataMessage = MqttRpcDataMessage.builder()
                .requestId(requestId)
                .bizRequestId(bizRequestId)
                .method(payload.get("method").asText())
                .sendTime(System.currentTimeMillis())
                .params(Optional.ofNullable(payload.get("params")).map(JsonNode::toString).orElse(null))
                .build();

        // Strategy records are written before the handler runs, so a handler already finds its
        // template, strategy or port record stored under bizRequestId. A method that maps to no
        // entry falls back to rpcCommandDefaultHandler.
        terminalControl(bizRequestId, mqttRpcDataMessage);
        rpcCommandHandlers
                .getOrDefault(RemoteRpcTask.getRemoteRpcTaskByMethod(mqttRpcDataMessage.getMethod()), rpcCommandDefaultHandler)
                .handle(requestId, bizRequestId, mqttRpcDataMessage, pahoMqttService);
    }

    // todo 根据下发执行不同的策略 如何知道何种策略类型下发
    private void terminalControl(String bizRequestId, MqttRpcDataMessage mqttRpcDataMessage) {
        // Stores or deactivates the local record for a software-list, hardware or port control
        // command. Matching uses StrUtil.containsAny, a substring check, so the method text only
        // has to contain one of the listed method names. Methods matching none of them are ignored
        // here.
        String method = mqttRpcDataMessage.getMethod();
        if (StrUtil.containsAny(method, RemoteRpcTask.WHITE_LIST_START.getMethod(), RemoteRpcTask.BLACK_LIST_START.getMethod(), RemoteRpcTask.HARDWARE_CONTROL_START.getMethod(), RemoteRpcTask.HARDWARE_CONTROL_STOP.getMethod(), RemoteRpcTask.PORT_CONTROL_START.getMethod())) {
            JSONArray paramsJsonArray = null;
            JSONObject paramsJsonObject = null;
            String controlWay = null;
            String name = null;
            String description = null;
            // A method containing allow is treated as a stop and handled in the else branch; every
            // other matching method is a start.
            if (!StrUtil.contains(method, "allow")) {
                if (StrUtil.containsAny(method, RemoteRpcTask.PORT_CONTROL_START.getMethod())) {
                    // Port control carries a JSON array of rules. The other starts carry one
                    // object whose action, name and description fill the record.
                    paramsJsonArray = JSONUtil.parseArray(mqttRpcDataMessage.getParams());
                } else {
                    // TODO: 优化 params参数 同时处理端口控制和软件控制
                    paramsJsonObject = JSONUtil.parseObj(mqttRpcDataMessage.getParams());
                    controlWay = (String) paramsJsonObject.get("action");
                    name = (String) paramsJsonObject.get("name");
                    description = (String) paramsJsonObject.get("description");
                }

                // Black and white lists share one table. The type is BLACK_LIST_START's method
                // only on an exact match; any other matching method is stored as the white list
                // type.
                if (StrUtil.containsAny(method, RemoteRpcTask.BLACK_LIST_START.getMethod(), RemoteRpcTask.WHITE_LIST_START.getMethod())) {
                    //黑白名单下发
                    SoftwareTemplate softwareTemplateByRequestId = softwareTemplateService.getSoftwareTemplateByRequestId(bizRequestId);
                    // The lookup by bizRequestId makes a repeated command update the existing row,
                    // keeping its id and setting status 1, instead of adding a second row.
                    // createTime and requestId are set only on insert.
                    if (ObjectUtil.isEmpty(softwareTemplateByRequestId)) {
                        SoftwareTemplate softwareTemplate = SoftwareTemplate.builder()
                                .requestId(bizRequestId)
                                .status(1)
                                .name(name)
                                .description(description)
                                .type(StrUtil.equals(method, RemoteRpcTask.BLACK_LIST_START.getMethod()) ? RemoteRpcTask.BLACK_LIST_START.getMethod() : RemoteRpcTask.WHITE_LIST_START.getMethod())
                                .controlWay(controlWay)
                                .createTime(DateUtil.date())
                                .build();
                        softwareTemplateService.addSoftwareTemplate(softwareTemplate);
                    } else {
                        SoftwareTemplate softwareTemplate = SoftwareTemplate.builder()
                                .id(softwareTemplateByRequestId.getId())
                                .status(1)
                                .name(name)
                                .description(description)
                                .type(StrUtil.equals(method, RemoteRpcTask.BLACK_LIST_START.getMethod()) ? RemoteRpcTask.BLACK_LIST_START.getMethod() : RemoteRpcTask.WHITE_LIST_START.getMethod())
                                .controlWay(controlWay)
                                .build();
                        softwareTemplateService.updateSoftwareTemplate(softwareTemplate);
                    }
                } else if (StrUtil.containsAny(method, RemoteRpcTask.HARDWARE_CONTROL_START.getMethod())) {
                    // Same insert-or-update rule keyed by bizRequestId. The hardware interface
                    // comes from reportIncident.reportIncidentIdentifier and is null when that key
                    // is absent.
                    HardwareStrategy hardwareStrategyByRequestId = hardwareStrategyService.getHardwareStrategyByRequestId(bizRequestId);
                    // a start without report settings stores no hardware interface
                    JSONObject reportIncident = ObjectUtil.defaultIfNull(paramsJsonObject.getJSONObject("reportIncident"), new JSONObject());
                    if (ObjectUtil.isEmpty(hardwareStrategyByRequestId)) {
                        HardwareStrategy hardwareStrategy = HardwareStrategy.builder()
                                .requestId(bizRequestId)
                                .status(1)
                                .name(name)
                                .description(description)
                                .hardwareInterface(reportIncident.getStr("reportIncidentIdentifier"))
                                .controlWay(controlWay)
                                .createTime(DateUtil.date())
                                .build();
                        hardwareStrategyService.addHardwareStrategy(hardwareStrategy);
                    } else {
                        HardwareStrategy hardwareStrategy = HardwareStrategy.builder()
                                .id(hardwareStrategyByRequestId.getId())
                                .status(1)
                                .name(name)
                                .description(description)
                                .hardwareInterface(reportIncident.getStr("reportIncidentIdentifier"))
                                .controlWay(controlWay)
                                .build();
                        hardwareStrategyService.updateHardwareStrategy(hardwareStrategy);
                    }
                } else if (StrUtil.containsAny(method, RemoteRpcTask.PORT_CONTROL_START.getMethod())) {
                    // Insert-or-update keyed by bizRequestId again, but per array element. With no
                    // existing row, each rule becomes its own record, all sharing the request id.
                    // An empty or missing array writes nothing.
                    PortControl portControlByRequestId = portControlService.getPortControlByRequestId(bizRequestId);
                    if (ObjectUtil.isEmpty(portControlByRequestId)) {
                        if (CollUtil.isNotEmpty(paramsJsonArray)) {
                            for (Object o : paramsJsonArray) {
                                JSONObject jsonObject = (JSONObject) o;
                                String doType = jsonObject.getStr("doType");
                                // doType mapping: 1 gives in, 0 gives out, and any other value
                                // gives all.
                                switch (doType) {
                                    case "1":
                                        doType = "in";
                                        break;
                                    case "0":
                                        doType = "out";
                                        break;
                                    default:
                                        doType = "all";
                                        break;
                                }

                                // Only a key equal to DISABLE_PORT's enum name gives disable; any
                                // other key, null included, gives allow.
                                String key = StrUtil.equals(NetPortControllerDto.DeviceNetHardwareEnum.DISABLE_PORT.name(), jsonObject.getStr("key")) ? "disable" : "allow";

                                PortControl portControl = PortControl.builder()
                                        .requestId(bizRequestId)
                                        .status(1)
                                        .name(jsonObject.getStr("name"))
                                        .description(jsonObject.getStr("description"))
                                        .controlType(doType)
                                        .controlWay(key)
                                        .controlPorts(jsonObject.getStr("value"))
                                        .createTime(DateUtil.date())
                                        .build();
                                portControlService.addPortControl(portControl);
                            }
                        }
                    } else {
                        // With an existing row, every element is written against that single row's
                        // id, in array order.
                        if (CollUtil.isNotEmpty(paramsJsonArray)) {
                            for (Object o : paramsJsonArray) {
                                JSONObject jsonObject = (JSONObject) o;
                                String doType = jsonObject.getStr("doType");
                                switch (doType) {
                                    case "1":
                                        doType = "in";
                                        break;
                                    case "0":
                                        doType = "out";
                                        break;
                                    default:
                                        doType = "all";
                                        break;
                                }

                                String key = StrUtil.equals(NetPortControllerDto.DeviceNetHardwareEnum.DISABLE_PORT.name(), jsonObject.getStr("key")) ? "disable" : "allow";

                                PortControl portControl = PortControl.builder()
                                        .id(portControlByRequestId.getId())
                                        .name(jsonObject.getStr("name"))
                                        .description(jsonObject.getStr("description"))
                                        .controlType(doType)
                                        .controlWay(key)
                                        .controlPorts(jsonObject.getStr("value"))
                                        .status(1)
                                        .build();
                                portControlService.updatePortControl(portControl);
                            }
                        }
                    }
                }
            } else {
                //黑白名单停用
                if (StrUtil.containsAny(method, RemoteRpcTask.BLACK_LIST_STOP.getMethod(), RemoteRpcTask.WHITE_LIST_STOP.getMethod())) {
                    // Stop requests carry an _ALLOW suffix on the business id. subBefore cuts at
                    // its first occurrence, so 123_ALLOW becomes 123, and returns the id unchanged
                    // when the suffix is absent. Only status is set to 0, and an unknown id
                    // changes nothing.
                    SoftwareTemplate softwareTemplateByRequestId = softwareTemplateService.getSoftwareTemplateByRequestId(StrUtil.subBefore(bizRequestId, "_ALLOW", false));
                    if (ObjectUtil.isNotEmpty(softwareTemplateByRequestId)) {
                        SoftwareTemplate softwareTemplate = SoftwareTemplate.builder()
                                .id(softwareTemplateByRequestId.getId())
                                .status(0)
                                .build();
                        softwareTemplateService.updateSoftwareTemplate(softwareTemplate);
                    }
                } else if (StrUtil.containsAny(method, RemoteRpcTask.HARDWARE_CONTROL_STOP.getMethod())) {
                    HardwareStrategy hardwareStrategyByRequestId = hardwareStrategyService.getHardwareStrategyByRequestId(StrUtil.subBefore(bizRequestId, "_ALLOW", false));
                    if (ObjectUtil.isNotEmpty(hardwareStrategyByRequestId)) {
                        HardwareStrategy hardwareStrategy = HardwareStrategy.builder()
                                .id(hardwareStrategyByRequestId.getId())
                                .status(0)
                                .build();
                        hardwareStrategyService.updateHardwareStrategy(hardwareStrategy);
                    }
                } else if (StrUtil.containsAny(method, RemoteRpcTask.PORT_CONTROL_STOP.getMethod())) {
                    // Same suffix stripping and status-only deactivation, applied to port control
                    // records.
                    PortControl portControlByRequestId = portControlService.getPortControlByRequestId(StrUtil.subBefore(bizRequestId, "_ALLOW", false));
                    if (ObjectUtil.isNotEmpty(portControlByRequestId)) {
                        PortControl portControl = PortControl.builder()
                                .id(portControlByRequestId.getId())
                                .status(0)
                                .build();
                        portControlService.updatePortControl(portControl);
                    }
                }
            }
        }
    }

    /**
     * Handles the reply on devices/attrs/res/1: a non-empty shared.configuration string is sent
     * back as the applied configuration.
     */
    private void onGatewayAttributesGet(String message) {
        log.info("Configuration arrived! {}", message);
        JsonNode payload = JsonTools.fromString(message);
        if (payload.get("shared").get("configuration") != null) {
            String configuration = payload.get("shared").get("configuration").asText();
            if (!StringUtils.isEmpty(configuration)) {
                updateConfiguration(configuration);
            }
        }
    }

    /**
     * Handles pushes on the other devices/attrs topics, where configuration sits at the top level
     * of the payload.
     */
    private void onGatewayAttributesUpdate(String message) {
        log.info("Configuration updates arrived! {}", message);
        JsonNode payload = JsonTools.fromString(message);
        if (payload.has("configuration")) {
            String configuration = payload.get("configuration").asText();
            if (!StringUtils.isEmpty(configuration)) {
                updateConfiguration(configuration);
            }
        }
    }

    /**
     * Wraps the publish so that a failure is logged and not propagated to the routing task.
     */
    private void updateConfiguration(final String configuration) {
        try {
            onAppliedConfiguration(configuration);
        } catch (Exception e) {
            log.warn("Failed to update extension configurations [[]]", e.getMessage(), e);
        }
    }

    /**
     * Publishes an object with the single field appliedConfiguration on devices/attrs, reporting
     * which configuration the device took.
     */
    private void onAppliedConfiguration(final String configuration) {
        byte[] msgData = JsonTools.toBytes(
                JsonTools.newNode().put("appliedConfiguration", configuration)
        );
        persistMessage(DEVICE_ATTRIBUTES_TOPIC, mqttServiceContext.getMsgIdSeq().incrementAndGet(),
                msgData, null, error -> log.warn("Could not publish applied configuration", error)
        );
    }

    /**
     * Both list kinds share one start handler and one stop handler, and REMOTE_CONTROL_ACCEPT
     * reuses the remote start handler. PORT_CONTROL_START and COMMON_REMOTE_RPC_TASK go to the
     * default handler; the records for PORT_CONTROL_START are still written by terminalControl
     * before dispatch.
     */
    private void registerRpcCommandHandlers() {
        this.rpcCommandHandlers = new HashMap<>();
        rpcCommandHandlers.put(RemoteRpcTask.BLACK_LIST_START, blackWhiteListStartHandler);
        rpcCommandHandlers.put(RemoteRpcTask.WHITE_LIST_START, blackWhiteListStartHandler);
        rpcCommandHandlers.put(RemoteRpcTask.HARDWARE_CONTROL_START, hardwareControlStartHandler);
        rpcCommandHandlers.put(RemoteRpcTask.REMOTE_CONTROL_START, remoteControlStartHandler);
        rpcCommandHandlers.put(RemoteRpcTask.REMOTE_CONTROL_ACCEPT, remoteControlStartHandler);
        rpcCommandHandlers.put(RemoteRpcTask.POWER_OPS_START, powerOpsStartHandler);
        rpcCommandHandlers.put(RemoteRpcTask.BLACK_LIST_STOP, blackWhiteListStopHandler);
        rpcCommandHandlers.put(RemoteRpcTask.WHITE_LIST_STOP, blackWhiteListStopHandler);
        rpcCommandHandlers.put(RemoteRpcTask.HARDWARE_CONTROL_STOP, hardwareControlStopHandler);
        rpcCommandHandlers.put(RemoteRpcTask.PORT_CONTROL_STOP, portControlStopHandler);
        rpcCommandHandlers.put(RemoteRpcTask.REMOTE_CONTROL_STOP, remoteControlStopHandler);
        rpcCommandHandlers.put(RemoteRpcTask.COMMON_REMOTE_RPC_TASK, rpcCommandDefaultHandler);
        rpcCommandHandlers.put(RemoteRpcTask.OM_TASK_START, omTaskHandler);
        rpcCommandHandlers.put(RemoteRpcTask.ANTIVIRUS_START, antivirusStartHandler);
        rpcCommandHandlers.put(RemoteRpcTask.PORT_CONTROL_START, rpcCommandDefaultHandler);

    }

    //设备注册状态接收
    private void onFacilityRegisterDown(final String message) {
        // Starts from DEFAULT status. An empty message or empty data writes this status to the
        // stored registration and stops.
        Integer code = FacilityRegisterStatus.DEFAULT.getCode();
        String msg = FacilityRegisterStatus.DEFAULT.getMessage();
        JSONObject parseObj = JSONUtil.parseObj(message);
        FacilityRegisterInfo facilityRegisterInfoUpdate = new FacilityRegisterInfo();

        if (ObjectUtil.isEmpty(parseObj)) {
            log.info("message为空！！！");
            facilityRegisterUpdate(code, msg, facilityRegisterInfoUpdate);
            return;
        }

        // The envelope carries functionItem, subFunctionItem, sign, createTime and data; data is
        // parsed into a JSONObject of its own.
        MqttStandardMessage params = JSONUtil.toBean(parseObj, MqttStandardMessage.class);
        JSONObject data = JSONUtil.parseObj(params.getData());

        if (ObjectUtil.isEmpty(data)) {
            log.info("data为空！！！");
            facilityRegisterUpdate(code, msg, facilityRegisterInfoUpdate);
            return;
        }

        String functionItem = params.getFunctionItem();

        // register and cancelRegister are sign-checked against transport params built from data;
        // heartbeat replies get no sign check here.
        switch (functionItem) {
            case "register":
                MqttTransportParams mqttTransportParams = getMqttTransportParams(data, params);
                dealRegisterMessage(msg, facilityRegisterInfoUpdate, params, mqttTransportParams);
                break;
            case "cancelRegister":
                dealCancelRegisterMessage(params, getMqttTransportParams(data, params));
                break;
            case "heartbeat":
                onFacilityHeartbeatDown(params);
                break;
            default:
                log.warn("Unrecognized down message.");
                break;
        }
    }

    /**
     * handle the service message before split by functionItem.
     *
     * @param message message before split by functionItem
     */
    private void onServiceDown(final String message) {
        JSONObject parseObj = JSONUtil.parseObj(message);
        if (ObjectUtil.isEmpty(parseObj)) {
            log.info("message为空！！！");
            return;
        }

        // Older plain RPC payloads are recognised by a top-level method field and run through
        // onRpcCommand with an empty topic, so their numeric request id is 0.
        if (parseObj.containsKey("method")) {
            //this message don't match protocol, back compatible
            onRpcCommand("", message);
            return;
        }

        MqttStandardMessage params = JSONUtil.toBean(parseObj, MqttStandardMessage.class);
        JSONObject data = JSONUtil.parseObj(params.getData());
        if (ObjectUtil.isEmpty(data)) {
            log.info("data为空！！！");
            return;
        }

        String functionItem = params.getFunctionItem();

        // Only functionItem remote is handled; its subFunctionItem then selects start or exit.
        switch (functionItem) {
            case "remote":
                onFacilityRemoteDown(params, data, getMqttTransportParams(data, params));
                break;
            default:
                log.warn("Unrecognized down message.");
                break;
        }

    }

    /**
     * Each branch rebuilds the transport params from the same data and envelope before verifying.
     */
    private void onFacilityRemoteDown(MqttStandardMessage params, JSONObject data, MqttTransportParams mqttTransportParams) {
        String subFunctionItem = params.getSubFunctionItem();

        switch (subFunctionItem) {
            case "start":
                this.onFacilityStartRemoteDown(params, data, getMqttTransportParams(data, params));
                break;
            case "exit":
                this.onFacilityExitRemoteDown(params, data, getMqttTransportParams(data, params));
                break;
            default:
                log.warn("Unrecognized down message.");
                break;
        }

    }

    /**
     * Collects the values passed to SaltedSHA256Util.generateSign: product id, device id and token
     * from data, the secret of the cached registration, a fixed salt literal, and the envelope's
     * createTime as timestamp. With no cached registration the secret is null.
     */
    private MqttTransportParams getMqttTransportParams(JSONObject data, MqttStandardMessage params) {
        String token = data.getStr("token");
        // the secret is the stored registration's, never one the message brings
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        return MqttTransportParams.builder()
                .productId(data.getStr("productId"))
                .deviceId(data.getStr("deviceId"))
                .secret(Objects.isNull(facilityRegisterInfo) ? null : facilityRegisterInfo.getSecretKey())
                .salt("salt")
                .token(token)
                .timestamp(params.getCreateTime())
                .build();
    }

    /**
     * A registration is accepted only when data.code is 200 and the received sign equals the
     * locally generated one. A sign mismatch replaces code and msg with SALT_ENCRYPTION_FAILED
     * before the failure is reported.
     */
    private void dealRegisterMessage(String msg, FacilityRegisterInfo facilityRegisterInfoUpdate, MqttStandardMessage params, MqttTransportParams mqttTransportParams) {
        log.info("---------------设备注册结果消息下行---------------");
        String downSign = params.getSign();
        JSONObject data = JSONUtil.parseObj(params.getData());
        String token = data.getStr("token");
        Integer code = data.getInt("code");
        String sign = null;
        boolean registered = code == 200;
        try {
            sign = SaltedSHA256Util.generateSign(mqttTransportParams);
        } catch (NoSuchAlgorithmException e) {
            log.error("盐加密失败!!!", e);
            registered = false;
        }
        if (!StrUtil.equals(downSign, sign)) {
            log.info("签名不一致，消息被篡改!!!");
            registered = false;
            code = FacilityRegisterStatus.SALT_ENCRYPTION_FAILED.getCode();
            msg = FacilityRegisterStatus.SALT_ENCRYPTION_FAILED.getMessage();
        }

        // On success, the new token, its update time (now) and the server's expirationTime are
        // stored, and then the attribute specifications are sent.
        if (registered) {
            msg = data.getStr("msg");
            facilityRegisterInfoUpdate.setRegisterExpirationTime(data.getDate("expirationTime"));

            facilityRegisterInfoUpdate.setTokenUpdateTime(new Date());
            facilityRegisterInfoUpdate.setToken(token);

            facilityRegisterUpdate(code, msg, facilityRegisterInfoUpdate);
            importService.sendAttributesSpecifications();
        } else {
            // 设备注册返回失败
            importService.dealRegisterFail(msg, code);
        }
    }

    /**
     * Only a message with a valid sign deregisters; verifySign returns true for a message that
     * must be ignored.
     */
    private void dealCancelRegisterMessage(MqttStandardMessage params, MqttTransportParams mqttTransportParams) {
        log.info("---------------设备取消激活/注册结果消息下行---------------");
        if (this.verifySign(params, mqttTransportParams)) return;
        importService.dealRegisterFail(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getMessage(), FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getCode());
    }

    /**
     * The row id comes from getFacilityRegisterInfo, so the partial update object, carrying only
     * the code, message and the fields the caller set, is applied to the stored registration.
     */
    private void facilityRegisterUpdate(Integer code, String msg, FacilityRegisterInfo facilityRegisterInfoUpdate) {
        facilityRegisterInfoUpdate.setRegisterCode(code);
        facilityRegisterInfoUpdate.setRegisterMsg(msg);

        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getFacilityRegisterInfo();
        facilityRegisterInfoUpdate.setId(facilityRegisterInfo.getId());
        facilityRegisterInfoService.updateFacilityRegisterStatusInfo(facilityRegisterInfoUpdate);
    }

    //设备心跳结果接收
    private void onFacilityHeartbeatDown(MqttStandardMessage params) {
        // The expiration time is refreshed before the status switch, so any reply with a non-zero
        // expirationTime updates it whatever its status.
        JSONObject data = JSONUtil.parseObj(params.getData());
        int resultCode = data.getInt("code");
        FacilityHeartbeatStatus status = FacilityHeartbeatStatus.getHeartbeatStatusByCode(resultCode);

        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        // 设备心跳检测返回的时间戳不为零更新注册过期时间
        this.updateExpirationTime(facilityRegisterInfo, data);

        // NORMAL stores the returned token. AUTH_ABNORMAL checks expiry and the 15-day window.
        // SALT_ENCRYPT_FAIL and INVALID_TOKEN both re-send the registration, and INVALID_TOKEN
        // also logs the response.
        switch (status) {
            case NORMAL:
                log.info("the heartbeat is normal.");
                this.updateCacheToken(facilityRegisterInfo, data);
                break;
            case AUTH_ABNORMAL:
                this.handleAuthAbnormal(facilityRegisterInfo);
                break;
            case SALT_ENCRYPT_FAIL:
                this.reSendRegister(facilityRegisterInfo);
                break;
            case INVALID_TOKEN:
                this.reSendRegister(facilityRegisterInfo);
                // fall through
            case CLOCK_ABNORMAL:
            case IDENTIFIER_ABNORMAL:
            case UNDEFINED:
                log.warn("the heartbeat status is undefined, the response: {}", params);
                break;
            default:
                log.warn("Unrecognized heartbeat status.");
                break;
        }
    }

    /**
     * The command is ignored unless its sign verifies. The data map then fills
     * FacilityRemoteParams, with keys converted to camel case and conversion errors ignored.
     */
    private void onFacilityStartRemoteDown(MqttStandardMessage params, JSONObject data, MqttTransportParams mqttTransportParams) {
        log.info("---------------设备远程运行frpc消息下行---------------");

        if (this.verifySign(params, mqttTransportParams)) return;

        FacilityRemoteParams facilityRemoteParams = FacilityRemoteParams.builder().build();
        BeanUtil.fillBeanWithMap(data, facilityRemoteParams, true, true);

        // Windows runs frpc from a generated TOML file; other systems run the configured command
        // template.
        if (ApplicationContext.isWindows()) {
            this.startWinRemote(facilityRemoteParams, mqttTransportParams);
        } else {
            this.startLinuxRemote(facilityRemoteParams, mqttTransportParams);
        }

    }

    /**
     * Steps in order: write the TOML, kill any running frpc.exe, wait one second so the old
     * process can exit, then change into the plugins frpc folder and start frpc.exe with the new
     * file.
     */
    private void startWinRemote(FacilityRemoteParams facilityRemoteParams, MqttTransportParams mqttTransportParams) {
        boolean built = buildFrpcTomlFile(facilityRemoteParams);
        exitWinRemote();
        WaitUtil.waitMilli(1000L);
        // The plugins path plus frpc and a separator, the same folder buildFrpcTomlFile writes
        // frpc.toml into.
        String frpcPath = ApplicationContext.getPluginsPath() + "frpc" + File.separator;
        // 执行连接命令
        String cmd = "frpc.exe -c frpc.toml";
        List<String> cmds = new ArrayList<>();
        cmds.add("cd \"" + frpcPath + "\"");
        cmds.add(cmd);
        // frpc is not started with the former config when the new one could not be built
        List<String> result = built ? CommandExecutionUtil.executeWinCommands(cmds, 2L) : Collections.emptyList();
        log.info("start frpc.exe result:{}", result);

        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        MqttTransportVerifyResult mqttTransportVerifyResult = MqttTransportVerifyResult.builder().build();
        String sign;
        try {
            // If the sign cannot be generated, the method ends without sending any reply.
            sign = SaltedSHA256Util.generateSign(mqttTransportParams);
        } catch (NoSuchAlgorithmException e) {
            log.error("生成盐加密校验值失败：", e);
            return;
        }
        // The reported status reflects only whether the file was built: SUCCESS when built,
        // DEFAULT otherwise. frpc's own output is logged but not inspected.
        FacilityRemoteStatus status = built ? FacilityRemoteStatus.SUCCESS : FacilityRemoteStatus.DEFAULT;
        mqttTransportVerifyResult.setMqttTransportCode(status.getCode());
        mqttTransportVerifyResult.setMqttTransportMsg(status.getMessage());
        MqttStandardMessage mqttStandardMessage =
                this.generateMessage(facilityRegisterInfo, sign, facilityRemoteParams, mqttTransportVerifyResult, mqttTransportParams);
        pahoMqttService.upServiceMsg(mqttStandardMessage);
    }

    /**
     * Returns true after writing. Any exception, such as a non-numeric port in parseInt or an I/O
     * error, is logged and yields false.
     */
    private boolean buildFrpcTomlFile(FacilityRemoteParams facilityRemoteParams) {
        try {
            String frpcPath = ApplicationContext.getPluginsPath() + "frpc" + File.separator;
            File tomlFile = new File(frpcPath + "frpc.toml");
            if (!tomlFile.exists()) {
                tomlFile.createNewFile();
            }

            FrpcConfigGenerator.FrpcConfig.Auth auth = new FrpcConfigGenerator.FrpcConfig.Auth("token", facilityRemoteParams.getFrpToken());
            FrpcConfigGenerator.Proxy proxy = new FrpcConfigGenerator.Proxy(
                    facilityRemoteParams.getProxyName(),
                    facilityRemoteParams.getRemoteType(),
                    "127.0.0.1",
                    Integer.parseInt(facilityRemoteParams.getLocalPort()),
                    Integer.parseInt(facilityRemoteParams.getRealRemotePort())
            );
            FrpcConfigGenerator.FrpcConfig config = new FrpcConfigGenerator.FrpcConfig(
                    facilityRemoteParams.getFrpsAddress(),
                    Integer.parseInt(facilityRemoteParams.getFrpsProxyPort()),
                    auth,
                    Collections.singletonList(proxy)
            );

            // TomlWriter serializes the objects by their field names, so the field names in
            // FrpcConfigGenerator become the TOML keys.
            TomlWriter writer = new TomlWriter();
            writer.write(config, tomlFile);
            return true;
        } catch (Exception e) {
            log.error("build frpc ini file error.", e);
            return false;
        }
    }

    /**
     * Each property name of the remote params found in the configured template is replaced by that
     * property's value in single quotes. On Linux the command runs under nohup with stdout and
     * stderr redirected to output.log.
     */
    private void startLinuxRemote(FacilityRemoteParams facilityRemoteParams, MqttTransportParams mqttTransportParams) {
        String sshCommand = replacePlaceholders(ServeApplicationContext.getFrpc(), BeanUtil.beanToMap(facilityRemoteParams));
        List<String> list;
        if (ApplicationContext.isWindows()) {
            list = CommandExecutionUtil.executeWinCommandWaitTimeout("%SystemRoot%\\SysNative\\cmd.exe /c" + sshCommand, 5L);
        } else {
            list = CommandExecutionUtil.executeLinuxCommandWaitTimeout("nohup " + sshCommand + " > output.log 2>&1", 5L);
        }
        log.info(" 执行远程连接命令:{},结果：{}", sshCommand, list);
        FacilityRegisterInfo facilityRegisterInfo = facilityRegisterInfoService.getCachedFacilityRegisterInfo();
        MqttTransportVerifyResult mqttTransportVerifyResult = MqttTransportVerifyResult.builder().build();
        String sign;
        try {
            sign = SaltedSHA256Util.generateSign(mqttTransportParams);
        } catch (NoSuchAlgorithmException e) {
            log.error("生成盐加密校验值失败：", e);
            return;
        }
        // The command output decides the reported status code and message.
        generateMqttTransportVerifyResult(list, mqttTransportVerifyResult);
        MqttStandardMessage mqttStandardMessage =
                this.generateMessage(facilityRegisterInfo, sign, facilityRemoteParams, mqttTransportVerifyResult, mqttTransportParams);
        pahoMqttService.upServiceMsg(mqttStandardMessage);
    }

    /**
     * A verified exit command stops frpc.exe on Windows or the ssh tunnel on other systems; no
     * reply is published.
     */
    private void onFacilityExitRemoteDown(MqttStandardMessage params, JSONObject data, MqttTransportParams mqttTransportParams) {
        log.info("---------------设备远程断开消息下行---------------");

        if (this.verifySign(params, mqttTransportParams)) return;

        if (ApplicationContext.isWindows()) {
            this.exitWinRemote();
        } else {
            this.exitLinuxRemote();
        }
        log.info("远程断开。");
    }

    private void exitWinRemote() {
        CommandExecutionUtil.killAbnormalSoft("frpc.exe");
    }

    private void exitLinuxRemote() {
        // TODO: 断开远程 linux命令与windows命令不同 这里直接粗暴判断处理
        String sshCommand;
        if (ApplicationContext.isWindows()) {
            sshCommand = "for /F \"tokens=2\" %i in ('tasklist /FI \"IMAGENAME eq ssh.exe\" ^| findstr /r \"[0-9]*\"') do (taskkill /PID %i /F )";
        } else {
            // Sends SIGKILL to every process whose full command line, as matched by pgrep -f,
            // contains the ssh reverse-tunnel pattern.
            sshCommand = "kill -9 $(pgrep -f \"ssh -o StrictHostKeyChecking=no -R\")";
        }
        // Waits with 5L as its limit and logs whatever output the command produced.
        List<String> list = ApplicationContext.isWindows() ? CommandExecutionUtil.executeWinCommandWaitTimeout(sshCommand, 5L) : CommandExecutionUtil.executeLinuxCommandWaitTimeout(sshCommand, 5L);
        log.info("远程断开结果，{}", list);
    }

    /**
     * No output counts as success. Otherwise only the first line is examined, against these
     * phrases in order: proxy [name] already exists, port already used, invalid proxy type,
     * doesn't match token. For example, a first line proxy [p1] already exists gives
     * PROXY_NAME_ALREADY_EXISTS, and unmatched text gives DEFAULT.
     */
    private static void generateMqttTransportVerifyResult(List<String> list, MqttTransportVerifyResult mqttTransportVerifyResult) {
        if (CollUtil.isEmpty(list)) {
            mqttTransportVerifyResult.setMqttTransportCode(FacilityRemoteStatus.SUCCESS.getCode());
            mqttTransportVerifyResult.setMqttTransportMsg(FacilityRemoteStatus.SUCCESS.getMessage());
        } else {
            String result = list.get(0);
            Pattern pattern = Pattern.compile("proxy \\[(.*?)\\] already exists");
            Matcher matcher = pattern.matcher(result);
            if (matcher.find()) {
                mqttTransportVerifyResult.setMqttTransportCode(FacilityRemoteStatus.PROXY_NAME_ALREADY_EXISTS.getCode());
                mqttTransportVerifyResult.setMqttTransportMsg(FacilityRemoteStatus.PROXY_NAME_ALREADY_EXISTS.getMessage());
            } else if (StrUtil.contains(result, "port already used")) {
                mqttTransportVerifyResult.setMqttTransportCode(FacilityRemoteStatus.REMOTE_PORT_ALREADY_USED.getCode());
                mqttTransportVerifyResult.setMqttTransportMsg(FacilityRemoteStatus.REMOTE_PORT_ALREADY_USED.getMessage());
            } else if (StrUtil.contains(result, "invalid proxy type")) {
                mqttTransportVerifyResult.setMqttTransportCode(FacilityRemoteStatus.INVALID_PROXY_TYPE.getCode());
                mqttTransportVerifyResult.setMqttTransportMsg(FacilityRemoteStatus.INVALID_PROXY_TYPE.getMessage());
            } else if (StrUtil.contains(result, "doesn't match token")) {
                mqttTransportVerifyResult.setMqttTransportCode(FacilityRemoteStatus.TOKEN_NOT_MATCH.getCode());
                mqttTransportVerifyResult.setMqttTransportMsg(FacilityRemoteStatus.TOKEN_NOT_MATCH.getMessage());
            } else {
                mqttTransportVerifyResult.setMqttTransportCode(FacilityRemoteStatus.DEFAULT.getCode());
                mqttTransportVerifyResult.setMqttTransportMsg(FacilityRemoteStatus.DEFAULT.getMessage());
            }
        }
    }

    /**
     * Builds the upstream reply from the cached registration's identity, secret and token, the
     * clientVersion, and the result code and message, then adds every remote param. putAll runs
     * last, so a remote param with the same key as an earlier entry replaces it.
     */
    private MqttStandardMessage generateMessage(FacilityRegisterInfo facilityRegisterInfo, String sign, FacilityRemoteParams facilityRemoteParams,
                                                MqttTransportVerifyResult mqttTransportVerifyResult,
                                                MqttTransportParams mqttTransportParams) {
        Map<String, Object> data = MapUtil.builder(new HashMap<String, Object>())
                .put("tenantId", facilityRegisterInfo.getTenantId())
                .put("productId", facilityRegisterInfo.getProductId())
                .put("deviceId", facilityRegisterInfo.getFacilityCode())
                .put("secret", facilityRegisterInfo.getSecretKey())
                .put("token", facilityRegisterInfo.getToken())
                .put("clientVersion", clientVersion)
                .put("code", mqttTransportVerifyResult.getMqttTransportCode())
                .put("msg", mqttTransportVerifyResult.getMqttTransportMsg())
                .putAll(BeanUtil.beanToMap(facilityRemoteParams)).build();
        // functionItem remote and subFunctionItem start are used for failed starts too. createTime
        // reuses the incoming timestamp, the value the sign was generated from, and each reply
        // gets a random UUID as its ID.
        return MqttStandardMessage.builder()
                .functionItem("remote")
                .subFunctionItem("start")
                .createTime(mqttTransportParams.getTimestamp())
                .sign(sign)
                .ID(UUID.randomUUID().toString())
                .data(data)
                .build();
    }

    /**
     * Returns true when the message must be dropped, either because the sign cannot be generated
     * or because it differs from the received one; false means the signs matched.
     */
    private static boolean verifySign(MqttStandardMessage params, MqttTransportParams mqttTransportParams) {
        String downSign = params.getSign();
        String generateSign;
        try {
            generateSign = SaltedSHA256Util.generateSign(mqttTransportParams);
        } catch (NoSuchAlgorithmException e) {
            log.error("盐加密失败!!!", e);
            return true;
        }
        if (!StrUtil.equals(downSign, generateSign)) {
            log.info("签名不一致，消息被篡改!!!");
            return true;
        }
        return false;
    }

    /**
     * Every property name is replaced literally wherever it appears in the template, and values
     * must be Strings or null because they are cast. With proxyName set to my'box, the text
     * proxyName becomes 'my'"'"'box'.
     */
    private String replacePlaceholders(String template, Map<String, Object> replacements) {
        for (Map.Entry<String, Object> entry : replacements.entrySet()) {
            String placeholder = entry.getKey();
            String replacement = (String) entry.getValue();
            template = template.replace(placeholder, shellQuote(replacement));
        }
        return template;
    }

    /**
     * Wraps the value in single quotes. Each embedded quote is closed, emitted inside double
     * quotes and reopened, so O'x becomes 'O'"'"'x', and null gives ''.
     */
    private static String shellQuote(String value) {
        return "'" + StrUtil.nullToEmpty(value).replace("'", "'\"'\"'") + "'";
    }

    /**
     * Stores the server's expirationTime only when it is present, non-zero and different from the
     * stored one. Any failure here, such as a stored registration without an expiration date, is
     * logged and swallowed.
     */
    private void updateExpirationTime(FacilityRegisterInfo facilityRegisterInfo, JSONObject data) {
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the RegisterInfo is empty.");
            return;
        }

        try {
            Long expirationTime = data.getLong("expirationTime");
            if (Objects.nonNull(expirationTime) && expirationTime != 0
                    && expirationTime != facilityRegisterInfo.getRegisterExpirationTime().getTime()) {
                log.info("receive expirationTime {}  facilityRegisterInfo.getRegisterExpirationTime(): {} update RegisterExpirationTime", expirationTime, facilityRegisterInfo.getRegisterExpirationTime().getTime());
                facilityRegisterInfo.setRegisterExpirationTime(new Date(expirationTime));
                facilityRegisterInfoService.updateFacilityRegisterTokenInfo(facilityRegisterInfo);
            }
        } catch (Exception e) {
            log.error("update expirationTime error.", e);
        }
    }

    /**
     * Stores the token from a normal heartbeat and stamps tokenUpdateTime with now;
     * handleAuthAbnormal measures its 15-day window from this stamp.
     */
    private void updateCacheToken(FacilityRegisterInfo facilityRegisterInfo, JSONObject data) {
        if (Objects.isNull(facilityRegisterInfo)) {
            log.warn("the RegisterInfo is empty.");
            return;
        }
        String token = data.getStr("token");
        facilityRegisterInfo.setToken(token);
        facilityRegisterInfo.setTokenUpdateTime(new Date());
        facilityRegisterInfoService.updateFacilityRegisterTokenInfo(facilityRegisterInfo);
    }

    private void reSendRegister(FacilityRegisterInfo facilityRegisterInfo) {
        log.info("重新注册...");
        importService.sendRegister(facilityRegisterInfo);
    }

    /**
     * With no cached registration, the MQTT client is cleaned up. An expired authorization is
     * handled entirely by isAuthExpired. Otherwise the status becomes IPC_FAILURE_IN_LINK, and a
     * failure is reported once the last token update is more than 15 days old: a token stamped on
     * day 0 and an abnormal heartbeat on day 16 trigger it, while one on day 10 does not.
     */
    private void handleAuthAbnormal(FacilityRegisterInfo facilityRegisterInfo) {
        if (Objects.isNull(facilityRegisterInfo)) {
            pahoMqttServiceLauncher.cleanTbClient();
            return;
        }
        if (this.isAuthExpired(facilityRegisterInfo)) {
            return;
        }
        facilityRegisterInfo.setRegisterCode(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getCode());
        facilityRegisterInfo.setRegisterMsg(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getMessage());
        facilityRegisterInfoService.updateFacilityRegisterStatusInfo(facilityRegisterInfo);
        if (DateUtil.offsetDay(facilityRegisterInfo.getTokenUpdateTime(), 15).before(new Date())) {
            log.warn("No normal heartbeat for more than 15 days.");
            importService.dealRegisterFail(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getMessage(), FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getCode());
        }
    }

    /**
     * Returns true when the expiration lies in the past. Within 15 days after expiry, the status
     * becomes IPC_AUTHORIZATION_EXPIRED with the deadline formatted into its message; after that,
     * an overdue registration failure is reported. For example, with expiry on day 0 the message
     * on day 10 names day 15, and on day 20 the failure is reported. A missing expiration counts
     * as not expired.
     */
    private boolean isAuthExpired(FacilityRegisterInfo facilityRegisterInfo) {
        Date expirationTime = facilityRegisterInfo.getRegisterExpirationTime();
        if (Objects.isNull(expirationTime)) {
            log.warn("the register info is abnormal.");
            return false;
        }
        Date today = new Date();
        if (expirationTime.before(today)) {
            log.warn("Authorization expired.");
            if (DateUtil.offsetDay(expirationTime, 15).after(today)) {
                facilityRegisterInfo.setRegisterCode(FacilityRegisterStatus.IPC_AUTHORIZATION_EXPIRED.getCode());
                facilityRegisterInfo.setRegisterMsg(String.format(FacilityRegisterStatus.IPC_AUTHORIZATION_EXPIRED.getMessage(), DateUtil.offsetDay(expirationTime, 15)));
                facilityRegisterInfoService.updateFacilityRegisterStatusInfo(facilityRegisterInfo);
            } else {
                importService.dealRegisterFail(FacilityRegisterStatus.IPC_AUTHORIZATION_OVER_DUE.getMessage(), FacilityRegisterStatus.IPC_AUTHORIZATION_OVER_DUE.getCode());
            }
            return true;
        }
        return false;
    }

    /**
     * Same topic scheme as registration but ending in attributes/up; nothing is returned, and
     * delivery is only logged and counted.
     */
    @Override
    public void uploadDeviceAttributes(List<KvEntry> attributes, FacilityRegisterInfo facilityRegisterInfo) {
        int msgId = mqttServiceContext.getMsgIdSeq().incrementAndGet();
        ObjectNode node = JsonTools.newNode();
        attributes.forEach(kv -> JsonTools.putToNode(node, kv));
        int packSize = attributes.size();
        String topic = COMMON_SEPARATOR
                + (ObjectUtil.isEmpty(facilityRegisterInfo.getTenantId()) ? "default" : Long.toString(facilityRegisterInfo.getTenantId()))
                + COMMON_SEPARATOR
                + (ObjectUtil.isEmpty(facilityRegisterInfo.getCustomerId()) ? "default" : Long.toString(facilityRegisterInfo.getCustomerId()))
                + COMMON_SEPARATOR
                + Long.toString(facilityRegisterInfo.getProductId())
                + COMMON_SEPARATOR
                + facilityRegisterInfo.getFacilityCode()
                + COMMON_SEPARATOR
                + DEVICE_ATTRIBUTES_UPLOAD_TOPIC;
        persistMessage(topic, msgId, JsonTools.toNodeBytes(node), message -> {
            log.debug("[{}] Device attr were delivered!", msgId);
            attributesCount.addAndGet(packSize);
        }, error -> log.warn("[{}] Failed to report device event!", msgId, error));
    }

    /**
     * Same topic scheme ending in service/up; the delivery future is returned to the caller.
     */
    @Override
    public MqttDeliveryFuture onDeviceRemoteUpdate(List<KvEntry> attributes, FacilityRegisterInfo facilityRegisterInfo) {
        int msgId = mqttServiceContext.getMsgIdSeq().incrementAndGet();
        log.trace("[{}] Updating device event: {}", msgId, attributes);
        ObjectNode node = JsonTools.newNode();
        attributes.forEach(kv -> JsonTools.putToNode(node, kv));
        int packSize = attributes.size();
        String tenantId = ObjectUtil.isEmpty(facilityRegisterInfo.getTenantId()) ? "default" : Long.toString(facilityRegisterInfo.getTenantId());
        String customerId = ObjectUtil.isEmpty(facilityRegisterInfo.getCustomerId()) ? "default" : Long.toString(facilityRegisterInfo.getCustomerId());
        String productId = Long.toString(facilityRegisterInfo.getProductId());
        String facilityId = facilityRegisterInfo.getFacilityCode();
        String topic = COMMON_SEPARATOR
                + tenantId
                + COMMON_SEPARATOR
                + customerId
                + COMMON_SEPARATOR
                + productId
                + COMMON_SEPARATOR
                + facilityId
                + COMMON_SEPARATOR + DEVICE_SERVICE_UP_TOPIC;
        return persistMessage(topic, msgId, JsonTools.toNodeBytes(node), message -> {
            log.debug("[{}] Device event were delivered!", msgId);
            attributesCount.addAndGet(packSize);
        }, error -> log.warn("[{}] Failed to report device event!", msgId, error));
    }

    public MqttServiceContext getMqttServiceContext() {
        return mqttServiceContext;
    }

    // 生成frpc .toml配置文件的实用工具类
    private static class FrpcConfigGenerator {
        /**
         * One proxies entry of the TOML file; its field names become the keys of that entry.
         */
        public static class Proxy {
            // 代理名称
            public String name;

            /**
             * Proxy protocol, taken from remoteType.
             */
            public String type;

            /**
             * Local address; buildFrpcTomlFile always sets 127.0.0.1.
             */
            public String localIP;

            public int localPort;

            /**
             * Port exposed on the server, taken from realRemotePort.
             */
            public int remotePort;

            public Proxy(final String name, final String type, final String localIP, final int localPort,
                         final int remotePort) {
                this.name = name;
                this.type = type;
                this.localIP = localIP;
                this.localPort = localPort;
                this.remotePort = remotePort;
            }
        }

        /**
         * Top-level document handed to TomlWriter.
         */
        public static class FrpcConfig {
            // 中转服务器的IP地址
            public String serverAddr;

            // 中转服务器的代理端口
            public int serverPort;

            // 身份验证
            public Auth auth;

            // 代理列表
            public List<Proxy> proxies;

            public FrpcConfig(final String serverAddr, final int serverPort, final Auth auth,
                              final List<Proxy> proxies) {
                this.serverAddr = serverAddr;
                this.serverPort = serverPort;
                this.auth = auth;
                this.proxies = proxies;
            }

            /**
             * Written as the auth table; buildFrpcTomlFile sets method to token.
             */
            public static class Auth {
                // 身份验证方法
                public String method;

                // token
                public String token;

                public Auth(final String method, final String token) {
                    this.method = method;
                    this.token = token;
                }
            }
        }
    }
}
