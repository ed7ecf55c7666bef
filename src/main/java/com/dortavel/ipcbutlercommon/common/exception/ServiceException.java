package com.dortavel.ipcbutlercommon.common.exception;

/**
 * A service refused or failed a request; the message says why.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
