// Stand-in for the host API class javax.baja.naming.OrdQueryList: the parsed queries of an ord.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

public class OrdQueryList
{
  final List<OrdQuery> queries = new ArrayList<>();

  public int size() { return queries.size(); }

  public OrdQuery get(int i) { return queries.get(i); }
}
