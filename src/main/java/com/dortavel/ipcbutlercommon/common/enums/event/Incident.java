package com.dortavel.ipcbutlercommon.common.enums.event;

/**
 * Incidents of the policy-driven jobs. The identifier is the method name of the event message
 * and the "reportIncidentIdentifier" a monitor config uses to select the job.
 */
public enum Incident {

    /** a required program is not running */
    WHITE_LIST("WHITE_LIST"),
    /** a forbidden program is running */
    BLACK_LIST("BLACK_LIST"),
    /** the antivirus scan log reports a finding */
    VIRUS_SCAN("VIRUS_SCAN"),
    /** SMART anomalies, or a disk added or removed */
    SMART_EXCEPTION("SMART_EXCEPTION"),
    /** software run check */
    SOFTWARE_RUN("SOFTWARE_RUN"),
    /** restricted ports check */
    RESTRICTED_PORTS_RUN("RESTRICTED_PORTS_RUN"),
    /** a crash dump appeared */
    BLUE_SCREEN("BLUE_SCREEN");

    private final String identifier;

    Incident(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
