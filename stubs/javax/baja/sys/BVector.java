// Stand-in for the host API class javax.baja.sys.BVector: a struct of dynamic properties.
package javax.baja.sys;

public class BVector extends BStruct
{
  public Property add(String name, BValue value) { return doAdd(name, value, 0, null, null); }

  public Property add(String name, BValue value, int flags) { return doAdd(name, value, flags, null, null); }

  public Property add(String name, BValue value, int flags, BFacets facets, Context cx) { return doAdd(name, value, flags, facets, cx); }

  public void remove(Property p) { doRemove(p, null); }

  public void remove(String name) { doRemove(getProperty(name), null); }

  public void removeAll()
  {
    for (Property p : getDynamicPropertiesArray()) doRemove(p, null);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);
}
