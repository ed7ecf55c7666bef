/*
 * Persists incident recall records through IncidentRecallMapper. Most methods pass their arguments
 * straight through and return the mapper's result. The exception is the EventMessage overload,
 * which converts an event into a record before inserting it. ImportServiceImpl.initData calls
 * deleteAllIncidentRecall when it wipes policy data.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.date.DateUtil;

import com.dortavel.ipcbutlercommon.common.entity.IncidentRecall;
import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.api.mapper.IncidentRecallMapper;
import com.dortavel.ipcbutlerframe.api.service.IIncidentRecallService;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class IncidentRecallServiceImpl implements IIncidentRecallService {

    @Resource
    private IncidentRecallMapper incidentRecallMapper;

    @Override
    public IncidentRecall getIncidentRecallById(Integer id) {
        return incidentRecallMapper.getIncidentRecallById(id);
    }

    @Override
    public IncidentRecall getIncidentRecall() {
        return incidentRecallMapper.getIncidentRecall();
    }

    @Override
    public List<IncidentRecall> getIncidentRecallList(Long startTime, Long endTime) {
        return incidentRecallMapper.getIncidentRecallList(startTime, endTime);
    }

    @Override
    public Integer addIncidentRecall(IncidentRecall incidentRecall) {
        return incidentRecallMapper.addIncidentRecall(incidentRecall);
    }

    @Override
    public Integer updateIncidentRecall(IncidentRecall incidentRecall) {
        return incidentRecallMapper.updateIncidentRecall(incidentRecall);
    }

    @Override
    public Integer deleteIncidentRecallById(Integer id) {
        return incidentRecallMapper.deleteIncidentRecallById(id);
    }

    /**
     * getParams must be an EventMessageDetail; any other type fails the cast. init is called
     * before the detail is read. collectionTime becomes upsertTime, read as epoch milliseconds by
     * DateUtil.date, and a missing report level defaults to HIGH. The record is saved through the
     * IncidentRecall overload, so the insert count is dropped.
     */
    @Override
    public void addIncidentRecall(EventMessage eventMessage) {
        EventMessage.EventMessageDetail eventMessageDetail = (EventMessage.EventMessageDetail) eventMessage.getParams();
        eventMessageDetail.init();
        Long collectionTime = (Long) eventMessageDetail.get("collectionTime");

        addIncidentRecall(IncidentRecall.builder()
                .name(eventMessageDetail.getReportIncidentName())
                .outlierDesc(eventMessageDetail.getOutlierDesc())
                .upsertTime(DateUtil.date(collectionTime))
                .warningLevel(Objects.isNull(eventMessageDetail.getReportIncidentLevel()) ? IncidentLevelEnum.HIGH.getLevel() : eventMessageDetail.getReportIncidentLevel().getLevel())
                .build());
    }

    /**
     * The cutoff is passed on unchanged; the mapper's query decides which rows count as expired.
     */
    @Override
    public void deleteExpiredIncidentRecall(Long expirationTime) {
        incidentRecallMapper.deleteExpiredIncidentRecall(expirationTime);
    }

    @Override
    public void deleteAllIncidentRecall() {
        incidentRecallMapper.deleteAllIncidentRecall();
    }
}
