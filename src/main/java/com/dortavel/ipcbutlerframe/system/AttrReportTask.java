package com.dortavel.ipcbutlerframe.system;

import org.springframework.stereotype.Component;

/**
 * Attribute report task bean. The periodic attribute reports are sent by AttributesLauncher.
 */
@Component
public class AttrReportTask {
}
