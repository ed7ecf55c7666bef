package com.dortavel.ipcbutlercommon.http;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of an HTTP call made by {@link HttpService}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResponseResult {

    /**
     * True when the server answered 2xx (and, for a download, the whole file was saved).
     */
    private boolean success;

    /**
     * The HTTP status code, or -1 when no answer was received.
     */
    private int code;

    /**
     * The response body; for a download the saved file's path, {@value HttpService#CANCEL_SUCCESS}
     * when it was cancelled; the error text when the call failed.
     */
    private String result;

    /**
     * Response headers (first value of each), looked up case-insensitively, e.g. "ETag".
     */
    private Map<String, String> headers;
}
