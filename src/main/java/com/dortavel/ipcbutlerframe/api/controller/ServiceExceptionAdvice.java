package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * The services of these controllers refuse a request by throwing ServiceException or
 * IllegalArgumentException with a message for the user (e.g. "任务已存在"): the answer is a failed
 * Result carrying that message.
 */
@RestControllerAdvice(assignableTypes = {BackupController.class, SoftwareInstallController.class})
public class ServiceExceptionAdvice {

    private static final Logger log = LoggerFactory.getLogger(ServiceExceptionAdvice.class);

    @ExceptionHandler({ServiceException.class, IllegalArgumentException.class})
    public Result<Object> handleRefusal(RuntimeException e) {
        log.warn("request refused: {}", e.getMessage());
        return Result.fail(e.getMessage());
    }
}
