// Stand-in for the host API class javax.baja.sys.BObject: the root of the value and component model.
package javax.baja.sys;

public abstract class BObject implements BIObject
{
  public abstract Type getType();

  public boolean isComponent() { return false; }

  public BComponent asComponent() { return (BComponent)this; }

  public boolean equivalent(Object o) { return equals(o); }

  public String toString(Context cx) { return toString(); }

  public BIcon getIcon() { return BIcon.std(getType().getTypeName()); }
}
