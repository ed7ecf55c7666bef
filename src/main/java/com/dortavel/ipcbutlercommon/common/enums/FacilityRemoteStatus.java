/*
 * Pairs each remote tunnel outcome with a numeric code and a Chinese display message: 200 for
 * success, 500 for general failure, and 501 to 504 for specific refusals.
 */
package com.dortavel.ipcbutlercommon.common.enums;

/**
 * Outcome of opening the remote-access tunnel, read from the tunnel client's output.
 */
public enum FacilityRemoteStatus {

    SUCCESS(200, "远程连接建立成功"),
    /**
     * DEFAULT carries the failure code 500 and a failure message.
     */
    DEFAULT(500, "远程连接建立失败"),
    PROXY_NAME_ALREADY_EXISTS(501, "代理名称已存在"),
    REMOTE_PORT_ALREADY_USED(502, "远程端口已被占用"),
    INVALID_PROXY_TYPE(503, "代理类型无效"),
    TOKEN_NOT_MATCH(504, "令牌不匹配");

    private final int code;

    private final String message;

    FacilityRemoteStatus(int code, String message) {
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
