package com.dortavel.ipcbutlercommon.common.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reachability checks.
 */
public final class VerificationUtil {

    private static final Logger log = LoggerFactory.getLogger(VerificationUtil.class);

    /**
     * Connect timeout of the TCP check, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private VerificationUtil() {
    }

    /**
     * Checks that a TCP connection to host:port can be opened (it is closed at once).
     *
     * @return true when the connection was accepted within 3 seconds; false on refusal, timeout,
     * an unknown host or an invalid port
     */
    public static boolean isConnNetworkNormal(String host, int port) {
        if (host == null || host.isBlank() || port < 0 || port > 65535) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host.trim(), port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            log.warn("tcp connect to {}:{} failed: {}", host, port, e.getMessage());
            return false;
        }
    }
}
