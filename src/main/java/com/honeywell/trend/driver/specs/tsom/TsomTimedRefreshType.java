/*
 * Maps each TSOM poll refresh rate to a fixed integer and back, using a static table built from
 * the declared constants.
 */
package com.honeywell.trend.driver.specs.tsom;

import java.util.HashMap;
import java.util.Map;

/**
 * Specifies the TSOM poll refresh rate of a given parameter. Unknown ordinal values are treated as the normal rate.
 */
public enum TsomTimedRefreshType {
    /** The default refresh rate. */
    TS_TIMED_NORMAL(0),

    /** Refresh rate for parameters that need to be polled more often. */
    TS_TIMED_IMPORTANT(1),

    /** Real-time refresh rate. */
    TS_TIMED_REALTIME(2);


    /**
     * This value is given explicitly for each constant, so getOrdinal does not depend on
     * declaration order.
     */
    private final int ordinal;

    private static final Map<Integer, TsomTimedRefreshType> byOrdinal = new HashMap<>();

    static {
        for (TsomTimedRefreshType t : values()) {
            byOrdinal.put(t.ordinal, t);
        }
    }

    TsomTimedRefreshType(int ordinal) {
        this.ordinal = ordinal;
    }


    public int getOrdinal() { return ordinal; }


    public static TsomTimedRefreshType fromOrdinalValue(int ordinal) {
        // Any value without a constant, such as 5 or -1, falls back to TS_TIMED_NORMAL instead of
        // failing.
        return byOrdinal.getOrDefault(ordinal, TS_TIMED_NORMAL);
    }
}
