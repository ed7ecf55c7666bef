package com.dortavel.ipcbutlerframe.attributes.launcher.def;

import org.springframework.stereotype.Component;

/**
 * The attributes initializer bean: init() inherited from AttributesInitializer starts the 30 s
 * SMART and device identifier refresh.
 */
@Component
public class AttributesInitializerImpl extends AttributesInitializer {
}
