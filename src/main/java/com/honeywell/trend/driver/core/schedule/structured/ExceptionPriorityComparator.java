/*
 * Orders structured exceptions by ascending priority, the order in which the export numbers them
 * and the import appends them as special events.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import java.util.Comparator;

public class ExceptionPriorityComparator implements Comparator<StructuredException>
{
  @Override
  public int compare(StructuredException a, StructuredException b)
  {
    return Integer.compare(a.getPriority(), b.getPriority());
  }
}
