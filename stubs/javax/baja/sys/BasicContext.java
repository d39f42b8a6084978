// Stand-in for the host API class javax.baja.sys.BasicContext: a context carrying facets.
package javax.baja.sys;

public class BasicContext implements Context
{
  private final BFacets facets;
  private javax.baja.user.BUser user;

  public BasicContext() { this(BFacets.NULL); }

  public BasicContext(javax.baja.user.BUser user, BFacets facets)
  {
    this(facets);
    this.user = user;
  }

  @Override
  public javax.baja.user.BUser getUser() { return user; }

  public BasicContext(BFacets facets) { this.facets = facets == null ? BFacets.NULL : facets; }

  public BasicContext(Context base, BFacets facets)
  {
    this(base == null ? facets : BFacets.make(base.getFacets(), facets));
  }

  @Override
  public BFacets getFacets() { return facets; }
}
