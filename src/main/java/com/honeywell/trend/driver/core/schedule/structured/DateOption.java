/*
 * Maps the integer codes 0 to 3 of a date option to constants and back; `fromOrdinal` throws
 * IllegalArgumentException for any other code.
 */
package com.honeywell.trend.driver.core.schedule.structured;

public enum DateOption
{
  LEGACY(0), DATE_PATTERN(1), DATE_RANGE(2), WEEK_N_DAY(3);

  /**
   * This explicit code is what `fromOrdinal` compares, rather than `Enum.ordinal()`.
   */
  private final int ordinal;

  private DateOption(int ordinal)
  {
    this.ordinal = ordinal;
  }

  public int getOrdinal()
  {
    return ordinal;
  }

  public static DateOption fromOrdinal(int ordinal) {
    if (ordinal == LEGACY.getOrdinal())
      return LEGACY;
    if (ordinal == DATE_PATTERN.getOrdinal())
      return DATE_PATTERN;
    if (ordinal == DATE_RANGE.getOrdinal())
      return DATE_RANGE;
    if (ordinal == WEEK_N_DAY.getOrdinal()) {
      return WEEK_N_DAY;
    }
    throw new IllegalArgumentException("ordinal");
  }
}
