package com.dortavel.ipcbutlercommon.common.enums.event;

/**
 * RPC methods the platform sends down. Policies are stored under "method_bizId"; a stop method
 * is its start method followed by "_allow".
 */
public enum RemoteRpcTask {

    BLACK_LIST_START("BlackList"),
    BLACK_LIST_STOP("BlackList_allow"),
    WHITE_LIST_START("WhiteList"),
    WHITE_LIST_STOP("WhiteList_allow"),
    HARDWARE_CONTROL_START("controll"),
    HARDWARE_CONTROL_STOP("controll_allow"),
    PORT_CONTROL_START("port_control"),
    PORT_CONTROL_STOP("port_control_allow"),
    ATTR_MONITOR_START("attrMonitor"),
    REMOTE_CONTROL_START("remote_control"),
    REMOTE_CONTROL_ACCEPT("remote_control_accept"),
    REMOTE_CONTROL_STOP("remote_control_stop"),
    POWER_OPS_START("power_ops"),
    REAL_DATA_MONITOR_START("real_data_monitor"),
    FACILITY_SCAN_START("facility_scan"),
    REMOTE_RTC_START("remote_rtc"),
    OM_TASK_START("om_task"),
    ANTIVIRUS_START("antivirus"),
    /** any method without a task of its own: persisted as a policy */
    COMMON_REMOTE_RPC_TASK("common_remote_rpc_task");

    private final String method;

    RemoteRpcTask(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    /**
     * @return the task whose method equals the given one, or COMMON_REMOTE_RPC_TASK for any other
     *         method (null included)
     */
    public static RemoteRpcTask getRemoteRpcTaskByMethod(String method) {
        for (RemoteRpcTask task : values()) {
            if (task.method.equals(method)) {
                return task;
            }
        }
        return COMMON_REMOTE_RPC_TASK;
    }
}
