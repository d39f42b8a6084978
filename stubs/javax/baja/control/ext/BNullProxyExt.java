// Stand-in for the host API class javax.baja.control.ext.BNullProxyExt: the proxy ext of a point
// that is not a proxy of anything.
package javax.baja.control.ext;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNullProxyExt extends BAbstractProxyExt
{
  @Override
  public boolean isNull() { return true; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullProxyExt.class);
}
