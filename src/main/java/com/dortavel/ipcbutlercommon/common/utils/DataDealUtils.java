package com.dortavel.ipcbutlercommon.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Parsing of collected data strings.
 */
public final class DataDealUtils {

    private DataDealUtils() {
    }

    /**
     * Splits one Wi-Fi entry {@code "<ssid>:<signal percent>"} at its last ':'.
     * The SSID may itself contain ':'.
     *
     * @return a map with "signal" = the SSID and "signalPer" = the signal percent text, both
     * trimmed; without ':' the whole entry is the SSID and "signalPer" is ""
     */
    public static Map<String, String> getWifiMap(String entry) {
        Map<String, String> wifiMap = new HashMap<>();
        String text = entry == null ? "" : entry.trim();
        int index = text.lastIndexOf(':');
        if (index < 0) {
            wifiMap.put("signal", text);
            wifiMap.put("signalPer", "");
        } else {
            wifiMap.put("signal", text.substring(0, index).trim());
            wifiMap.put("signalPer", text.substring(index + 1).trim());
        }
        return wifiMap;
    }
}
