/*
 * Pairs each REST result outcome with a boxed Integer code and a Chinese default message: 200
 * success, 500 failure, 601 cancelled download.
 */
package com.dortavel.ipcbutlercommon.common.enums;

/**
 * Codes and default messages of the REST result wrapper.
 */
public enum ResultCodeEnum {

    SUCCESS(200, "成功"),
    FAIL(500, "失败"),
    DOWNLOAD_CANCELLED(601, "下载已取消");

    /**
     * Boxed Integer, so compare codes with equals; == on two separate boxes of 200 compares
     * references.
     */
    private final Integer code;

    private final String message;

    ResultCodeEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
