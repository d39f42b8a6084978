// Stand-in for the host API interface javax.baja.history.BIHistory: one history of the history
// database, with slots (metadata) that can be read, added and set.
package javax.baja.history;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public interface BIHistory extends BInterface
{
  BValue get(String name);

  Property add(String name, BValue value, int flags, BFacets facets, Context cx);

  void set(String name, BValue value);
}
