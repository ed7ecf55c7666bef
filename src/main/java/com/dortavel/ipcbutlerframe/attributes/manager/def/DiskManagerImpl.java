package com.dortavel.ipcbutlerframe.attributes.manager.def;

import org.springframework.stereotype.Component;

/**
 * The disk manager bean. Every disk attribute is already built by DiskManager from SMART (through
 * DiskSmartUtil, cached in AttributeApplicationContext) and OSHI, on Linux and Windows alike.
 */
@Component
public class DiskManagerImpl extends DiskManager {
}
