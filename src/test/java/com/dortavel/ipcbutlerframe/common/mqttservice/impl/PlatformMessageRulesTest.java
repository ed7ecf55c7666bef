/*
 * Unit tests that build MqttServiceImpl without Spring, set its mocked collaborators into fields
 * by reflection and then call init(). One stored registration (id 3, secret s3, token tok-0, code
 * 200) is returned by both registration getters. Messages enter as JSON strings through
 * onSystemMessage and onServiceMessage, built by signed() and heartbeat(). The last three tests
 * check the send buffers of the two MQTT contexts and the Paho sender thread on their own.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.eclipse.paho.mqttv5.client.MqttClientException;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

import cn.hutool.core.date.DateUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttPersistentMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.FacilityRegisterStatus;
import com.dortavel.ipcbutlercommon.common.utils.SaltedSHA256Util;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlercommon.pahomqtt.PahoMqttClient;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.dortavel.ipcbutlerframe.api.service.IImportService;
import com.dortavel.ipcbutlerframe.common.mqttservice.RpcCommandHandler;
import com.dortavel.ipcbutlerframe.common.mqttservice.context.MqttServiceContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.context.PahoMqttServiceContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.worker.PahoMqttMessageSender;

/**
 * The rules the platform's messages go through in MqttServiceImpl: the sign check of register,
 * cancelRegister and remote start, the heartbeat result codes and the RPC dispatch with its fallback;
 * and the send buffers of both MQTT links.
 */
class PlatformMessageRulesTest {

    private final IFacilityRegisterInfoService registerInfoService = mock(IFacilityRegisterInfoService.class);
    private final IImportService importService = mock(IImportService.class);
    private final IPahoMqttService pahoMqttService = mock(IPahoMqttService.class);
    private final RpcCommandHandler defaultHandler = mock(RpcCommandHandler.class);
    private final RpcCommandHandler remoteControlStartHandler = mock(RpcCommandHandler.class);
    /**
     * JUnit makes a new instance for each test method, so the service, the mocks and stored start
     * fresh every time.
     */
    private final MqttServiceImpl mqttService = new MqttServiceImpl();
    /**
     * The heartbeat test reads the service's changes from this very object, since both mocked
     * getters return it.
     */
    private final FacilityRegisterInfo stored = new FacilityRegisterInfo();

    @BeforeEach
    void setUp() {
        ReflectionTestUtils.setField(mqttService, "facilityRegisterInfoService", registerInfoService);
        ReflectionTestUtils.setField(mqttService, "importService", importService);
        ReflectionTestUtils.setField(mqttService, "pahoMqttService", pahoMqttService);
        ReflectionTestUtils.setField(mqttService, "rpcCommandDefaultHandler", defaultHandler);
        ReflectionTestUtils.setField(mqttService, "remoteControlStartHandler", remoteControlStartHandler);
        mqttService.init();
        stored.setId(3);
        stored.setSecretKey("s3");
        stored.setRegisterCode(200);
        stored.setToken("tok-0");
        stored.setTokenUpdateTime(new Date());
        // Same epoch-millis expiry that signed() puts into replies.
        stored.setRegisterExpirationTime(new Date(1861920000000L));
        when(registerInfoService.getFacilityRegisterInfo()).thenReturn(stored);
        when(registerInfoService.getCachedFacilityRegisterInfo()).thenReturn(stored);
    }

    @Test
    void aRegisterReplyIsStoredOnlyWithCode200AndTheSignOverItsData() throws Exception {
        // A valid reply: code 200 and a sign over the token it carries, computed with secret s3.
        mqttService.onSystemMessage("", signed("register", 200, "tok-1", "tok-1"));
        ArgumentCaptor<FacilityRegisterInfo> update = ArgumentCaptor.forClass(FacilityRegisterInfo.class);
        verify(registerInfoService).updateFacilityRegisterStatusInfo(update.capture());
        assertThat(update.getValue()).extracting(FacilityRegisterInfo::getId, FacilityRegisterInfo::getRegisterCode,
                FacilityRegisterInfo::getToken).containsExactly(3, 200, "tok-1");
        // The reply's expirationTime becomes the stored expiry.
        assertThat(update.getValue().getRegisterExpirationTime()).isEqualTo(new Date(1861920000000L));
        verify(importService).sendAttributesSpecifications();

        // signed over another token than the one it carries
        mqttService.onSystemMessage("", signed("register", 200, "tok-2", "tok-x"));
        // A sign mismatch reports SALT_ENCRYPTION_FAILED with its own message and code.
        verify(importService).dealRegisterFail(FacilityRegisterStatus.SALT_ENCRYPTION_FAILED.getMessage(),
                FacilityRegisterStatus.SALT_ENCRYPTION_FAILED.getCode());
        // A correctly signed reply with code 500 reports DEFAULT's message together with the
        // reply's own code.
        mqttService.onSystemMessage("", signed("register", 500, "tok-3", "tok-3"));
        verify(importService).dealRegisterFail(FacilityRegisterStatus.DEFAULT.getMessage(), 500);
        // Verify without times means exactly once, so neither failing reply wrote an update.
        verify(registerInfoService).updateFacilityRegisterStatusInfo(any());
    }

    @Test
    void aCancelRegisterActsOnlyWithAValidSign() throws Exception {
        // With the wrong sign no failure is reported.
        mqttService.onSystemMessage("", signed("cancelRegister", 200, "tok-1", "tok-x"));
        verify(importService, never()).dealRegisterFail(anyString(), anyInt());

        // With a valid sign the cancel is reported as IPC_FAILURE_IN_LINK.
        mqttService.onSystemMessage("", signed("cancelRegister", 200, "tok-1", "tok-1"));
        verify(importService).dealRegisterFail(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getMessage(),
                FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getCode());
    }

    @Test
    void aRemoteStartSignedWithTheStoredSecretAndWithoutTheFrpsProxyPortIsAnswered() throws Exception {
        long now = System.currentTimeMillis();
        // the message does not carry the secret, nor the frps port that only the Windows frpc uses
        Map<String, Object> data = Map.of("productId", "42", "deviceId", "F1", "token", "tok-1", "frpToken", "ft",
                "proxyName", "p1", "remoteType", "tcp", "localPort", "22", "realRemotePort", "6000",
                "frpsAddress", "127.0.0.1", "frpsSshListenPort", "1");
        // The data has no secret, so the sign is computed with the stored s3; the test passes when
        // the service answers with a remote service message.
        mqttService.onServiceMessage("", JSONUtil.toJsonStr(MqttStandardMessage.builder().functionItem("remote").subFunctionItem("start")
                .createTime(now).sign(SaltedSHA256Util.generateSign("42", "F1", "s3", "salt", "tok-1", now)).ID("id").data(data).build()));
        verify(pahoMqttService).upServiceMsg(argThat(m -> "remote".equals(m.getFunctionItem())));
    }

    @Test
    void heartbeatCodes() {
        // NORMAL: the token and the new expiry are stored
        mqttService.onSystemMessage("", heartbeat(200, "tok-2", 1861920001000L));
        assertThat(stored.getToken()).isEqualTo("tok-2");
        assertThat(stored.getRegisterExpirationTime()).isEqualTo(new Date(1861920001000L));
        verify(importService, never()).sendRegister(any());

        // SALT_ENCRYPT_FAIL and INVALID_TOKEN: register again
        mqttService.onSystemMessage("", heartbeat(402, null, 0));
        mqttService.onSystemMessage("", heartbeat(403, null, 0));
        // times(2) counts the 402 and 403 calls; the 200 call before them added none.
        verify(importService, times(2)).sendRegister(stored);

        // an unknown code changes nothing
        mqttService.onSystemMessage("", heartbeat(999, "tok-9", 0));
        assertThat(stored.getToken()).isEqualTo("tok-2");
        verify(importService, never()).dealRegisterFail(anyString(), anyInt());

        // AUTH_ABNORMAL with no normal heartbeat for more than 15 days: the link is given up
        stored.setTokenUpdateTime(DateUtil.offsetDay(new Date(), -16));
        mqttService.onSystemMessage("", heartbeat(401, null, 0));
        assertThat(stored.getRegisterCode()).isEqualTo(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getCode());
        verify(importService).dealRegisterFail(FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getMessage(),
                FacilityRegisterStatus.IPC_FAILURE_IN_LINK.getCode());
    }

    @Test
    void rpcsWithoutAHandlerOfTheirOwnGoToTheDefaultHandler() {
        // remote_control_accept goes to remoteControlStartHandler with 0, the requestId and the
        // pahoMqttService mock.
        mqttService.onServiceMessage("", "{\"method\":\"remote_control_accept\",\"params\":{},\"requestId\":\"r1\"}");
        verify(remoteControlStartHandler).handle(eq(0), eq("r1"), any(MqttRpcDataMessage.class), eq(pahoMqttService));

        // a task of the enum without an entry in the table, and a method the enum does not know
        mqttService.onServiceMessage("", "{\"method\":\"attrMonitor\",\"params\":[],\"requestId\":\"r2\"}");
        mqttService.onServiceMessage("", "{\"method\":\"noSuchMethod\",\"params\":{},\"requestId\":\"r3\"}");
        ArgumentCaptor<MqttRpcDataMessage> message = ArgumentCaptor.forClass(MqttRpcDataMessage.class);
        // Both fallbacks reach the default handler, in call order, with their method and
        // bizRequestId.
        verify(defaultHandler, times(2)).handle(eq(0), anyString(), message.capture(), eq(pahoMqttService));
        assertThat(message.getAllValues()).extracting(MqttRpcDataMessage::getMethod, MqttRpcDataMessage::getBizRequestId)
                .containsExactly(tuple("attrMonitor", "r2"),
                        tuple("noSuchMethod", "r3"));
    }

    @Test
    void theSendBufferKeepsTheNewest200Messages() {
        PahoMqttServiceContext context = new PahoMqttServiceContext();
        context.init();
        // Writes 201 messages, m0 to m200; with room for 200 the oldest, m0, is dropped and m1
        // comes first.
        for (int i = 0; i <= 200; i++) {
            context.persistMessage("t", "m" + i);
        }
        assertThat(context.getSendMessages()).hasSize(200).first().extracting(PahoMqttServiceContext.MqttCacheMessage::getMessage)
                .isEqualTo("m1");
    }

    @Test
    void aMessageQueuedWhileTheNettySendBufferIsTakenOutIsKept() throws Exception {
        MqttPersistentMessage first = MqttPersistentMessage.builder().topic("first").build();
        MqttPersistentMessage late = MqttPersistentMessage.builder().topic("late").build();
        // a producer adds "late" right after the sender has taken "first" out
        ConcurrentLinkedDeque<MqttPersistentMessage> buffer = new ConcurrentLinkedDeque<>() {
            private boolean added;

            @Override
            public Object[] toArray() {
                return taken(super.toArray());
            }

            @Override
            public MqttPersistentMessage poll() {
                return taken(super.poll());
            }

            private <T> T taken(T result) {
                // added makes the injection happen once.
                if (!added) {
                    added = true;
                    add(late);
                }
                return result;
            }
        };
        buffer.add(first);
        MqttServiceContext context = new MqttServiceContext();
        ReflectionTestUtils.setField(context, "sendBuffer", buffer);
        // Across two drains both messages must come out, in order, so nothing added during a drain
        // is lost.
        List<MqttPersistentMessage> sent = new ArrayList<>(context.getPersistentMessages());
        sent.addAll(context.getPersistentMessages());
        assertThat(sent).containsExactly(first, late);
    }

    @Test
    void aMessageWhosePublishFailsWhileConnectedIsSentAgain() throws Exception {
        PahoMqttServiceContext context = new PahoMqttServiceContext();
        context.init();
        PahoMqttClient client = mock(PahoMqttClient.class);
        when(client.isConnected()).thenReturn(true);
        // The first publish throws a client timeout and the second succeeds.
        doThrow(new MqttException(MqttClientException.REASON_CODE_CLIENT_TIMEOUT)).doNothing().when(client).publish("m", "t", false);
        context.setMqttClient(client);
        context.persistMessage("t", "m");
        // The real sender runs on its own thread; timeout(10_000) waits up to 10 s for the second
        // publish.
        Thread sender = new Thread(new PahoMqttMessageSender(context));
        sender.start();
        try {
            verify(client, timeout(10_000).times(2)).publish("m", "t", false);
        } finally {
            // The interrupt stops the sender thread even when the verify fails.
            sender.interrupt();
        }
    }

    /** a register or cancelRegister reply carrying the token, signed over signedToken */
    private static String signed(String functionItem, int code, String token, String signedToken) throws Exception {
        long now = System.currentTimeMillis();
        Map<String, Object> data = new HashMap<>(Map.of("code", code, "msg", "ok", "token", token,
                "expirationTime", 1861920000000L, "productId", "42", "deviceId", "F1", "secret", "s3"));
        // The sign is computed over signedToken while the data carries token, so passing two
        // different values breaks the sign check.
        return JSONUtil.toJsonStr(MqttStandardMessage.builder().functionItem(functionItem).subFunctionItem("").createTime(now)
                .sign(SaltedSHA256Util.generateSign("42", "F1", "s3", "salt", signedToken, now)).ID("id").data(data).build());
    }

    private static String heartbeat(int code, String token, long expirationTime) {
        // A HashMap because Map.of rejects null values and callers pass a null token.
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("token", token);
        data.put("expirationTime", expirationTime);
        return JSONUtil.toJsonStr(MqttStandardMessage.builder().functionItem("heartbeat").subFunctionItem("")
                .createTime(System.currentTimeMillis()).sign("").ID("id").data(data).build());
    }
}
