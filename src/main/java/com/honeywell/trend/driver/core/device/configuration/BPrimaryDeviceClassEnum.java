/*
 * Defines a frozen Niagara enum of Trend primary device classes. The range is declared in the
 * annotation, with an Unknown tag at ordinal -1 and the other tags numbered from 0 in the order
 * listed. The int constants repeat those ordinals, and each static instance wraps one of them. The
 * two make methods look values up in the range that all instances share, either by ordinal or by
 * tag. Callers can switch on the int constants or compare instances, and the default is Unknown.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Trend Primary Device Class Enum
 *
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range(value = "Unknown", ordinal = -1),
    @Range("Iq1"),
    @Range("Iq2"),
    @Range("Iq3"),
    @Range("Iq4"),
    @Range("IqEco"),
    @Range("Tops"),
    @Range("TopsDevice"),
    @Range("BacnetNtd"),
    @Range("Logic1Ntd"),
    @Range("Iqlc"),
    @Range("Iql"),
    @Range("Autodialler"),
    @Range("Xnc"),
    @Range("Pnc"),
    @Range("TCommSrv"),
    @Range("TrendX"),
    @Range("Tcc"),
    @Range("IqView"),
    @Range("Sdu"),
    @Range("Supervisor"),
    @Range("DisplayPanel"),
    @Range("Lonc"),
    @Range("Fnc"),
    @Range("Id"),
    @Range("Cnc"),
    @Range("Inc"),
    @Range("IqEye"),
    @Range("Iq5")
  },
  defaultValue = "Unknown"
)
public final class BPrimaryDeviceClassEnum extends BFrozenEnum {

  // Unknown is -1, outside the 0-based run, to match the explicit ordinal in its annotation; the
  // rest follow annotation order, so Iq1 is 0 and Iq5 is 27. A new value must be added in the same
  // place in the annotation, the int constants and the instances, or the ordinals will stop lining
  // up.
  public static final int UNKNOWN         = -1;
  public static final int IQ_1            =  0;
  public static final int IQ_2            =  1;
  public static final int IQ_3            =  2;
  public static final int IQ_4            =  3;
  public static final int IQ_ECO          =  4;
  public static final int TOPS            =  5;
  public static final int TOPS_DEVICE     =  6;
  public static final int BACNET_NTD      =  7;
  public static final int LOGIC_1NTD      =  8;
  public static final int IQLC            =  9;
  public static final int IQL             = 10;
  public static final int AUTODIALLER     = 11;
  public static final int XNC             = 12;
  public static final int PNC             = 13;
  public static final int TCOMM_SRV       = 14;
  public static final int TREND_X         = 15;
  public static final int TCC             = 16;
  public static final int IQ_VIEW         = 17;
  public static final int SDU             = 18;
  public static final int SUPERVISOR      = 19;
  public static final int DISPLAY_PANEL   = 20;
  public static final int LONC            = 21;
  public static final int FNC             = 22;
  public static final int ID              = 23;
  public static final int CNC             = 24;
  public static final int INC             = 25;
  public static final int IQ_EYE          = 26;
  public static final int IQ_5            = 27;

  // The constructor is private, so these are the only instances of the class and can be compared
  // by identity.
  public static final BPrimaryDeviceClassEnum
    Unknown       = new BPrimaryDeviceClassEnum( UNKNOWN       ),
    Iq1           = new BPrimaryDeviceClassEnum( IQ_1          ),
    Iq2           = new BPrimaryDeviceClassEnum( IQ_2          ),
    Iq3           = new BPrimaryDeviceClassEnum( IQ_3          ),
    Iq4           = new BPrimaryDeviceClassEnum( IQ_4          ),
    IqEco         = new BPrimaryDeviceClassEnum( IQ_ECO        ),
    Tops          = new BPrimaryDeviceClassEnum( TOPS          ),
    TopsDevice    = new BPrimaryDeviceClassEnum( TOPS_DEVICE   ),
    BacnetNtd     = new BPrimaryDeviceClassEnum( BACNET_NTD    ),
    Logic1Ntd     = new BPrimaryDeviceClassEnum( LOGIC_1NTD    ),
    Iqlc          = new BPrimaryDeviceClassEnum( IQLC          ),
    Iql           = new BPrimaryDeviceClassEnum( IQL           ),
    Autodialler   = new BPrimaryDeviceClassEnum( AUTODIALLER   ),
    Xnc           = new BPrimaryDeviceClassEnum( XNC           ),
    Pnc           = new BPrimaryDeviceClassEnum( PNC           ),
    TCommSrv      = new BPrimaryDeviceClassEnum( TCOMM_SRV     ),
    TrendX        = new BPrimaryDeviceClassEnum( TREND_X       ),
    Tcc           = new BPrimaryDeviceClassEnum( TCC           ),
    IqView        = new BPrimaryDeviceClassEnum( IQ_VIEW       ),
    Sdu           = new BPrimaryDeviceClassEnum( SDU           ),
    Supervisor    = new BPrimaryDeviceClassEnum( SUPERVISOR    ),
    DisplayPanel  = new BPrimaryDeviceClassEnum( DISPLAY_PANEL ),
    Lonc          = new BPrimaryDeviceClassEnum( LONC          ),
    Fnc           = new BPrimaryDeviceClassEnum( FNC           ),
    Id            = new BPrimaryDeviceClassEnum( ID            ),
    Cnc           = new BPrimaryDeviceClassEnum( CNC           ),
    Inc           = new BPrimaryDeviceClassEnum( INC           ),
    IqEye         = new BPrimaryDeviceClassEnum( IQ_EYE        ),
    Iq5           = new BPrimaryDeviceClassEnum( IQ_5          );

  // The range is the same for every instance, so Unknown is just a convenient way to reach it; for
  // example make(5) returns Tops and make(-1) returns Unknown.
  public static BPrimaryDeviceClassEnum make( int ordinal )
  {
    return (BPrimaryDeviceClassEnum) Unknown.getRange().get( ordinal, false );
  }

  // The tag is the annotation string, such as "IqEco", not the Java constant name IQ_ECO.
  public static BPrimaryDeviceClassEnum make( String tag )
  {
    return (BPrimaryDeviceClassEnum) Unknown.getRange().get( tag );
  }

  // Private, so the static instances and make are the only ways to obtain a value.
  private BPrimaryDeviceClassEnum( int ordinal )
  {
    super( ordinal );
  }

  // Points at the same instance as the annotation's defaultValue.
  public static final BPrimaryDeviceClassEnum DEFAULT = Unknown;
  
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType( BPrimaryDeviceClassEnum.class );

}
