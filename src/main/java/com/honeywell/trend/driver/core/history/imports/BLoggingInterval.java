/*
 * Maps a fixed set of logging intervals between enum ordinals, tag names and BRelTime durations.
 * The ordinals are not in duration order, and the history imports encode getOrdinal() into their
 * device queries, so each ordinal is part of what is sent rather than a sort key. make(BRelTime)
 * and asRelTime convert in opposite directions and round-trip every value, including unknown,
 * which maps to and from a zero duration. Only exact durations match, and anything else becomes
 * unknown.
 */
package com.honeywell.trend.driver.core.history.imports;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Each tag's ordinal here must equal the matching int constant below, because the constants are
 * what the switch statements test; unknown sits well apart from the others at 1000.
 */
@NiagaraEnum(
    range =
    {
        @Range(value = "sec1", ordinal = 10),
        @Range(value = "min1", ordinal = 3),
        @Range(value = "min5", ordinal = 6),
        @Range(value = "min10", ordinal = 7),
        @Range(value = "mins15", ordinal = 1),
        @Range(value = "min20", ordinal = 8),
        @Range(value = "min30", ordinal = 5),
        @Range(value = "hour1", ordinal = 4),
        @Range(value = "hour6", ordinal = 9),
        @Range(value = "hour24", ordinal = 2),
        @Range(value = "unknown", ordinal = 1000)
    },
    defaultValue = "mins15"
)
@NiagaraType
public final class BLoggingInterval extends BFrozenEnum
{
// Methods

    public static BLoggingInterval make(int ordinal)
    {
        // Looks the ordinal up in the range shared by all values of this enum, reached through
        // sec1; any of the constants would give the same range.
        return (BLoggingInterval) sec1.getRange().get(ordinal, false);
    }

    public static BLoggingInterval make(String tag)
    {
        // Looks the value up by its tag name, for example "min5" gives min5.
        return (BLoggingInterval) sec1.getRange().get(tag);
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    public static final int SEC_1 = 10;
    // These ordinal constants, with SEC_1 above, are what the import queries encode, so
    // renumbering one changes the bytes sent for that interval.
    public static final int MIN_1 = 3;
    public static final int MIN_5 = 6;
    public static final int MIN_10 = 7;
    public static final int MINS_15 = 1;
    public static final int MIN_20 = 8;
    public static final int MIN_30 = 5;
    public static final int HOUR_1 = 4;
    public static final int HOUR_6 = 9;
    public static final int HOUR_24 = 2;
    public static final int UNKNOWN = 1000;

    // The constructor is private, so these are the only instances, and isExtended compares against
    // them.
    public static final BLoggingInterval sec1 = new BLoggingInterval(SEC_1);
    public static final BLoggingInterval min1 = new BLoggingInterval(MIN_1);
    public static final BLoggingInterval min5 = new BLoggingInterval(MIN_5);
    public static final BLoggingInterval min10 = new BLoggingInterval(MIN_10);
    public static final BLoggingInterval mins15 = new BLoggingInterval(MINS_15);
    public static final BLoggingInterval min20 = new BLoggingInterval(MIN_20);
    public static final BLoggingInterval min30 = new BLoggingInterval(MIN_30);
    public static final BLoggingInterval hour1 = new BLoggingInterval(HOUR_1);
    public static final BLoggingInterval hour6 = new BLoggingInterval(HOUR_6);
    public static final BLoggingInterval hour24 = new BLoggingInterval(HOUR_24);
    public static final BLoggingInterval unknown = new BLoggingInterval(UNKNOWN);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

    private BLoggingInterval(int ordinal)
    {
        super(ordinal);
    }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BLoggingInterval.class);

    // Matches the annotation's defaultValue of mins15.
    public final static BLoggingInterval DEFAULT = mins15;

    // True for min30, min5, min10, hour6 and sec1; false for min1, mins15, min20, hour1, hour24
    // and unknown.
    public boolean isExtended()
    {
        return this.equals(min30) ||
            this.equals(min5) ||
            this.equals(min10) ||
            this.equals(hour6) ||
            this.equals(sec1);
    }

    public static BLoggingInterval make(BRelTime relTime)
    {
        // The duration must match exactly in whole seconds: 900 gives mins15, while 90 falls
        // through to the default and gives unknown.
        switch ((int) relTime.getSeconds())
        {
            case 1:
                return sec1;

            case 60:
                return min1;

            case 300:
                return min5;

            case 600:
                return min10;

            case 900:
                return mins15;

            case 1200:
                return min20;

            case 1800:
                return min30;

            case 3600:
                return hour1;

            case 21600:
                return hour6;

            case 86400:
                return hour24;

            default:
                return unknown;
        }
    }

    public BRelTime asRelTime()
    {
        BRelTime entry;
        // Inverse of make(BRelTime): each case returns the duration whose second count make maps
        // back to this same value.
        switch (this.getOrdinal())
        {
            case MINS_15:
                entry = BRelTime.makeMinutes(15);
                break;

            case HOUR_24:
                entry = BRelTime.makeHours(24);
                break;

            case MIN_1:
                entry = BRelTime.MINUTE;
                break;

            case HOUR_1:
                entry = BRelTime.makeHours(1);
                break;

            case MIN_30:
                entry = BRelTime.makeMinutes(30);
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

            case HOUR_6:
                entry = BRelTime.makeHours(6);
                break;

            case SEC_1:
                entry = BRelTime.SECOND;
                break;

            // Only unknown reaches here; it gives a zero duration, which make maps back to
            // unknown.
            default:
                entry = BRelTime.make(0L);
        }
        return entry;
    }
}
