/*
 * Defines a frozen Niagara enum for the states of a connection, from disconnected to connected. It
 * supports lookup by ordinal or tag, plus a helper that treats a band of ordinals as meaning the
 * transport layer is ready.
 */
package com.honeywell.trend.driver.comm.linklayer;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVCncConnectionStateEnum is an enum defining the state of the connection.
 *
 */
@NiagaraType
@NiagaraEnum
(
    range =
    {
        @Range(value = "disconnected", ordinal = BVCncConnectionStateEnum.DISCONNECTED),
        @Range(value = "openingConnection", ordinal = BVCncConnectionStateEnum.OPENING_CONNECTION),
        @Range(value = "openingConnectionTimeoutPending", ordinal = BVCncConnectionStateEnum.OPENING_CONNECTION_TIMEOUT_PENDING),
        @Range(value = "assessingCapabilities", ordinal = BVCncConnectionStateEnum.ASSESSING_CAPABILITIES),
        @Range(value = "securingConnection", ordinal = BVCncConnectionStateEnum.SECURING_CONNECTION),
        @Range(value = "readingCncDetails", ordinal = BVCncConnectionStateEnum.READING_CNC_DETAILS),
        @Range(value = "connected", ordinal = BVCncConnectionStateEnum.CONNECTED)
    },
    defaultValue = "disconnected"
)
public final class BVCncConnectionStateEnum extends BFrozenEnum
{
    public static final int DISCONNECTED = 0;
    public static final BVCncConnectionStateEnum disconnected = new BVCncConnectionStateEnum(DISCONNECTED);
  
    // The opening states use 1 and 2, and the later states are spaced by hundreds up to 1000.
    // Ordinals rise in the listed order, and getTransportLayerIsReady depends on that order.
    public static final int OPENING_CONNECTION = 1;
    public static final BVCncConnectionStateEnum openingConnection = new BVCncConnectionStateEnum(OPENING_CONNECTION);
    
    public static final int OPENING_CONNECTION_TIMEOUT_PENDING = 2;
    public static final BVCncConnectionStateEnum openingConnectionTimeoutPending = new BVCncConnectionStateEnum(OPENING_CONNECTION_TIMEOUT_PENDING);
    
    public static final int ASSESSING_CAPABILITIES = 100;
    public static final BVCncConnectionStateEnum assessingCapabilities = new BVCncConnectionStateEnum(ASSESSING_CAPABILITIES);
    
    public static final int SECURING_CONNECTION = 200;
    public static final BVCncConnectionStateEnum securingConnection = new BVCncConnectionStateEnum(SECURING_CONNECTION);
    
    public static final int READING_CNC_DETAILS = 300;
    public static final BVCncConnectionStateEnum readingCncDetails = new BVCncConnectionStateEnum(READING_CNC_DETAILS);
    
    public static final int CONNECTED = 1000;
    public static final BVCncConnectionStateEnum connected = new BVCncConnectionStateEnum(CONNECTED);
    
    
	public static BVCncConnectionStateEnum make(int ordinal)
    {
    // An ordinal must be one of the seven defined values, not a position in the list, so make(3)
    // does not give assessingCapabilities.
    return (BVCncConnectionStateEnum)disconnected.getRange().get(ordinal, false);
    }

    public static BVCncConnectionStateEnum make(String tag)
    {
    return (BVCncConnectionStateEnum)disconnected.getRange().get(tag);
    }

    // The constructor is private so the seven static instances are the only values.
    private BVCncConnectionStateEnum(int ordinal)
    {
        super(ordinal);
    }

    // Matches the defaultValue named in the annotation.
    public static final BVCncConnectionStateEnum DEFAULT = disconnected;

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BVCncConnectionStateEnum.class);
    
    ////////////////////////////////////////////////////////////////////////
    // Type helpers
    ////////////////////////////////////////////////////////////////////////
    /**
     * Helper to determine whether the transport layer is ready for use.
     *
     * @return boolean - transport layer ready.
     */
    public final boolean getTransportLayerIsReady()
    {
        // The band is inclusive, so this is true for readingCncDetails (300) and connected (1000)
        // and false for every earlier state, for example securingConnection at 200. A new state
        // given an ordinal between 300 and 1000 would also count as ready.
        return (getOrdinal() >= BVCncConnectionStateEnum.READING_CNC_DETAILS)
        && (getOrdinal() <= BVCncConnectionStateEnum.CONNECTED);
    }
}
