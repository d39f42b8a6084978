/*
 * Frozen enum of a device's learn state: Unknown, Updating, Success or Failed. Its ordinals start
 * at 1 rather than 0. The make methods turn an ordinal or a tag into one of the four shared
 * instances, and Unknown is the default.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = { 
    @Range(value="Unknown", ordinal=BDeviceLearnStatus.UNKNOWN),
    @Range(value="Updating", ordinal=BDeviceLearnStatus.UPDATING),
    @Range(value="Success", ordinal=BDeviceLearnStatus.SUCCESS),
    @Range(value="Failed", ordinal=BDeviceLearnStatus.FAILED)
  },
  defaultValue="Unknown"
)
public final class BDeviceLearnStatus extends BFrozenEnum
{

  // Ordinals run from 1 to 4; 0 is not part of the range.
  public static final int UNKNOWN = 1;
  public static final int UPDATING = 2;
  public static final int SUCCESS = 3;
  public static final int FAILED = 4;

  public static final BDeviceLearnStatus Unknown = new BDeviceLearnStatus(UNKNOWN);
  public static final BDeviceLearnStatus Updating = new BDeviceLearnStatus(UPDATING);
  public static final BDeviceLearnStatus Success = new BDeviceLearnStatus(SUCCESS);
  public static final BDeviceLearnStatus Failed = new BDeviceLearnStatus(FAILED);

  public static BDeviceLearnStatus make(int ordinal)
  {
    // Every constant shares the range built from the annotation, so Unknown is only used as the
    // entry point for the lookup.
    return (BDeviceLearnStatus)Unknown.getRange().get(ordinal, false);
  }

  public static BDeviceLearnStatus make(String tag)
  {
    // The tag must match one of the range tags, such as "Success".
    return (BDeviceLearnStatus)Unknown.getRange().get(tag);
  }

  // Private so that the four constants are the only instances.
  private BDeviceLearnStatus(int ordinal)
  {
    super(ordinal);
  }

  // Matches the annotation's defaultValue.
  public static final BDeviceLearnStatus DEFAULT = Unknown;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceLearnStatus.class);

}
