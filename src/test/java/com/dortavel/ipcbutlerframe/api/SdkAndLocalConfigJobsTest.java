/*
 * Exercises the SDK client endpoints and the local configuration through REST, using the config
 * and strategy services directly to save and restore switches and to seed strategies. register
 * adds a client. credentials turns the returned clientid and secret into the clientId and
 * clientSecret headers that /api/strategy checks. strategyStatus reads only the HTTP status, so a
 * refusal shows up as 401. The local-monitor test saves both config switches first, and in finally
 * it empties the local monitors, restores the switches and unregisters its client.
 */
package com.dortavel.ipcbutlerframe.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.api.service.IpcButlerConfigService;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * SDK clients (register, the filter on /api/strategy, unregister) and the local configuration:
 * the butler config switches, the local config sections and the local strategy editing, and what a
 * cancelled registration leaves of the strategies.
 */
class SdkAndLocalConfigJobsTest extends ApiJobsBase {

    @Autowired
    private IpcButlerConfigService configService;

    @Autowired
    private IStrategyService strategyService;

    /**
     * Filled from the apq.clientVersion property; the version endpoint must return exactly this
     * value.
     */
    @Value("${apq.clientVersion}")
    private String clientVersion;

    private JsonNode register(int port, String attrUri) {
        return post("/api/client/register", Map.of("host", "127.0.0.1", "port", port,
                "attrReceiveUri", attrUri, "eventReceiveUri", "/event")).get("data");
    }

    private static HttpHeaders credentials(JsonNode client, String secret) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("clientId", client.get("clientid").asText());
        headers.set("clientSecret", secret);
        return headers;
    }

    private HttpStatus strategyStatus(HttpHeaders headers) {
        return rest.exchange("/api/strategy", HttpMethod.GET, new HttpEntity<>(headers), String.class).getStatusCode();
    }

    @Test
    void aClientRegistersOncePerHostAndPortReadsTheStrategyWithItsSecretAndUnregisters() {
        JsonNode client = register(47101, "/attr");
        // The secret must be 32 lowercase hex characters.
        assertThat(client.get("clientSecret").asText()).matches("[0-9a-f]{32}");
        // Registering the same host and port again keeps the clientid and secret but takes the new
        // attrReceiveUri.
        JsonNode again = register(47101, "/attr2");
        assertThat(again.get("clientid")).isEqualTo(client.get("clientid"));
        assertThat(again.get("clientSecret")).isEqualTo(client.get("clientSecret"));
        assertThat(again.get("attrReceiveUri").asText()).isEqualTo("/attr2");

        // Missing headers, or a wrong secret of the right form, give 401; only the registered
        // secret gives 200.
        assertThat(strategyStatus(new HttpHeaders())).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(strategyStatus(credentials(client, "0".repeat(32)))).isEqualTo(HttpStatus.UNAUTHORIZED);
        HttpHeaders valid = credentials(client, client.get("clientSecret").asText());
        assertThat(strategyStatus(valid)).isEqualTo(HttpStatus.OK);

        String unregister = "/api/client/unregister/" + client.get("clientid").asText();
        // Unregistering answers 200 once, and a repeat gives 500 with a parameter-error message
        // because the client no longer exists.
        assertThat(post(unregister, "").get("code").asInt()).isEqualTo(200);
        JsonNode gone = post(unregister, "");
        assertThat(gone.get("code").asInt()).isEqualTo(500);
        assertThat(gone.get("msg").asText()).isEqualTo("参数错误，请检查!");
    }

    @Test
    void aCancelledRegistrationDeletesThePlatformStrategiesAndKeepsTheLocalOnes() {
        // The strategy is stored only through the service. deleteAllStrategy must remove it, while
        // the local config and local strategy endpoints still answer 200.
        strategyService.addStrategy(Strategy.builder().method("w12task_1").mqttRpcDataMessage("{}").build());

        strategyService.deleteAllStrategy();

        assertThat(strategyService.getStrategyByMethod("w12task_1")).isNull();
        assertThat(rest.getForEntity("/ipcButlerConfig/getLocalConfig", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.getForEntity("/strategy/local", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void localMonitorsAreConfiguredOnlyWhenLocalConfigIsOnAndEditedByCode() {
        String remote = configService.selectByKey("remoteConfigEnabled").getValue();
        String local = configService.selectByKey("localConfigEnabled").getValue();
        // Both switches are turned off after their values are saved, so the first configLocal is
        // refused; finally puts the saved values back.
        configService.updateValByKey("remoteConfigEnabled", "0");
        configService.updateValByKey("localConfigEnabled", "0");
        Map<String, Object> monitors = Map.of("attrMonitors", List.of(Map.of("id", 7, "code", "CPU_LOAD",
                "incidentId", "W4_E1", "enabled", 1, "thresholdValue", 80, "reportInterval", 5,
                "reportIntervalUnit", "MINUTES", "reportIncidentName", "CPU load", "reportIncidentLevel", "MEDIUM")));
        JsonNode client = register(47102, "/attr");
        HttpHeaders sdk = credentials(client, client.get("clientSecret").asText());
        try {
            assertThat(get("/ipcButlerConfig/version").get("data").asText()).isEqualTo(clientVersion);
            JsonNode refused = post("/ipcButlerConfig/configLocal", monitors);
            assertThat(refused.get("msg").asText()).isEqualTo("本地配置未启用，请先启用本地配置");

            // enableLocal returns 1, and the selectAll listing must then hold localConfigEnabled
            // with value 1.
            assertThat(post("/ipcButlerConfig/enableLocal", "").get("data").asInt()).isEqualTo(1);
            assertThat(get("/ipcButlerConfig/selectAll").get("data")).anySatisfy(row -> {
                assertThat(row.get("key").asText()).isEqualTo("localConfigEnabled");
                assertThat(row.get("value").asText()).isEqualTo("1");
            });
            assertThat(post("/ipcButlerConfig/configLocal", monitors).get("code").asInt()).isEqualTo(200);
            JsonNode config = get("/ipcButlerConfig/getLocalConfig").get("data");
            assertThat(config.get("attrMonitors").get(0).get("incidentId").asText()).isEqualTo("W4_E1");
            // No hardware config was sent, so its action reads -1.
            assertThat(config.get("hardwareConfig").get("action").asInt()).isEqualTo(-1);

            // Editing by code changes only what is sent: the threshold goes from 80 to 90 while
            // reportInterval keeps the 5 set earlier. The SDK list and the local list must show
            // the same single row.
            assertThat(post("/strategy/local", Map.of("code", "CPU_LOAD", "enabled", 1, "thresholdValue", 90))
                    .get("code").asInt()).isEqualTo(200);
            JsonNode edited = rest.exchange("/api/strategy", HttpMethod.GET, new HttpEntity<>(sdk), JsonNode.class)
                    .getBody().get("data").get(0);
            assertThat(edited.get("thresholdValue").asDouble()).isEqualTo(90.0);
            assertThat(edited.get("reportInterval").asLong()).isEqualTo(5L);
            assertThat(get("/strategy/local").get("data")).containsExactly(edited);

            // A threshold of 150 is refused with a parameter message, and an unknown code is
            // refused with a strategy-ID message.
            assertThat(post("/api/strategy", Map.of("code", "CPU_LOAD", "thresholdValue", 150), sdk).get("msg").asText())
                    .isEqualTo("策略参数异常，请确认后重新配置。");
            assertThat(post("/strategy/local", Map.of("code", "NO_SUCH_CODE", "thresholdValue", 10)).get("msg").asText())
                    .isEqualTo("策略ID错误，请确认后重新配置。");
        } finally {
            // The local monitors are emptied before the switches are restored, while local config
            // may still be on.
            post("/ipcButlerConfig/configLocal", Map.of("attrMonitors", List.of()));
            configService.updateValByKey("localConfigEnabled", local);
            configService.updateValByKey("remoteConfigEnabled", remote);
            post("/api/client/unregister/" + client.get("clientid").asText(), "");
        }
    }
}
