/*
 * Holds static state for host-resource readings: a Sigar handle, memory and file-system snapshots,
 * a number formatter fixed to US English, a cached CPU temperature and a fan flag, with a private
 * constructor so no instance can be made.
 */
package com.dortavel.ipcbutlerframe.attributes.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class FacilityAttrInfoBuildUtil {
    private static final Logger log = LoggerFactory.getLogger(FacilityAttrInfoBuildUtil.class);

    private FacilityAttrInfoBuildUtil() {
    }

    private static Sigar sigar;

    private static Mem mem;

    private static FileSystem[] diskStores;

    private static Locale enLocale = new Locale("en", "US");
    /**
     * The en-US locale keeps the decimal separator a dot whatever the machine's default locale is.
     */
    private static DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(enLocale);
    private static int cacheCpuTemp;
    private static boolean hasFanRotated = false;


    /**自定义异常处理，供lambda表达式使用
     * @Description
     */
    @FunctionalInterface
    private interface ExceptionSupplier<T> {
        /**
         * Lets lambdas that throw checked exceptions stand where a value supplier is expected.
         */
        T get() throws Exception;
    }
}
