// Stand-in for the host API class javax.baja.control.BControlPoint: a point whose out value (a
// status value) is worked out by execute: a writable point takes it from its priority inputs, and
// the proxy ext puts in what it read, or takes it to write. Subscribing the point subscribes its
// proxy ext.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BControlPoint extends BComponent implements BIStatus
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property proxyExt = newProperty(0, new BNullProxyExt(), null);
  /** Each kind of point gives this its own kind of status value. */
  public static final Property out = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(), null);

  public BFacets getFacets() { return (BFacets)get(facets); }

  public void setFacets(BFacets v) { set(facets, v, null); }

  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt)get(proxyExt); }

  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }

  public BStatusValue getOutStatusValue() { return (BStatusValue)get(out); }

  @Override
  public BStatus getStatus() { return getOutStatusValue().getStatus(); }

  public boolean isWritablePoint() { return this instanceof BIWritablePoint; }

  /** Works out the out value: this point's own part, then the proxy ext's. */
  public synchronized void execute()
  {
    BStatusValue v = (BStatusValue)getOutStatusValue().newCopy();
    if (isWritablePoint()) fromInputs(v);
    getProxyExt().onExecute(v, null);
    if (!v.equivalent(getOutStatusValue())) set(out, v, null);
  }

  /**
   * A writable point's part of execute: the value of the first input in1..in16 whose status is not
   * null, else the fallback; in1 (emergency) and in8 (override) make the value overridden.
   */
  private void fromInputs(BStatusValue v)
  {
    for (int i = 1; i <= 16; i++)
    {
      BStatusValue in = (BStatusValue)get("in" + i);
      if (in.getStatus().isNull()) continue;
      v.setValue(in);
      if (i == 1 || i == 8) v.setStatus(BStatus.makeOverridden(in.getStatus(), true));
      return;
    }
    v.setValue((BStatusValue)get("fallback"));
  }

  /** A change of a writable point's input or fallback works out the out value again. */
  @Override
  public void changed(Property p, Context cx)
  {
    if (isWritablePoint() && p.getName().matches("in[0-9]+|fallback")) execute();
  }

  @Override
  public void started() throws Exception { execute(); }

  @Override
  public void subscribed() { getProxyExt().pointSubscribed(); }

  @Override
  public void unsubscribed() { getProxyExt().pointUnsubscribed(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlPoint.class);
}
