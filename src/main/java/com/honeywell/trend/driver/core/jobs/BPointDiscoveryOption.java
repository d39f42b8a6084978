/*
 * Defines a frozen Niagara enum with four point discovery choices, fixed ordinals 0 to 3, and
 * allPoints as the default; the two make methods return the shared constants by looking them up
 * through the enum's range, by ordinal or by tag.
 */
package com.honeywell.trend.driver.core.jobs;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
range = 
{
  @Range(value = "allPoints", ordinal = 0),
  @Range(value = "allPointsAndDnds", ordinal = 1),
  @Range(value = "dndsOnly", ordinal = 2),
  @Range(value = "dndsMatchingLabels", ordinal = 3)
},
defaultValue = "allPoints")
public final class BPointDiscoveryOption extends BFrozenEnum {
  // These ints must stay equal to the @Range ordinals above, because the range maps each ordinal
  // back to the constant built with it.
  public static final int ALL_POINTS = 0;
  public static final int ALL_POINTS_AND_DNDS = 1;
  public static final int DNDS_ONLY = 2;
  public static final int DNDS_MATCHING_LABELS = 3;
  
  /**
   * Select all points on the device. Excludes uncommissioned DNDs.
   */
  public static final BPointDiscoveryOption allPoints = new BPointDiscoveryOption(ALL_POINTS);
  
  /**
   * Select all points on the device plus all uncommissioned DNDs.
   */
  public static final BPointDiscoveryOption allPointsAndDnds = new BPointDiscoveryOption(ALL_POINTS_AND_DNDS);
  
  /**
   * Select all uncommissioned DNDs only.
   */
  public static final BPointDiscoveryOption dndsOnly = new BPointDiscoveryOption(DNDS_ONLY);
  
  /**
   * Select uncommissioned DNDs with labels matching existing points on the device. 
   */
  public static final BPointDiscoveryOption dndsMatchingLabels = new BPointDiscoveryOption(DNDS_MATCHING_LABELS);
	
  // Returns one of the four existing constants rather than a new object; the cast holds because
  // every value in this range is built by this class.
  public static BPointDiscoveryOption make(int ordinal) { return (BPointDiscoveryOption)allPoints.getRange().get(ordinal, false); }

  public static BPointDiscoveryOption make(String tag) { return (BPointDiscoveryOption)allPoints.getRange().get(tag); }

  // Private, so the four constants below are the only instances.
  private BPointDiscoveryOption(int ordinal) { super(ordinal); }
	
  // Alias of allPoints, the same value named by defaultValue in the annotation.
  public static final BPointDiscoveryOption DEFAULT = allPoints;

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BPointDiscoveryOption.class);

}
