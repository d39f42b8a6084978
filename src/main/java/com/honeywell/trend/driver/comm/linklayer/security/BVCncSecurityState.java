/*
 * A frozen Niagara enum of the security states a VCNC can report. It has five fixed values, with
 * unknown as the default. It can be looked up by ordinal or by tag through the shared range of the
 * unknown constant.
 */
package com.honeywell.trend.driver.comm.linklayer.security;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This enum contains the possible security states that a VCNC device can be in
 * with respect to allowing or denying user access.
 *
 */
@NiagaraType
@NiagaraEnum(
  range =
  {
    @Range(value = "unknown", ordinal = BVCncSecurityState.UNKNOWN),
    @Range(value = "notSecure", ordinal = BVCncSecurityState.NOT_SECURE),
    @Range(value = "notEnforced", ordinal = BVCncSecurityState.NOT_ENFORCED),
    @Range(value = "enforcedNoUsers", ordinal = BVCncSecurityState.ENFORCED_NO_USERS),
    @Range(value = "enforcedWithUsers", ordinal = BVCncSecurityState.ENFORCED_WITH_USERS)
  }
  ,defaultValue = "unknown"
)
public final class BVCncSecurityState
  extends BFrozenEnum
{
  // These ordinals are used by the @Range entries above, so each value must stay unique and in
  // step with its tag.
  public static final int UNKNOWN                   = 0;
  public static final int NOT_SECURE                = 1;
  public static final int NOT_ENFORCED              = 2;
  public static final int ENFORCED_NO_USERS         = 3;
  public static final int ENFORCED_WITH_USERS       = 4;

  // One instance per ordinal. The make methods return these same objects through the enum range.
  public static final BVCncSecurityState unknown    = new BVCncSecurityState(UNKNOWN);
  public static final BVCncSecurityState notSecure  = new BVCncSecurityState(NOT_SECURE);
  public static final BVCncSecurityState notEnforced = new BVCncSecurityState(NOT_ENFORCED);
  public static final BVCncSecurityState enforcedNoUsers  = new BVCncSecurityState(ENFORCED_NO_USERS);
  public static final BVCncSecurityState enforcedWithUsers  = new BVCncSecurityState(ENFORCED_WITH_USERS);

  public static BVCncSecurityState make(int ordinal)
  {
    // The lookup uses the range of unknown, which covers all five values, so any of the constants
    // can be used for it.
    return (BVCncSecurityState)unknown.getRange().get(ordinal, false);
  }

  public static BVCncSecurityState make(String tag)
  {
    // The tag is the range value, for example "notSecure" returns notSecure.
    return (BVCncSecurityState)unknown.getRange().get(tag);
  }

  // The private constructor means that only the five constants above ever exist.
  private BVCncSecurityState(int ordinal) { super(ordinal); }

  // DEFAULT matches the annotation's defaultValue of unknown.
  public static final BVCncSecurityState DEFAULT  = unknown;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * The {@code Type} instance for this Niagara class.
   * @see com.honeywell.trend.driver.comm.linklayer.security.BVCncSecurityState.TYPE
   */
  public static final Type TYPE = Sys.loadType(BVCncSecurityState.class);
}
