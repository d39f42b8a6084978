// Stand-in for the host API class javax.baja.alarm.BAlarmRecord: one alarm, its identity, source,
// states, times, class, priority and a set of alarm data facets.
package javax.baja.alarm;

import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmRecord extends BStruct
{
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  public static final Property uuid = newProperty(0, BUuid.DEFAULT, null);
  public static final Property sourceState = newProperty(0, BSourceState.normal, null);
  public static final Property ackState = newProperty(0, BAckState.unacked, null);
  public static final Property ackRequired = newProperty(0, false, null);
  public static final Property source = newProperty(0, BOrdList.DEFAULT, null);
  public static final Property alarmClass = newProperty(0, "", null);
  public static final Property priority = newProperty(0, 255, null);
  public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property user = newProperty(0, "", null);
  public static final Property alarmData = newProperty(0, BFacets.NULL, null);
  public static final Property alarmTransition = newProperty(0, BSourceState.normal, null);
  public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);

  public BAlarmRecord() { this(BUuid.make()); }

  /** A new record with this id, stamped now. */
  public BAlarmRecord(BUuid id)
  {
    setUuid(id);
    setTimestamp(BAbsTime.now());
    setLastUpdate(getTimestamp());
  }

  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

  public BUuid getUuid() { return (BUuid)get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }

  public BSourceState getSourceState() { return (BSourceState)get(sourceState); }
  public void setSourceState(BSourceState v) { set(sourceState, v, null); }

  public BAckState getAckState() { return (BAckState)get(ackState); }
  public void setAckState(BAckState v) { set(ackState, v, null); }

  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }

  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String v) { setString(alarmClass, v, null); }

  public int getPriority() { return getInt(priority); }
  public void setPriority(int v) { setInt(priority, v, null); }

  public BAbsTime getNormalTime() { return (BAbsTime)get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }

  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }

  public void setUser(String v) { setString(user, v, null); }

  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets v) { set(alarmData, v, null); }

  public BSourceState getAlarmTransition() { return (BSourceState)get(alarmTransition); }
  public void setAlarmTransition(BSourceState v) { set(alarmTransition, v, null); }

  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  /** Adds or replaces one alarm data facet. */
  public void addAlarmFacet(String name, BIDataValue value) { setAlarmData(BFacets.make(getAlarmData(), name, value)); }

  public boolean isNormal() { return getSourceState() == BSourceState.normal; }

  /** True while the source is in an alarm state (not normal). */
  public boolean isAlarm() { return !isNormal(); }

  /** One line: identity, time, source, states, class, priority and the alarm data as {name=value, ...}. */
  @Override
  public String toString(javax.baja.sys.Context cx)
  {
    StringBuilder data = new StringBuilder();
    for (String name : getAlarmData().list()) data.append(data.length() > 0 ? ", " : "").append(name).append('=').append(getAlarmData().gets(name, ""));
    return getUuid() + " " + getTimestamp() + " " + getSource() + " " + getSourceState() + "/" + getAckState()
      + " class=" + getAlarmClass() + " priority=" + getPriority() + " {" + data + "}";
  }

  @Override
  public String toString() { return toString(null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);
}
