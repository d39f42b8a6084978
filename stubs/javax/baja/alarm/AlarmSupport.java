// Stand-in for the host API class javax.baja.alarm.AlarmSupport: raises the offnormal and normal
// alarms of one alarm source in a given alarm class, routes them to the alarm service and takes
// their acknowledgements.
package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

public class AlarmSupport
{
  private final BIAlarmSource source;
  private volatile String alarmClass;
  /** The open offnormal alarm, until its return to normal. */
  private BAlarmRecord lastOffnormal;

  public AlarmSupport(BIAlarmSource source, String alarmClass)
  {
    this.source = source;
    this.alarmClass = alarmClass;
  }

  public void setAlarmClass(String alarmClass) { this.alarmClass = alarmClass; }

  /** Whether the alarm class asks for this transition to be acknowledged (true if there is no such class). */
  public boolean isAckRequired(BSourceState state)
  {
    BAlarmClass c = service().lookupAlarmClass(alarmClass);
    return c == null || c.getAckRequired().includes(state);
  }

  /** Raises and routes an offnormal alarm of the source with this alarm data. */
  public synchronized BAlarmRecord newOffnormalAlarm(BFacets alarmData)
  {
    BAlarmRecord record = new BAlarmRecord();
    BOrd ord = source instanceof BComponent ? ((BComponent)source).getNavOrd() : BOrd.NULL;
    record.setSource(BOrdList.make(ord));
    record.setSourceState(BSourceState.offnormal);
    record.setAlarmClass(alarmClass);
    record.setAlarmData(alarmData);
    lastOffnormal = record;
    service().routeAlarm(record);
    return record;
  }

  /**
   * Returns the open offnormal alarm (as now stored, so acked if it was) to normal, adding this
   * alarm data; null if none is open.
   */
  public synchronized BAlarmRecord toNormal(BFacets alarmData, Context cx)
  {
    if (lastOffnormal == null) return null;
    BAlarmRecord record;
    try (AlarmDbConnection conn = service().getAlarmDb().getDbConnection(cx))
    {
      record = conn.getRecord(lastOffnormal.getUuid());
    }
    if (record == null) record = (BAlarmRecord)lastOffnormal.newCopy(true);
    lastOffnormal = null;
    record.setSourceState(BSourceState.normal);
    record.setNormalTime(BAbsTime.now());
    record.setAlarmData(BFacets.make(record.getAlarmData(), alarmData));
    service().routeAlarm(record);
    return record;
  }

  /** Marks the record acknowledged and routes it again. */
  public boolean ackAlarm(BAlarmRecord record)
  {
    record.setAckState(BAckState.acked);
    record.setAckTime(BAbsTime.now());
    service().routeAlarm(record);
    return true;
  }

  private static BAlarmService service() { return (BAlarmService)Sys.getService(BAlarmService.TYPE); }
}
