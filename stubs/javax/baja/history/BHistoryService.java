// Stand-in for the host API class javax.baja.history.BHistoryService: the station's history
// service, holding the history database and the history groupings. It serves the "history:" ord
// scheme: history:/device/history names a history of its database.
package javax.baja.history;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryService extends BComponent implements BIService
{
  static
  {
    BOrd.register(new HistoryScheme());
  }

  public static final Property historyGroupings = newProperty(0, new BHistoryGroupings(), null);

  private final BHistoryDatabase database = new BHistoryDatabase();

  public BHistoryGroupings getHistoryGroupings() { return (BHistoryGroupings)get(historyGroupings); }

  public BHistoryDatabase getDatabase() { return database; }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted() { }

  @Override
  public void serviceStopped() { }

  /** history:/device/history, resolved in the running station's history database. */
  private static final class HistoryScheme extends BOrdScheme
  {
    HistoryScheme() { super("history"); }

    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery query)
    {
      BHistoryService service = (BHistoryService)Sys.getService(TYPE);
      BIHistory h = service.getDatabase().getDbConnection(null).getHistory(BHistoryId.make(query.getBody()));
      if (h == null) throw new UnresolvedException("history:" + query.getBody());
      return new OrdTarget(base.getOrd(), (BComponent)h);
    }

    @Override
    public Type getType() { return BHistoryService.TYPE; }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryService.class);
}
