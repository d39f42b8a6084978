// Stand-in for the host API class javax.baja.alarm.BAlarmClass: a named class of alarms under the
// alarm service. Routing a record to it stamps the record with the class, stores it in the alarm
// database and fires it; nothing here receives what an alarm class fires.
package javax.baja.alarm;

import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmClass extends BComponent
{
  protected static final Logger log = Logger.getLogger("alarm");

  public static final Property priority = newProperty(0, BAlarmPriorities.DEFAULT, null);
  public static final Property ackRequired = newProperty(0, BAlarmTransitionBits.DEFAULT, null);
  public static final Property timeOfLastAlarm = newProperty(0, BAbsTime.NULL, null);
  public static final Property escalationLevel1Enabled = newProperty(0, false, null);
  public static final Property escalationLevel2Enabled = newProperty(0, false, null);
  public static final Property escalationLevel3Enabled = newProperty(0, false, null);

  public static final Action routeAlarm = newAction(0, new BAlarmRecord(), null);

  public BAlarmPriorities getPriority() { return (BAlarmPriorities)get(priority); }

  public BAlarmTransitionBits getAckRequired() { return (BAlarmTransitionBits)get(ackRequired); }

  public void setTimeOfLastAlarm(BAbsTime v) { set(timeOfLastAlarm, v, null); }

  public boolean getEscalationLevel1Enabled() { return getBoolean(escalationLevel1Enabled); }

  public boolean getEscalationLevel2Enabled() { return getBoolean(escalationLevel2Enabled); }

  public boolean getEscalationLevel3Enabled() { return getBoolean(escalationLevel3Enabled); }

  public void routeAlarm(BAlarmRecord record) { invoke(routeAlarm, record, null); }

  /** Stamps the record with this class, stores it (new uuid: append, known uuid: update) and fires it. */
  public void doRouteAlarm(BAlarmRecord record)
  {
    if (!isRunning()) return;
    record.setAlarmClass(getName());
    record.setAckRequired(getAckRequired().includes(record.getSourceState()));
    record.setLastUpdate(BAbsTime.now());
    try (AlarmDbConnection conn = getAlarmService().getAlarmDb().getDbConnection(null))
    {
      if (conn.getRecord(record.getUuid()) == null) conn.append(record);
      else conn.update(record);
    }
    if (record.isAlarm()) setTimeOfLastAlarm(record.getTimestamp());
    fireAlarm(record);
  }

  /** The alarm service this class sits under, else the station's. */
  public BAlarmService getAlarmService()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BAlarmService) return (BAlarmService)p;
    }
    return (BAlarmService)Sys.getService(BAlarmService.TYPE);
  }

////////////////////////////////////////////////////////////////
// Topics: the alarm itself and its escalations; nothing here receives them
////////////////////////////////////////////////////////////////

  public void fireAlarm(BAlarmRecord record) { }
  public void fireEscalatedAlarm1(BAlarmRecord record) { }
  public void fireEscalatedAlarm2(BAlarmRecord record) { }
  public void fireEscalatedAlarm3(BAlarmRecord record) { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClass.class);
}
