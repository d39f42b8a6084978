// Stand-in for the host API class javax.baja.naming.BLocalHost: this machine, the base that ords
// such as "station:|..." are resolved from.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLocalHost extends BObject
{
  public static final BLocalHost INSTANCE = new BLocalHost();

  private BLocalHost() { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalHost.class);
}
