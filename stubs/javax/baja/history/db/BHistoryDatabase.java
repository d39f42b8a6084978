// Stand-in for the host API class javax.baja.history.db.BHistoryDatabase: the station's store of
// histories, here kept in memory by history id.
package javax.baja.history.db;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tridium.history.BHistory;

import javax.baja.history.BHistoryId;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryDatabase extends BObject
{
  final Map<BHistoryId, BHistory> histories = new LinkedHashMap<>();

  public HistoryDatabaseConnection getDbConnection(Context cx) { return new HistoryDatabaseConnection(this); }

  /** Writes what connections have appended to storage: in memory, records are stored as appended. */
  public void flush() { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDatabase.class);
}
