/*
 * Frozen Niagara enum of the logging intervals a synchronised plot can use, from one second to 24
 * hours. Ordinals do not follow duration: hour1 is 0, mins15 is 1 and sec1 is 9. The order of
 * ordinals therefore says nothing about interval length. Both make methods look up through the
 * range shared by all constants, and asRelTime converts each constant into the BRelTime it stands
 * for.
 */
package com.honeywell.trend.driver.core.history;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The logging intervals of a synchronised plot.
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range(value = "hour1", ordinal = BSynchronisedPlotLoggingInterval.HOUR_1),
                @Range(value = "mins15", ordinal = BSynchronisedPlotLoggingInterval.MINS_15),
                @Range(value = "hour24", ordinal = BSynchronisedPlotLoggingInterval.HOUR_24),
                @Range(value = "min1", ordinal = BSynchronisedPlotLoggingInterval.MIN_1),
                @Range(value = "min5", ordinal = BSynchronisedPlotLoggingInterval.MIN_5),
                @Range(value = "min10", ordinal = BSynchronisedPlotLoggingInterval.MIN_10),
                @Range(value = "min20", ordinal = BSynchronisedPlotLoggingInterval.MIN_20),
                @Range(value = "min30", ordinal = BSynchronisedPlotLoggingInterval.MIN_30),
                @Range(value = "hour6", ordinal = BSynchronisedPlotLoggingInterval.HOUR_6),
                @Range(value = "sec1", ordinal = BSynchronisedPlotLoggingInterval.SEC_1)
        },
        defaultValue = "mins15"
)
public final class BSynchronisedPlotLoggingInterval extends BFrozenEnum {
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final int HOUR_1 = 0;
    // These ordinal values must stay equal to those named in the @Range entries above, or tags and
    // ordinals would point at different intervals.
    public static final int MINS_15 = 1;
    public static final int HOUR_24 = 2;
    public static final int MIN_1 = 3;
    public static final int MIN_5 = 4;
    public static final int MIN_10 = 5;
    public static final int MIN_20 = 6;
    public static final int MIN_30 = 7;
    public static final int HOUR_6 = 8;
    public static final int SEC_1 = 9;


    // One instance per ordinal. Lookups through make return these same objects, so identity
    // comparison with them works.
    public static final BSynchronisedPlotLoggingInterval hour1 = new BSynchronisedPlotLoggingInterval(HOUR_1);
    public static final BSynchronisedPlotLoggingInterval mins15 = new BSynchronisedPlotLoggingInterval(MINS_15);
    public static final BSynchronisedPlotLoggingInterval hour24 = new BSynchronisedPlotLoggingInterval(HOUR_24);
    public static final BSynchronisedPlotLoggingInterval min1 = new BSynchronisedPlotLoggingInterval(MIN_1);
    public static final BSynchronisedPlotLoggingInterval min5 = new BSynchronisedPlotLoggingInterval(MIN_5);
    public static final BSynchronisedPlotLoggingInterval min10 = new BSynchronisedPlotLoggingInterval(MIN_10);
    public static final BSynchronisedPlotLoggingInterval min20 = new BSynchronisedPlotLoggingInterval(MIN_20);
    public static final BSynchronisedPlotLoggingInterval min30 = new BSynchronisedPlotLoggingInterval(MIN_30);
    public static final BSynchronisedPlotLoggingInterval hour6 = new BSynchronisedPlotLoggingInterval(HOUR_6);
    public static final BSynchronisedPlotLoggingInterval sec1 = new BSynchronisedPlotLoggingInterval(SEC_1);

    public static BSynchronisedPlotLoggingInterval make(int ordinal) {
        // Looks up by ordinal in hour1's range, which every constant shares.
        return (BSynchronisedPlotLoggingInterval) hour1.getRange().get(ordinal, false);
    }

    public static BSynchronisedPlotLoggingInterval make(String tag) {
        // Looks up by tag, for example "min5" returns min5.
        return (BSynchronisedPlotLoggingInterval) hour1.getRange().get(tag);
    }

    private BSynchronisedPlotLoggingInterval(int ordinal) {
        super(ordinal);
    }

    // Matches the annotation's defaultValue of mins15.
    public static final BSynchronisedPlotLoggingInterval DEFAULT = mins15;

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSynchronisedPlotLoggingInterval.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public BRelTime asRelTime() {
        // Maps each ordinal to its duration. For example, min20 gives makeMinutes(20), which is
        // 1,200,000 ms, and hour24 gives makeHours(24).
        BRelTime entry;
        switch (getOrdinal()) {
            case MINS_15:
                entry = BRelTime.makeMinutes(15);
                break;
            case HOUR_1:
                entry = BRelTime.makeHours(1);
                break;
            case MIN_1:
                // BRelTime.MINUTE is the same duration as makeMinutes(1); SEC_1 likewise uses
                // BRelTime.SECOND.
                entry = BRelTime.MINUTE;
                break;
            case HOUR_24:
                entry = BRelTime.makeHours(24);
                break;
            case MIN_5:
                entry = BRelTime.makeMinutes(5);
                break;
            case MIN_10:
                entry = BRelTime.makeMinutes(10);
                break;
            case MIN_20:
                entry = BRelTime.makeMinutes(20);
                break;
            case MIN_30:
                entry = BRelTime.makeMinutes(30);
                break;
            case HOUR_6:
                entry = BRelTime.makeHours(6);
                break;
            case SEC_1:
                entry = BRelTime.SECOND;
                break;
            default:
                // Any ordinal not listed above yields a zero-length time instead of throwing.
                entry = BRelTime.make(0);
                break;
        }
        return entry;
    }
}
