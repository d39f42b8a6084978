/*
 * Maps the schedule type codes 0 to 2 to BINARY, MULTISTATE and ANALOGUE. `fromOrdinal` throws
 * IllegalArgumentException for any other code, such as 3.
 */
package com.honeywell.trend.driver.core.schedule.structured;

public enum ScheduleDataType
{
  BINARY(0), MULTISTATE(1), ANALOGUE(2);

  private final int ordinal;

  private ScheduleDataType(int ordinal) {
    this.ordinal = ordinal;
  }

  public int getOrdinal()
  {
    return this.ordinal;
  }

  public static ScheduleDataType fromOrdinal(int ordinal) {
    if (ordinal == BINARY.getOrdinal())
      return BINARY;
    if (ordinal == MULTISTATE.getOrdinal())
      return MULTISTATE;
    if (ordinal == ANALOGUE.getOrdinal()) {
      return ANALOGUE;
    }
    throw new IllegalArgumentException("ordinal");
  }
}
