package com.dortavel.ipcbutlercommon.common.entity.mqttmsg.heartbeat;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The result codes (data.code) of the platform's heartbeat reply.
 */
@Getter
@AllArgsConstructor
public enum FacilityHeartbeatStatus {

    /**
     * Heartbeat accepted; the reply carries the current token.
     */
    NORMAL(200),
    /**
     * The facility is not authorised (any more).
     */
    AUTH_ABNORMAL(401),
    /**
     * The sign of the heartbeat did not verify.
     */
    SALT_ENCRYPT_FAIL(402),
    /**
     * The token of the heartbeat is not valid.
     */
    INVALID_TOKEN(403),
    /**
     * The facility clock differs too much from the platform's.
     */
    CLOCK_ABNORMAL(404),
    /**
     * The device identifier does not match the registration.
     */
    IDENTIFIER_ABNORMAL(405),
    /**
     * Any other code.
     */
    UNDEFINED(-1);

    private final int code;

    /**
     * @return the status with this code, UNDEFINED when none has it (never null)
     */
    public static FacilityHeartbeatStatus getHeartbeatStatusByCode(int code) {
        for (FacilityHeartbeatStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNDEFINED;
    }
}
