package com.dortavel.ipcbutlercommon.common.enums.event;

/**
 * Incidents raised by the sampled endpoint monitors. The incident id is what a monitor config
 * carries in "incidentId"; the policy code is the config "code" of the monitor group the
 * incident belongs to.
 * <p>
 * The CPU interrupt ids are the platform ids the monitor names (P0802001, P0802002); every other
 * id is the constant's own name.
 */
public enum Event {

    CPU_LOAD_HIGH("CPU_LOAD_HIGH", "CPU_LOAD"),
    CPU_TEMP_HIGH("CPU_TEMP_HIGH", "CPU_TEMP"),
    CPU_TEMP_FREQ("CPU_TEMP_FREQ", "CPU_TEMP"),
    FAN_STALL_CPU_TEMP_HIGH("FAN_STALL_CPU_TEMP_HIGH", "FAN"),
    FAN_STALL("FAN_STALL", "FAN"),
    MEMORY_LOAD_HIGH("MEMORY_LOAD_HIGH", "MEMORY_LOAD"),
    BOARD_TEMP_HIGH("BOARD_TEMP_HIGH", "BOARD_TEMP"),

    DISK_TEMPERATURE_HIGH("DISK_TEMPERATURE_HIGH", "DISK_TEMP"),
    DISK_USED_HIGH("DISK_USED_HIGH", "DISK_TOTAL_SPACE"),
    DISK_PART_USED_HIGH("DISK_PART_USED_HIGH", "DISK_PARTITION_SPACE"),

    GPU_TEMP_HIGH("GPU_TEMP_HIGH", "GPU_TEMP"),
    GPU_SLOWDOWN_TEMP("GPU_SLOWDOWN_TEMP", "GPU_TEMP"),
    GPU_SHUTDOWN_TEMP("GPU_SHUTDOWN_TEMP", "GPU_TEMP"),
    GPU_ECC_ERRORS("GPU_ECC_ERRORS", "GPU_MEM"),
    GPU_MEM_TEMP_HIGH("GPU_MEM_TEMP_HIGH", "GPU_MEM"),
    GPU_HW_SLOWDOWN("GPU_HW_SLOWDOWN", "GPU_CLOCKS"),
    GPU_SW_SLOWDOWN("GPU_SW_SLOWDOWN", "GPU_CLOCKS"),
    GPU_LINK_LIMITED("GPU_LINK_LIMITED", "GPU_LINK"),

    WIFI_SIGNAL_ABNORMAL("WIFI_SIGNAL_ABNORMAL", "NET_WIFI"),
    WIFI_CHANGED("WIFI_CHANGED", "NET_WIFI"),
    MOBILE_SIGNAL_ABNORMAL("MOBILE_SIGNAL_ABNORMAL", "NET_MOBILE"),

    CPU_INTERRUPT_HIGH("P0802001", "CPU_INTERRUPT"),
    CPU_INTERRUPT_ZERO("P0802002", "CPU_INTERRUPT"),

    NO_PTP_DEV("NO_PTP_DEV", "SYSTEM_CLOCK"),
    SYSCLOCK_FAST("SYSCLOCK_FAST", "SYSTEM_CLOCK"),
    SYSCLOCK_SLOW("SYSCLOCK_SLOW", "SYSTEM_CLOCK");

    private final String incidentId;

    private final String policyCode;

    Event(String incidentId, String policyCode) {
        this.incidentId = incidentId;
        this.policyCode = policyCode;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public String getPolicyCode() {
        return policyCode;
    }

    /**
     * @return the incident with this id, or null when no incident has it
     */
    public static Event getIncidentById(String incidentId) {
        for (Event event : values()) {
            if (event.incidentId.equals(incidentId)) {
                return event;
            }
        }
        return null;
    }
}
