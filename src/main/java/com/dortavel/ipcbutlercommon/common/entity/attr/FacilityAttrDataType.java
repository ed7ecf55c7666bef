package com.dortavel.ipcbutlercommon.common.entity.attr;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Type of the value of an attribute. It decides how the history of the attribute is shown: numbers
 * as a trend line, texts and flags as a pie chart of their values. JSON marks an attribute whose
 * value is made of other attributes.
 *
 * @name: FacilityAttrDataType
 * @package: com.dortavel.ipcbutlercommon.common.entity.attr
 */
public enum FacilityAttrDataType {
    STRING,
    INTEGER,
    LONG,
    DOUBLE,
    BOOLEAN,
    JSON;

    /**
     * Types shown as a trend.
     */
    public static final Set<FacilityAttrDataType> TREND_ATTR_DATA_TYPE =
            Collections.unmodifiableSet(EnumSet.of(INTEGER, LONG, DOUBLE));

    /**
     * Types shown as a statistic of their values.
     */
    public static final Set<FacilityAttrDataType> STATISTIC_ATTR_DATA_TYPE =
            Collections.unmodifiableSet(EnumSet.of(STRING, BOOLEAN));
}
