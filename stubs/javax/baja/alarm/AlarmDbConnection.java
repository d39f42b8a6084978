// Stand-in for the host API type javax.baja.alarm.AlarmDbConnection: a session on the alarm
// database to read, append and update records. Records go in and come out as copies.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.baja.collection.AbstractReverseCursor;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

public class AlarmDbConnection implements AutoCloseable
{
  private final BAlarmDatabase db;
  private boolean closed;

  AlarmDbConnection(BAlarmDatabase db) { this.db = db; }

  /** The record with this uuid, or null. */
  public BAlarmRecord getRecord(BUuid uuid) { return open().get(uuid); }

  public void append(BAlarmRecord record)
  {
    if (open().get(record.getUuid()) != null) throw new AlarmException("record already in database: " + record.getUuid());
    db.put(record);
  }

  public void update(BAlarmRecord record)
  {
    if (open().get(record.getUuid()) == null) throw new AlarmException("no such record: " + record.getUuid());
    db.put(record);
  }

  /** The records whose source is this ord list, oldest first. */
  public Cursor<BAlarmRecord> getAlarmsForSource(BOrdList source)
  {
    List<BAlarmRecord> out = new ArrayList<>();
    for (BAlarmRecord r : open().all()) if (r.getSource().equals(source)) out.add(r);
    return new ListCursor<>(out);
  }

  /** All records, oldest first. */
  public Cursor<BAlarmRecord> getAlarms() { return new ListCursor<>(open().all()); }

  @Override
  public void close() { closed = true; }

  private BAlarmDatabase open()
  {
    if (closed) throw new AlarmException("connection closed");
    return db;
  }

  /** A cursor over a list, which can also walk it from the last to the first. */
  static final class ListCursor<T> extends AbstractReverseCursor<T>
  {
    private final List<T> list;
    private final Iterator<T> it;
    private T current;

    ListCursor(List<T> list)
    {
      this.list = list;
      this.it = list.iterator();
    }

    @Override
    public Cursor<T> getReverseCursor()
    {
      List<T> reversed = new ArrayList<>(list);
      Collections.reverse(reversed);
      return new ListCursor<>(reversed);
    }

    @Override
    public boolean next()
    {
      current = it.hasNext() ? it.next() : null;
      return current != null;
    }

    @Override
    public T get() { return current; }

    public Context getContext() { return null; }

    @Override
    public void close() { }
  }
}
