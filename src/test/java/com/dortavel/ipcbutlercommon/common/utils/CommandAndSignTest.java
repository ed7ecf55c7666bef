/*
 * Checks the Linux command helper and the request signer. Command lines run through a shell and
 * return their output lines in order, and the timeout variant gives up with what it has read so
 * far. The sign is a deterministic SHA-256 hex text bound to each transport field.
 */
package com.dortavel.ipcbutlercommon.common.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttTransportParams;

class CommandAndSignTest {

    @Test
    @EnabledOnOs(OS.LINUX)
    void aShellCommandLineReturnsItsOutputLines() {
        // The pipe, && and command substitution all work, so the string is handed to a shell; the
        // lines arrive sorted by sort and then the echo.
        assertThat(CommandExecutionUtil.executeLinuxCommand("printf 'b\\nc\\na\\n' | sort && echo \"n=$(echo 3)\""))
                .containsExactly("a", "b", "c", "n=3");
    }

    @Test
    @EnabledOnOs(OS.LINUX)
    void theTimeoutVariantReturnsTheLinesSoFarWhenTheCommandOutlivesIt() {
        long start = System.nanoTime();
        // With a 1 s limit, the 6 s sleep is cut short; 4 s leaves slack while still failing if
        // the helper waited for the command to end.
        List<String> lines = CommandExecutionUtil.executeLinuxCommandWaitTimeout("echo started; sleep 6", 1);
        assertThat((System.nanoTime() - start) / 1_000_000L).isLessThan(4000L);
        assertThat(lines).containsExactly("started");
    }

    @Test
    void theSignChangesWhenAnySignedFieldChanges() throws Exception {
        String base = SaltedSHA256Util.generateSign(params(p -> { }));
        // 64 lowercase hex digits is the length of a SHA-256 digest, and equal input gives an
        // equal sign.
        assertThat(base).matches("[0-9a-f]{64}").isEqualTo(SaltedSHA256Util.generateSign(params(p -> { })));
        List<Consumer<MqttTransportParams>> changes = List.of(
                p -> p.setProductId("product2"), p -> p.setDeviceId("device2"), p -> p.setSecret("secret2"),
                p -> p.setSalt("salt2"), p -> p.setToken("token2"), p -> p.setTimestamp(1700000000001L));
        for (Consumer<MqttTransportParams> change : changes) {
            assertThat(SaltedSHA256Util.generateSign(params(change))).isNotEqualTo(base);
        }
    }

    private static MqttTransportParams params(Consumer<MqttTransportParams> change) {
        // Building a new object on each call keeps one change from leaking into the next.
        MqttTransportParams params = new MqttTransportParams("product", "device", "secret", "salt", "token", 1700000000000L);
        change.accept(params);
        return params;
    }
}
