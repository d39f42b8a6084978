// Stand-in for the host API class javax.baja.util.BAbsTimeRange: a span of time from a start time
// to an end time.
package javax.baja.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAbsTimeRange extends BStruct
{
  public static final Property startTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property endTime = newProperty(0, BAbsTime.NULL, null);

  public BAbsTimeRange() { }

  public BAbsTimeRange(BAbsTime start, BAbsTime end)
  {
    set(startTime, start, null);
    set(endTime, end, null);
  }

  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }

  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  @Override
  public String toString(Context cx) { return getStartTime().toString(cx) + " - " + getEndTime().toString(cx); }

  @Override
  public String toString() { return toString(null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeRange.class);
}
