// Stand-in for the host API interface javax.baja.history.BIHistory: one history of the history
// database: its id and config, and slots (metadata) that can be read, added and set.
package javax.baja.history;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInterface;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIHistory extends BInterface
{
  BHistoryId getId();

  BHistoryConfig getConfig();

  BValue get(String name);

  Property add(String name, BValue value, int flags, BFacets facets, Context cx);

  void set(String name, BValue value);

  Type TYPE = Sys.loadType(BIHistory.class);
}
