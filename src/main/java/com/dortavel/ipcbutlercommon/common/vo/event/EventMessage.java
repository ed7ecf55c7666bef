package com.dortavel.ipcbutlercommon.common.vo.event;

import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An incident event as the event processors send it: the request id, the method name (the
 * incident identifier) and the params, an {@link EventMessageDetail}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventMessage {

    private Integer requestId;

    private String methodName;

    private Object params;

    /**
     * The incident's details. It is a map, so that any extra detail can be added and every
     * field, named or extra, is sent as one JSON object; the named fields are read and written
     * through their getters and setters. A null value removes its key.
     */
    public static class EventMessageDetail extends LinkedHashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        private static final String INCIDENT_ID = "incidentId";
        private static final String REPORT_INCIDENT_NAME = "reportIncidentName";
        private static final String REPORT_INCIDENT_LEVEL = "reportIncidentLevel";
        private static final String REPORT_INCIDENT_CLASS = "reportIncidentClass";
        private static final String REPORT_INCIDENT_TYPE = "reportIncidentType";
        private static final String REPORT_INCIDENT_SUB_TYPE = "reportIncidentSubType";
        private static final String OUTLIER_DESC = "outlierDesc";
        private static final String ACTION_TYPE = "actionType";
        private static final String RESULT = "result";
        private static final String COLLECTION_TIME = "collectionTime";

        public static EventMessageDetailBuilder builder() {
            return new EventMessageDetailBuilder();
        }

        /**
         * Stamps the collection time (now, epoch ms) unless one is set already.
         */
        public EventMessageDetail init() {
            if (getCollectionTime() == null) {
                setCollectionTime(System.currentTimeMillis());
            }
            return this;
        }

        public EventMessageDetail addMessageDetail(String key, Object value) {
            setValue(key, value);
            return this;
        }

        public EventMessageDetail addMessageDetails(Map<String, Object> details) {
            if (details != null) {
                details.forEach(this::setValue);
            }
            return this;
        }

        private void setValue(String key, Object value) {
            if (value == null) {
                remove(key);
            } else {
                put(key, value);
            }
        }

        private String getString(String key) {
            Object value = get(key);
            return value == null ? null : value.toString();
        }

        public String getIncidentId() {
            return getString(INCIDENT_ID);
        }

        public void setIncidentId(String incidentId) {
            setValue(INCIDENT_ID, incidentId);
        }

        public String getReportIncidentName() {
            return getString(REPORT_INCIDENT_NAME);
        }

        public void setReportIncidentName(String reportIncidentName) {
            setValue(REPORT_INCIDENT_NAME, reportIncidentName);
        }

        /**
         * @return the level; a level held as text (its name) is looked up
         */
        public IncidentLevelEnum getReportIncidentLevel() {
            Object value = get(REPORT_INCIDENT_LEVEL);
            if (value instanceof IncidentLevelEnum) {
                return (IncidentLevelEnum) value;
            }
            return value == null ? null : IncidentLevelEnum.getIncidentLevel(value.toString());
        }

        public void setReportIncidentLevel(IncidentLevelEnum reportIncidentLevel) {
            setValue(REPORT_INCIDENT_LEVEL, reportIncidentLevel);
        }

        public String getReportIncidentClass() {
            return getString(REPORT_INCIDENT_CLASS);
        }

        public void setReportIncidentClass(String reportIncidentClass) {
            setValue(REPORT_INCIDENT_CLASS, reportIncidentClass);
        }

        public String getReportIncidentType() {
            return getString(REPORT_INCIDENT_TYPE);
        }

        public void setReportIncidentType(String reportIncidentType) {
            setValue(REPORT_INCIDENT_TYPE, reportIncidentType);
        }

        public String getReportIncidentSubType() {
            return getString(REPORT_INCIDENT_SUB_TYPE);
        }

        public void setReportIncidentSubType(String reportIncidentSubType) {
            setValue(REPORT_INCIDENT_SUB_TYPE, reportIncidentSubType);
        }

        public String getOutlierDesc() {
            return getString(OUTLIER_DESC);
        }

        public void setOutlierDesc(String outlierDesc) {
            setValue(OUTLIER_DESC, outlierDesc);
        }

        public String getActionType() {
            return getString(ACTION_TYPE);
        }

        public void setActionType(String actionType) {
            setValue(ACTION_TYPE, actionType);
        }

        public String getResult() {
            return getString(RESULT);
        }

        public void setResult(String result) {
            setValue(RESULT, result);
        }

        /**
         * @return the collection time in epoch ms
         */
        public Long getCollectionTime() {
            Object value = get(COLLECTION_TIME);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            return value == null ? null : Long.valueOf(value.toString());
        }

        public void setCollectionTime(Long collectionTime) {
            setValue(COLLECTION_TIME, collectionTime);
        }

        public static class EventMessageDetailBuilder {

            private final EventMessageDetail detail = new EventMessageDetail();

            EventMessageDetailBuilder() {
            }

            public EventMessageDetailBuilder incidentId(String incidentId) {
                detail.setIncidentId(incidentId);
                return this;
            }

            public EventMessageDetailBuilder reportIncidentName(String reportIncidentName) {
                detail.setReportIncidentName(reportIncidentName);
                return this;
            }

            public EventMessageDetailBuilder reportIncidentLevel(IncidentLevelEnum reportIncidentLevel) {
                detail.setReportIncidentLevel(reportIncidentLevel);
                return this;
            }

            public EventMessageDetailBuilder reportIncidentClass(String reportIncidentClass) {
                detail.setReportIncidentClass(reportIncidentClass);
                return this;
            }

            public EventMessageDetailBuilder reportIncidentType(String reportIncidentType) {
                detail.setReportIncidentType(reportIncidentType);
                return this;
            }

            public EventMessageDetailBuilder reportIncidentSubType(String reportIncidentSubType) {
                detail.setReportIncidentSubType(reportIncidentSubType);
                return this;
            }

            public EventMessageDetailBuilder outlierDesc(String outlierDesc) {
                detail.setOutlierDesc(outlierDesc);
                return this;
            }

            public EventMessageDetailBuilder actionType(String actionType) {
                detail.setActionType(actionType);
                return this;
            }

            public EventMessageDetailBuilder result(String result) {
                detail.setResult(result);
                return this;
            }

            public EventMessageDetailBuilder collectionTime(Long collectionTime) {
                detail.setCollectionTime(collectionTime);
                return this;
            }

            /**
             * @return a new detail holding the values set so far
             */
            public EventMessageDetail build() {
                EventMessageDetail built = new EventMessageDetail();
                built.putAll(detail);
                return built;
            }
        }
    }
}
