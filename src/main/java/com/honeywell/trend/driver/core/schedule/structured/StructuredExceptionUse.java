/*
 * Maps the numeric use codes sent to and from the device (0 NEXT, 1 EVERY, 2 FREE) to constants
 * and back; fromOrdinal rejects any other code with IllegalArgumentException.
 */
package com.honeywell.trend.driver.core.schedule.structured;

public enum StructuredExceptionUse
{
  NEXT(0),
  EVERY(1),
  FREE(2);

  StructuredExceptionUse(int i)
  {
    ordinal = i;
  }

  public int getOrdinal()
  {
    return ordinal;
  }

  public static StructuredExceptionUse fromOrdinal(int ordinal)
  {
    if (ordinal == NEXT.getOrdinal())
    {
      return NEXT;
    }
    else if (ordinal == EVERY.getOrdinal())
    {
      return EVERY;
    }
    else if (ordinal == FREE.getOrdinal())
    {
      return FREE;
    }
    throw new IllegalArgumentException("ordinal");
  }

  private final int ordinal;
}
