package com.dortavel.ipcbutlercommon.common.entity.api;

import com.dortavel.ipcbutlercommon.common.enums.ResultCodeEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response body of the REST API: a code, a message and the data.
 *
 * @name: Result
 * @package: com.dortavel.ipcbutlercommon.common.entity.api
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

    private Integer code;

    private String msg;

    private T data;

    public static <T> Result<T> ok() {
        return build(null, ResultCodeEnum.SUCCESS);
    }

    public static <T> Result<T> ok(T data) {
        return build(data, ResultCodeEnum.SUCCESS);
    }

    public static <T> Result<T> fail() {
        return build(null, ResultCodeEnum.FAIL);
    }

    /**
     * A failure whose message is the given text.
     */
    public static <T> Result<T> fail(String msg) {
        Result<T> result = build(null, ResultCodeEnum.FAIL);
        result.setMsg(msg);
        return result;
    }

    /**
     * A failure carrying data.
     */
    public static <T> Result<T> fail(T data) {
        return build(data, ResultCodeEnum.FAIL);
    }

    public static <T> Result<T> build(T data, ResultCodeEnum resultCode) {
        return new Result<>(resultCode.getCode(), resultCode.getMessage(), data);
    }

    /**
     * Sets the message.
     *
     * @return this result
     */
    public Result<T> msg(String msg) {
        this.msg = msg;
        return this;
    }
}
