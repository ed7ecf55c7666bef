package com.dortavel.ipcbutlercommon.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Unit conversions of sizes.
 */
public final class DateConvertUtil {

    private static final BigDecimal BYTES_PER_GB = BigDecimal.valueOf(1024L * 1024L * 1024L);

    private DateConvertUtil() {
    }

    /**
     * Converts bytes to GB (1 GB = 1024^3 bytes), rounded half-up to 2 decimals.
     * For example 364185206784 gives 339.17. Null counts as 0.
     */
    public static Double convertByteToGb(Long bytes) {
        if (bytes == null) {
            return 0.0D;
        }
        return BigDecimal.valueOf(bytes).divide(BYTES_PER_GB, 2, RoundingMode.HALF_UP).doubleValue();
    }
}
