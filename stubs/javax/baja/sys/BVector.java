// Stand-in for the host API class javax.baja.sys.BVector: a struct of dynamic properties.
package javax.baja.sys;

public class BVector extends BStruct
{
  public Property add(String name, BValue value) { return doAdd(name, value, 0, null, null); }

  public void removeAll()
  {
    for (Property p : getDynamicPropertiesArray()) doRemove(p, null);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);
}
