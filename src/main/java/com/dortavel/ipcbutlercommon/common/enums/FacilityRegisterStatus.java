package com.dortavel.ipcbutlercommon.common.enums;

/**
 * Registration state of this device with the platform, as kept in the registration record.
 * SUCCESS is the code the platform's register reply carries when it accepts the device (200).
 * The code is a primitive int so that comparisons with a boxed register code compare values.
 */
public enum FacilityRegisterStatus {

    SUCCESS(200, "设备注册成功"),
    DEFAULT(201, "设备注册中，等待平台响应"),
    SALT_ENCRYPTION_FAILED(601, "注册消息签名校验失败"),
    IPC_FAILURE_IN_LINK(602, "设备与平台的连接已失效"),
    /** message is a String.format template taking the date the service stops */
    IPC_AUTHORIZATION_EXPIRED(603, "设备授权已过期，将于%s停止服务"),
    IPC_AUTHORIZATION_OVER_DUE(604, "设备授权已过期超过15天，已停止服务");

    private final int code;

    private final String message;

    FacilityRegisterStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
