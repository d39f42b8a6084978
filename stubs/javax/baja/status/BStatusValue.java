// Stand-in for the host API class javax.baja.status.BStatusValue: a struct of a value and its
// status; the subclasses hold a numeric, boolean, enum or string value.
package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BEnum;
import javax.baja.sys.BNumber;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BStatusValue extends BStruct implements BIStatus
{
  public static final Property status = newProperty(0, BStatus.ok, null);

  @Override
  public BStatus getStatus() { return (BStatus)get(status); }

  public void setStatus(BStatus v) { set(status, v, null); }

  /** The value property of the subclass. */
  public abstract Property getValueProperty();

  public BValue getValueValue() { return get(getValueProperty()); }

  /** Copies the value and status of another status value of the same kind into this one. */
  public void setValue(BStatusValue v)
  {
    set(getValueProperty(), v.getValueValue(), null);
    setStatus(v.getStatus());
  }

  /** A status value of the kind that holds the given value, with status ok. */
  public static BStatusValue make(BValue value)
  {
    if (value instanceof BNumber) return new BStatusNumeric(((BNumber)value).getDouble());
    if (value instanceof BBoolean) return new BStatusBoolean(((BBoolean)value).getBoolean());
    if (value instanceof BEnum) return new BStatusEnum((BEnum)value);
    if (value instanceof BString) return new BStatusString(((BString)value).getString());
    throw new IllegalArgumentException("no status value holds " + value);
  }

  /** As the value, then the status in brackets unless ok, e.g. "21.5 {stale}". */
  @Override
  public String toString(Context cx)
  {
    String v = getValueValue().toString(cx);
    return getStatus().isOk() ? v : v + " " + getStatus().toString(cx);
  }

  @Override
  public String toString() { return toString(null); }

  @Override
  public boolean equivalent(Object o)
  {
    return o instanceof BStatusValue && o.getClass() == getClass()
      && ((BStatusValue)o).getValueValue().equals(getValueValue())
      && ((BStatusValue)o).getStatus().equals(getStatus());
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusValue.class);
}
