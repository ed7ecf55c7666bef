package com.dortavel.ipcbutlercommon.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import cn.hutool.core.util.HexUtil;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttTransportParams;

/**
 * Signatures of the messages exchanged with the platform: a salted SHA-256 digest.
 */
public final class SaltedSHA256Util {

    private static final String ALGORITHM = "SHA-256";

    private static final String SEPARATOR = ":";

    private SaltedSHA256Util() {
    }

    /**
     * Signs the params' productId, deviceId, secret, token and timestamp with their salt; the
     * same as {@link #generateSign(String, String, String, String, String, Long)}.
     */
    public static String generateSign(MqttTransportParams params) throws NoSuchAlgorithmException {
        return generateSign(params.getProductId(), params.getDeviceId(), params.getSecret(),
                params.getSalt(), params.getToken(), params.getTimestamp());
    }

    /**
     * SHA-256 over the salt's UTF-8 bytes followed by the UTF-8 bytes of
     * {@code productId:deviceId:secret:token:timestamp} (null values count as ""), as 64
     * lower-case hex characters. A change in any of the six values changes the sign.
     */
    public static String generateSign(String productId, String deviceId, String secret, String salt,
                                      String token, Long timestamp) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        digest.update(Objects.toString(salt, "").getBytes(StandardCharsets.UTF_8));
        String content = String.join(SEPARATOR,
                Objects.toString(productId, ""),
                Objects.toString(deviceId, ""),
                Objects.toString(secret, ""),
                Objects.toString(token, ""),
                Objects.toString(timestamp, ""));
        return HexUtil.encodeHexStr(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
    }
}
