// Stand-in for the host API class javax.baja.alarm.ext.BAlarmTimestamps: when a source last went into alarm, back to normal and was acked, and how many alarms it raised.
package javax.baja.alarm.ext;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmTimestamps extends BStruct
{
  public static final Property alarmTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property count = newProperty(0, 0, null);

  public BAbsTime getAlarmTime() { return (BAbsTime)get(alarmTime); }
  public void setAlarmTime(BAbsTime v) { set(alarmTime, v, null); }

  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }

  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }

  public int getCount() { return getInt(count); }
  public void setCount(int v) { setInt(count, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTimestamps.class);
}
