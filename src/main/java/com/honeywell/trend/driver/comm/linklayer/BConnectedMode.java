package com.honeywell.trend.driver.comm.linklayer;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BConnectedMode defines the security mode a connection is running in.
 */
@NiagaraType
@NiagaraEnum
(
    range =
    {
        @Range(value = "SecurityVersion1Active", ordinal = BConnectedMode.SECURITY_VERSION_1ACTIVE),
        @Range(value = "NoSecurity8Bit", ordinal = BConnectedMode.NO_SECURITY_8BIT),
        @Range(value = "NoSecurity7Bit", ordinal = BConnectedMode.NO_SECURITY_7BIT)
    },
    defaultValue = "NoSecurity7Bit"
)
public final class BConnectedMode extends BFrozenEnum
{
    
    public static final int SECURITY_VERSION_1ACTIVE = 0;
    public static final BConnectedMode SecurityVersion1Active = new BConnectedMode(SECURITY_VERSION_1ACTIVE);
    
    // Ordinals are not contiguous, so make(int) must be passed exactly 0, 1000 or 1001, not a
    // position in the list.
    public static final int NO_SECURITY_8BIT = 1000;
    public static final BConnectedMode NoSecurity8Bit = new BConnectedMode(NO_SECURITY_8BIT);
    
    public static final int NO_SECURITY_7BIT = 1001;
    public static final BConnectedMode NoSecurity7Bit = new BConnectedMode(NO_SECURITY_7BIT);
    
	public static BConnectedMode make(int ordinal)
    {
    // Every instance shares the same range, so looking it up through SecurityVersion1Active
    // reaches all three modes.
    return (BConnectedMode)SecurityVersion1Active.getRange().get(ordinal, false);
    }

    public static BConnectedMode make(String tag)
    {
    return (BConnectedMode)SecurityVersion1Active.getRange().get(tag);
    }

    // The constructor is private so that the three static instances are the only values.
    private BConnectedMode(int ordinal)
    {
        super(ordinal);
    }

    // Matches the defaultValue named in the annotation.
    public static final BConnectedMode DEFAULT = NoSecurity7Bit;

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BConnectedMode.class);
}
