// Stand-in for the host API class javax.baja.control.ext.BAbstractProxyExt: the extension of a
// control point that ties it to where its value comes from (and goes to). The point calls it
// when it works out its out value, and when it is subscribed or unsubscribed.
package javax.baja.control.ext;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractProxyExt extends BComponent
{
  public BControlPoint getParentPoint() { return getParent() instanceof BControlPoint ? (BControlPoint)getParent() : null; }

  /** True for the ext of a point that is not a proxy. */
  public boolean isNull() { return false; }

  /** Called by the point as it works out its out value, which this may change. */
  public void onExecute(BStatusValue out, Context cx) { }

  public void pointSubscribed() { }

  public void pointUnsubscribed() { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractProxyExt.class);
}
