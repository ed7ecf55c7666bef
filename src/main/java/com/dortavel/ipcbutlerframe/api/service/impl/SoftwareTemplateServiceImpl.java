/*
 * Passes each template query, insert, update and delete straight to SoftwareTemplateMapper, with
 * no checks, caching or transaction handling of its own; results and counts are returned exactly
 * as the mapper gives them.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareTemplate;
import com.dortavel.ipcbutlerframe.api.mapper.SoftwareTemplateMapper;
import com.dortavel.ipcbutlerframe.api.service.ISoftwareTemplateService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class SoftwareTemplateServiceImpl implements ISoftwareTemplateService {

    @Resource
    private SoftwareTemplateMapper softwareTemplateMapper;


    @Override
    public SoftwareTemplate getSoftwareTemplateById(Integer id) {
        return softwareTemplateMapper.getSoftwareTemplateById(id);
    }

    /**
     * The mapper's query decides which single template comes back when no criteria are given.
     */
    @Override
    public SoftwareTemplate getSoftwareTemplate() {
        return softwareTemplateMapper.getSoftwareTemplate();
    }

    @Override
    public List<SoftwareTemplate> getSoftwareTemplateList() {
        return softwareTemplateMapper.getSoftwareTemplateList();
    }

    @Override
    public Integer addSoftwareTemplate(SoftwareTemplate softwareTemplate) {
        return softwareTemplateMapper.addSoftwareTemplate(softwareTemplate);
    }

    @Override
    public Integer updateSoftwareTemplate(SoftwareTemplate softwareTemplate) {
        return softwareTemplateMapper.updateSoftwareTemplate(softwareTemplate);
    }

    @Override
    public Integer deleteSoftwareTemplateById(Integer id) {
        return softwareTemplateMapper.deleteSoftwareTemplateById(id);
    }

    /**
     * Looks a template up by its request id string, not by the numeric primary key.
     */
    @Override
    public SoftwareTemplate getSoftwareTemplateByRequestId(String requestId) {
        return softwareTemplateMapper.getSoftwareTemplateByRequestId(requestId);
    }

    /**
     * Clears every template row; the affected count is not returned.
     */
    @Override
    public void deleteAllSoftwareTemplate() {
        softwareTemplateMapper.deleteAllSoftwareTemplate();
    }
}
