/*
 * Records how a schedule element differs from the controller's copy. NEW, MODIFIED and DELETED
 * each supply the message class used for their requests.
 */
package com.honeywell.trend.driver.core.schedule.structured;

public enum ScheduleElementChangeState
{
  UNCHANGED,
  NEW,
  MODIFIED,
  DELETED;

  public byte msgClass()
  {

    switch (this)
    {
      case NEW:
        return 14;
      case MODIFIED:
        return 4;
      case DELETED:
        return 13;
      default:
        throw new UnsupportedOperationException(toString());
    }
  }

}
