// Stand-in for the host API class javax.baja.naming.BOrdScheme: a named way of resolving one
// query of an ord against the target of the queries before it.
package javax.baja.naming;

import javax.baja.sys.BObject;

public abstract class BOrdScheme extends BObject
{
  private final String id;

  protected BOrdScheme(String id) { this.id = id; }

  public String getId() { return id; }

  public OrdQuery parse(String queryBody) { return new BasicQuery(id, queryBody); }

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query);

  /** A plain scheme:body query. */
  static final class BasicQuery implements OrdQuery
  {
    private final String scheme;
    private final String body;

    BasicQuery(String scheme, String body)
    {
      this.scheme = scheme;
      this.body = body;
    }

    @Override public String getScheme() { return scheme; }
    @Override public String getBody() { return body; }
    @Override public boolean isHost() { return false; }
    @Override public boolean isSession() { return false; }
    @Override public void normalize(OrdQueryList list, int index) { }
    @Override public String toString() { return scheme + ":" + body; }
  }
}
