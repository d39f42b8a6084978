// Stand-in for the host API class javax.baja.alarm.BAlarmDatabase: the alarm service's store of
// alarm records, here kept in memory, by uuid, in the order they were first appended.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BAlarmDatabase extends BObject
{
  private final Map<BUuid, BAlarmRecord> records = new LinkedHashMap<>();

  public AlarmDbConnection getDbConnection(Context cx) { return new AlarmDbConnection(this); }

  synchronized BAlarmRecord get(BUuid uuid)
  {
    BAlarmRecord r = records.get(uuid);
    return r == null ? null : (BAlarmRecord)r.newCopy(true);
  }

  synchronized void put(BAlarmRecord record) { records.put(record.getUuid(), (BAlarmRecord)record.newCopy(true)); }

  /** Copies of all records, oldest first. */
  synchronized List<BAlarmRecord> all()
  {
    List<BAlarmRecord> out = new ArrayList<>();
    for (BAlarmRecord r : records.values()) out.add((BAlarmRecord)r.newCopy(true));
    return out;
  }

  /** The records, oldest first, one a line. */
  @Override
  public String toString(Context cx)
  {
    StringBuilder sb = new StringBuilder();
    for (BAlarmRecord r : all()) sb.append(sb.length() > 0 ? "\n" : "").append(r.toString(cx));
    return sb.toString();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);
}
