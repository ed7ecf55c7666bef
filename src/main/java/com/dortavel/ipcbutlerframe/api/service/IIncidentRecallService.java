/*
 * Declares storage operations for IncidentRecall records: lookup, time-range listing, add, update,
 * delete, and removal of expired or all entries.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.IncidentRecall;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;

import java.util.List;

/**
 * <p>
 * 历史事件表 服务类
 * </p>
 *
 */
public interface IIncidentRecallService {

    IncidentRecall getIncidentRecallById(Integer id);

    IncidentRecall getIncidentRecall();

    /**
     * Both bounds are boxed Longs, so null can be passed for either.
     */
    List<IncidentRecall> getIncidentRecallList(Long startTimeStampTs, Long endTimeStampTs);

    Integer addIncidentRecall(IncidentRecall incidentRecall);

    Integer updateIncidentRecall(IncidentRecall incidentRecall);

    Integer deleteIncidentRecallById(Integer id);
    /**
     * This overload takes an EventMessage and returns void, while the other addIncidentRecall
     * takes the entity and returns an Integer.
     */
    void addIncidentRecall(EventMessage eventMessage);

    /**
     * Takes a single Long timestamp as the expiry cutoff.
     */
    void deleteExpiredIncidentRecall(Long ts);
    void deleteAllIncidentRecall();

}
