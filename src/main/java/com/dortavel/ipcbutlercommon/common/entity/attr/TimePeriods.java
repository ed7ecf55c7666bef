package com.dortavel.ipcbutlercommon.common.entity.attr;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Time periods of the attribute history views, ending now. The time step is the smallest gap
 * between two points of a trend over the period.
 *
 * @name: TimePeriods
 * @package: com.dortavel.ipcbutlercommon.common.entity.attr
 */
public enum TimePeriods {
    FIFTEEN_MINUTES(TimeUnit.MINUTES.toMillis(15), TimeUnit.SECONDS.toMillis(30)),
    ONE_HOUR(TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1)),
    ONE_DAY(TimeUnit.DAYS.toMillis(1), TimeUnit.MINUTES.toMillis(5)),
    SEVEN_DAYS(TimeUnit.DAYS.toMillis(7), TimeUnit.MINUTES.toMillis(30));

    /**
     * Length of the period, milliseconds.
     */
    private final long duration;

    /**
     * Time step, milliseconds.
     */
    private final long timeStep;

    TimePeriods(long duration, long timeStep) {
        this.duration = duration;
        this.timeStep = timeStep;
    }

    public long getTimeStep() {
        return timeStep;
    }

    /**
     * The bounds of the period ending now.
     *
     * @param timePeriod the period
     * @return begin and end, epoch milliseconds
     */
    public static TimeField getTimeField(TimePeriods timePeriod) {
        long endTime = System.currentTimeMillis();
        return new TimeField(endTime - timePeriod.duration, endTime);
    }

    /**
     * Bounds of a period, epoch milliseconds.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TimeField {

        private Long beginTime;

        private Long endTime;
    }
}
