/*
 * Declares CRUD operations on SoftwareTemplate records, plus lookup by a request id string and
 * removal of all records.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareTemplate;

import java.util.List;

/**
 * <p>
 * 接收cmdb下发的模板 服务类
 * </p>
 *
 */
public interface ISoftwareTemplateService {

    SoftwareTemplate getSoftwareTemplateById(Integer id);

    SoftwareTemplate getSoftwareTemplate();

    List<SoftwareTemplate> getSoftwareTemplateList();

    Integer addSoftwareTemplate(SoftwareTemplate softwareTemplate);

    Integer updateSoftwareTemplate(SoftwareTemplate softwareTemplate);

    Integer deleteSoftwareTemplateById(Integer id);

    /**
     * The lookup key is a String requestId, not the Integer primary key.
     */
    SoftwareTemplate getSoftwareTemplateByRequestId(String requestId);

    /**
     * Takes no argument and returns nothing.
     */
    void deleteAllSoftwareTemplate();

}
