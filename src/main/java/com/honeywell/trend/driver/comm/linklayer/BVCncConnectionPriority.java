/*
 * Defines a frozen Niagara enum marking a connection as primary or secondary. It supports lookup
 * by ordinal or tag and has predicates that test the ordinal directly.
 */
package com.honeywell.trend.driver.comm.linklayer;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVCncConnectionPriority defines whether the connection is defined as 
 * primary or secondary
 *
 */
@NiagaraType
@NiagaraEnum
(
    range =
    {
        @Range(value = "primary", ordinal = BVCncConnectionPriority.PRIMARY),
        @Range(value = "secondary", ordinal = BVCncConnectionPriority.SECONDARY)
    },
    defaultValue = "primary"
)
public final class BVCncConnectionPriority extends BFrozenEnum
{    
    public static final int PRIMARY = 0;
    public static final BVCncConnectionPriority primary = new BVCncConnectionPriority(PRIMARY);
    
    public static final int SECONDARY = 1;
    public static final BVCncConnectionPriority secondary = new BVCncConnectionPriority(SECONDARY);
    
	public static BVCncConnectionPriority make(int ordinal)
    {
    // Both make methods go through the range of primary, which every instance shares. make(String)
    // resolves the tags primary and secondary.
    return (BVCncConnectionPriority)primary.getRange().get(ordinal, false);
    }

    public static BVCncConnectionPriority make(String tag)
    {
    return (BVCncConnectionPriority)primary.getRange().get(tag);
    }

    // The constructor is private so primary and secondary are the only instances, which makes
    // isPrimary and isSecondary exact opposites.
    private BVCncConnectionPriority(int ordinal)
    {
        super(ordinal);
    }

    // Matches the defaultValue named in the annotation.
    public static final BVCncConnectionPriority DEFAULT = primary;

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BVCncConnectionPriority.class);
    
    ////////////////////////////////////////////////////////////////////////
    // Type helpers
    ////////////////////////////////////////////////////////////////////////
    /**
     * Helper to determine whether the connection type is primary.
     *
     * @return boolean - is primary.
     */
    public boolean isPrimary()
    {
        // Compares ordinals rather than instances, so the answer depends only on the ordinal being
        // 0.
        return getOrdinal() == PRIMARY;
    }

    /**
     * Helper to determine whether the connection type is secondary.
     *
     * @return boolean - is secondary.
     */
    public boolean isSecondary()
    {
        // With only two ordinals defined, this is true exactly when isPrimary is false.
        return getOrdinal() == SECONDARY;
    }
}
