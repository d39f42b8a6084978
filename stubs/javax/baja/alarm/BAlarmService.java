// Stand-in for the host API class javax.baja.alarm.BAlarmService: the station's alarm service. It
// routes each record to its alarm class (the default class when the name is unknown), which stores
// it in the service's in-memory alarm database, and passes a user's acknowledgement of a stored
// record to the record's source. It serves the "alarm:" ord scheme: alarm: is the alarm database
// (its records one a line), alarm:UUID one record.
package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmService extends BComponent implements BIService
{
  static
  {
    BOrd.register(new AlarmScheme());
  }

  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);

  /** Acknowledges the stored record whose uuid has this encoding; returns the source's answer. */
  public static final Action ackAlarm = newAction(0, BString.DEFAULT, null);

  private final BAlarmDatabase alarmDb = new BAlarmDatabase();

  public BAlarmClass getDefaultAlarmClass() { return (BAlarmClass)get(defaultAlarmClass); }

  public BAlarmDatabase getAlarmDb() { return alarmDb; }

  /** The alarm class of this name under the service, else the default class. */
  public BAlarmClass lookupAlarmClass(String name)
  {
    BAlarmClass found = find(this, name);
    return found != null ? found : getDefaultAlarmClass();
  }

  private static BAlarmClass find(BComponent parent, String name)
  {
    for (BComponent c : parent.getChildComponents())
    {
      if (c instanceof BAlarmClass && c.getName().equals(name)) return (BAlarmClass)c;
      BAlarmClass deeper = find(c, name);
      if (deeper != null) return deeper;
    }
    return null;
  }

  /** Gives a record in an alarm state that state as its transition, then hands it to its class. */
  public void routeAlarm(BAlarmRecord record)
  {
    if (record.isAlarm()) record.setAlarmTransition(record.getSourceState());
    lookupAlarmClass(record.getAlarmClass()).routeAlarm(record);
  }

  public BBoolean doAckAlarm(BString uuid)
  {
    BAlarmRecord record = null;
    try (AlarmDbConnection conn = alarmDb.getDbConnection(null); Cursor<BAlarmRecord> c = conn.getAlarms())
    {
      while (c.next()) if (c.get().getUuid().toString().equals(uuid.getString())) record = c.get();
    }
    if (record == null) throw new AlarmException("no such alarm: " + uuid);
    BOrd src = record.getSource().size() > 0 ? record.getSource().get(0) : BOrd.NULL;
    BObject source = src.isNull() ? null : src.get(this);
    if (source instanceof BIAlarmSource) return ((BIAlarmSource)source).ackAlarm(record);
    record.setAckState(BAckState.acked);
    routeAlarm(record);
    return BBoolean.TRUE;
  }

  /** alarm: or alarm:UUID, resolved in the running station's alarm database. */
  private static final class AlarmScheme extends BOrdScheme
  {
    AlarmScheme() { super("alarm"); }

    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery query)
    {
      BAlarmDatabase db = ((BAlarmService)Sys.getService(TYPE)).getAlarmDb();
      String uuid = query.getBody().trim();
      if (uuid.isEmpty()) return new OrdTarget(base.getOrd(), db);
      for (BAlarmRecord r : db.all()) if (r.getUuid().encodeToString().equals(uuid)) return new OrdTarget(base.getOrd(), r);
      throw new UnresolvedException("alarm:" + uuid);
    }

    @Override
    public Type getType() { return BAlarmService.TYPE; }
  }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted() { }

  @Override
  public void serviceStopped() { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);
}
