// Stand-in for the host API type javax.baja.history.db.HistoryDatabaseConnection: a session
// on the history database to create and configure histories, append records and read them back.
package javax.baja.history.db;

import com.tridium.history.BHistory;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;

public class HistoryDatabaseConnection implements AutoCloseable
{
  private final BHistoryDatabase db;

  HistoryDatabaseConnection(BHistoryDatabase db) { this.db = db; }

  /** The history with this id, or null. */
  public BIHistory getHistory(BHistoryId id)
  {
    synchronized (db.histories)
    {
      return db.histories.get(id);
    }
  }

  /**
   * Makes a new, empty history from this config, in place of any history of the same id; with
   * create false, only an existing history is recreated.
   */
  public void recreateHistory(BHistoryConfig config, boolean create)
  {
    synchronized (db.histories)
    {
      if (create || db.histories.containsKey(config.getId())) db.histories.put(config.getId(), new BHistory(config));
    }
  }

  /** Gives the existing history of the config's id this config, keeping its records. */
  public void reconfigureHistory(BHistoryConfig config)
  {
    BHistory h = (BHistory)getHistory(config.getId());
    if (h == null) throw new IllegalStateException("no such history: " + config.getId());
    h.setConfig(config);
    h.trim();
  }

  /** Appends a record to the history; false if a full history with the stop policy refused it. */
  public boolean append(BIHistory history, BTrendRecord record) { return ((BHistory)history).append(record); }

  /** Makes appended records visible to readers: in memory, they already are. */
  public void flush(BIHistory history) { }

  @Override
  public void close() { }
}
