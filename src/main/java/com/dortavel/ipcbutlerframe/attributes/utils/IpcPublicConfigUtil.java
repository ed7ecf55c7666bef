/*
 * Loads ipc_public.properties from the application's config directory once, when the class is
 * first initialised, and serves its values by key. A failed load is only logged and leaves the set
 * empty, so getProperty then returns null and the disk-monitoring cycle falls back to its default.
 */
package com.dortavel.ipcbutlerframe.attributes.utils;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpcPublicConfigUtil {
    private static final Logger log = LoggerFactory.getLogger(IpcPublicConfigUtil.class);

    /**
     * The path is joined by plain concatenation, so it relies on getConfigFilePath already ending
     * with a separator.
     */
    private static final String CONFIG_PATH = ApplicationContext.getConfigFilePath() + "ipc_public.properties";

    private static final Properties properties = new Properties();

    static {
        // Try-with-resources closes the stream even when loading throws partway.
        try (FileInputStream fis = new FileInputStream(CONFIG_PATH)) {
            properties.load(fis);
        } catch (IOException e) {
            log.error("load public config error.", e);
        }
    }

    public static String getProperty(String key) {
        if (null == properties) {
            log.warn("properties file has not been loaded.");
            return null;
        }
        return properties.getProperty(key);
    }

    private static final String DISK_CHANGE_MONITORING_CYCLE_KEY = "disk.change.monitoring.cycle";

    private static final long DEF_DISK_CHANGE_MONITORING_CYCLE = 15L;

    private static final long MIN_DISK_CHANGE_MONITORING_CYCLE = 5L;

    private static final long MAX_DISK_CHANGE_MONITORING_CYCLE = 60L;

    /**
     * Returns the configured cycle only when it parses and lies within 5 to 60 inclusive, else 15.
     * A missing key makes Long.valueOf(null) throw NumberFormatException, giving 15; "3" is below
     * 5 and also gives 15; "30" is returned as is.
     */
    public static long getDiskChangeMonitoringCycle() {
        Long value;
        try {
            String valueStr = properties.getProperty(DISK_CHANGE_MONITORING_CYCLE_KEY);
            value = Long.valueOf(valueStr);
        } catch (NumberFormatException e) {
            log.error("getDiskChangeMonitoringCycle error.", e);
            return DEF_DISK_CHANGE_MONITORING_CYCLE;
        }

        if (value < MIN_DISK_CHANGE_MONITORING_CYCLE || value > MAX_DISK_CHANGE_MONITORING_CYCLE) {
            log.warn("disk.change.monitoring.cycle is out of range, use default value.");
            return DEF_DISK_CHANGE_MONITORING_CYCLE;
        }
        return value;
    }
}
