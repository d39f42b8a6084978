// Stand-in for the host API class javax.baja.history.BHistoryGroupings: the history service's folder of history groups.
package javax.baja.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryGroupings extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryGroupings.class);
}
