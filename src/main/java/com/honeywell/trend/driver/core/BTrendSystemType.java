/*
 * Frozen Niagara enum that tells older IQ units (IQ4 and earlier) apart from IQ5 units, with an
 * extra "unspecified" value. Its ordinals are -1, 0 and 1, the default is iq4AndEarlier, and
 * lookups by ordinal or by tag both go through the range shared by all instances.
 */
package com.honeywell.trend.driver.core;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Flags older (IQ4 and earlier) IQ units apart from IQ5 units.
 */
@NiagaraType
@NiagaraEnum(
    range = {
        @Range(value = "unspecified", ordinal = BTrendSystemType.UNSPECIFIED),
        @Range(value = "iq4AndEarlier", ordinal = BTrendSystemType.IQ_4AND_EARLIER),
        @Range(value = "iq5", ordinal = BTrendSystemType.IQ_5)
    },
    defaultValue = "iq4AndEarlier"
) @SuppressWarnings("unused")
public final class BTrendSystemType extends BFrozenEnum
{
  // unspecified uses ordinal -1, below the zero-based ordinals of the two real kinds.
  public static final int UNSPECIFIED = -1;
  public static final int IQ_4AND_EARLIER = 0;
  public static final int IQ_5 = 1;

  public static final BTrendSystemType unspecified = new BTrendSystemType(UNSPECIFIED);
  public static final BTrendSystemType iq4AndEarlier = new BTrendSystemType(IQ_4AND_EARLIER);
  public static final BTrendSystemType iq5 = new BTrendSystemType(IQ_5);

    /**
     * Get a enum instance by ordinal.
     */
      public static BTrendSystemType make(int ordinal) { return (BTrendSystemType)unspecified.getRange().get(ordinal, false); }  

/**
 * Get a enum instance by tag.
 */
public static BTrendSystemType make(String tag) { return (BTrendSystemType)unspecified.getRange().get(tag); }  



/**
 * Constructor (use make() in static factories).
 */
private BTrendSystemType(int ordinal) { super(ordinal); }

    // All instances report the single registered type below.
    @Override
    public Type getType() { return TYPE; }  

    /**
     * Get the TYPE instance.
     */
  public static final Type TYPE = Sys.loadType(BTrendSystemType.class);  
  
  // The default is iq4AndEarlier, not unspecified.
  public static final BTrendSystemType DEFAULT = iq4AndEarlier;
}
