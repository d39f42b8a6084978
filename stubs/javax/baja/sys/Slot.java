// Stand-in for the host API class javax.baja.sys.Slot: a named member (property or action) of a
// complex. Frozen slots are declared as static fields and named by Sys.loadType; dynamic slots
// belong to one instance.
package javax.baja.sys;

public abstract class Slot
{
  String name;
  final int flags;
  final BFacets facets;
  final boolean dynamic;

  Slot(String name, int flags, BFacets facets, boolean dynamic)
  {
    this.name = name;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.dynamic = dynamic;
  }

  public String getName() { return name; }

  public BFacets getFacets() { return facets; }

  public boolean isFrozen() { return !dynamic; }

  public boolean isDynamic() { return dynamic; }

  public String getDefaultDisplayName(Context cx) { return name; }

  @Override
  public String toString() { return name; }
}
