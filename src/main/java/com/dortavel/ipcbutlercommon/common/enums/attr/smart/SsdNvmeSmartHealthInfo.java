package com.dortavel.ipcbutlercommon.common.enums.attr.smart;

import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;

/**
 * Checked fields of the NVMe SMART/health log as smartctl prints it under
 * "nvme_smart_health_information_log". The identifier is the field's key; the id is its position
 * in that object in smartctl's output order (critical_warning, temperature, available_spare,
 * available_spare_threshold, percentage_used, data_units_read, data_units_written, host_reads,
 * host_writes, controller_busy_time, power_cycles, power_on_hours, unsafe_shutdowns,
 * media_errors, num_err_log_entries, warning_temp_time, critical_comp_time, ...).
 * The incident id is the constant's name. Templates take hutool "{}" arguments: the value, and
 * for the two temperature-time counters also the increase since the last poll.
 */
public enum SsdNvmeSmartHealthInfo {

    CRITICAL_WARNING("critical_warning", 0, "NVMe严重警告",
            "NVMe硬盘严重警告标志为{}", IncidentLevelEnum.HIGH),
    AVAILABLE_SPARE("available_spare", 2, "NVMe可用备用空间不足",
            "NVMe硬盘可用备用空间仅剩{}%", IncidentLevelEnum.HIGH),
    /** only read as the threshold AVAILABLE_SPARE is compared with */
    AVAILABLE_SPARE_THRESHOLD("available_spare_threshold", 3, "NVMe可用备用空间阈值",
            "NVMe硬盘可用备用空间阈值为{}%", IncidentLevelEnum.LOW),
    PERCENTAGE_USED("percentage_used", 4, "NVMe寿命即将耗尽",
            "NVMe硬盘已使用额定寿命的{}%", IncidentLevelEnum.MEDIUM),
    MEDIA_ERRORS("media_errors", 13, "NVMe介质错误",
            "NVMe硬盘介质和数据完整性错误数为{}", IncidentLevelEnum.HIGH),
    WARNING_TEMP_TIME("warning_temp_time", 15, "NVMe温度超过警告阈值",
            "NVMe硬盘超过警告温度的累计时间为{}分钟，较上次增加{}分钟", IncidentLevelEnum.MEDIUM),
    CRITICAL_COMP_TIME("critical_comp_time", 16, "NVMe温度超过临界阈值",
            "NVMe硬盘超过临界温度的累计时间为{}分钟，较上次增加{}分钟", IncidentLevelEnum.HIGH);

    private final String identifier;

    private final int id;

    private final String incidentName;

    private final String outlierDescTemplate;

    private final IncidentLevelEnum level;

    SsdNvmeSmartHealthInfo(String identifier, int id, String incidentName, String outlierDescTemplate,
                           IncidentLevelEnum level) {
        this.identifier = identifier;
        this.id = id;
        this.incidentName = incidentName;
        this.outlierDescTemplate = outlierDescTemplate;
        this.level = level;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getId() {
        return id;
    }

    public String getIncidentId() {
        return name();
    }

    public String getIncidentName() {
        return incidentName;
    }

    public String getOutlierDescTemplate() {
        return outlierDescTemplate;
    }

    public IncidentLevelEnum getLevel() {
        return level;
    }
}
