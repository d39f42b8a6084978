/*
 * Frozen Niagara enum of a plot's timing mode. Its ordinals start at 1, so no constant has ordinal
 * 0. BDiscoveredHistory uses synchronised as its default timing type, and it treats periodic and
 * synchronised as the modes that get an interval trigger.
 */
package com.honeywell.trend.driver.core.history;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

 /**
  * The timing mode of a plot: synchronised, triggered, periodic or COV.
 */
@NiagaraType
@NiagaraEnum(
        range = {
                @Range(value = "synchronised",   ordinal = BTimingType.SYNCHRONISED),
                @Range(value = "triggered",      ordinal = BTimingType.TRIGGERED),
                @Range(value = "periodic",       ordinal = BTimingType.PERIODIC),
                @Range(value = "cov",            ordinal = BTimingType.COV)
        },
        defaultValue = "synchronised"
)
public final class BTimingType extends BFrozenEnum {
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final int SYNCHRONISED = 1;
    public static final int TRIGGERED = 2;
    public static final int PERIODIC = 3;
    public static final int COV = 4;


    public static final BTimingType synchronised =  new BTimingType(SYNCHRONISED);
    public static final BTimingType triggered =  new BTimingType(TRIGGERED);
    public static final BTimingType periodic =  new BTimingType(PERIODIC);
    public static final BTimingType cov =  new BTimingType(COV);

    public static BTimingType make(int ordinal) {
        // Looks up by ordinal through the range shared by all four constants; valid ordinals run
        // from 1 to 4.
        return (BTimingType)   synchronised.getRange().get(ordinal, false);
    }

    public static BTimingType make(String tag) {
        // Looks up by tag, for example "cov" returns cov.
        return (BTimingType) synchronised.getRange().get(tag);
    }

    private BTimingType(int ordinal) {
        super(ordinal);
    }

    // Matches the annotation's defaultValue, synchronised.
    public static final BTimingType DEFAULT = synchronised;

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BTimingType.class);

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
