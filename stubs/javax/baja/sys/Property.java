// Stand-in for the host API class javax.baja.sys.Property: a slot holding a value.
package javax.baja.sys;

public class Property extends Slot
{
  final BValue defaultValue;

  Property(String name, int flags, BValue defaultValue, BFacets facets, boolean dynamic)
  {
    super(name, flags, facets, dynamic);
    this.defaultValue = defaultValue;
  }

  public BValue getDefaultValue() { return defaultValue; }
}
