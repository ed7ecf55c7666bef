/*
 * Declares importing authorization data from an uploaded file, sending a registration,
 * initializing data, sending attribute specifications and handling a failed registration.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;

import org.springframework.web.multipart.MultipartFile;

public interface IImportService
{
    /**
     * The upload arrives as a Spring MultipartFile; the result is a Result, and checked exceptions
     * may propagate.
     */
    Result importAuthorizationData(MultipartFile file) throws Exception;

    Boolean sendRegister(FacilityRegisterInfo registerInfo);

    void initData(String datacomponent);

    void sendAttributesSpecifications();

    /**
     * Keyed by the registration request id together with a message id.
     */
    void dealRegisterFail(String requestId, Integer msgId);
}
