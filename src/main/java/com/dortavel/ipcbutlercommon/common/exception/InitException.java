package com.dortavel.ipcbutlercommon.common.exception;

/**
 * A component could not be initialised.
 */
public class InitException extends RuntimeException {

    public InitException(String message) {
        super(message);
    }
}
