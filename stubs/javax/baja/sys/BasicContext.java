// Stand-in for the host API class javax.baja.sys.BasicContext: a context carrying facets.
package javax.baja.sys;

public class BasicContext implements Context
{
  private final BFacets facets;

  public BasicContext() { this(BFacets.NULL); }

  public BasicContext(BFacets facets) { this.facets = facets == null ? BFacets.NULL : facets; }

  public BasicContext(Context base, BFacets facets)
  {
    this(base == null ? facets : BFacets.make(base.getFacets(), facets));
  }

  @Override
  public BFacets getFacets() { return facets; }

  @Override
  public BObject getFacet(String name) { return facets.get(name); }
}
