// Stand-in for the host API class javax.baja.schedule.BControlSchedule: a schedule whose content
// (its frozen slots and its schedule children) can be copied from another schedule, with facets
// and a choice to clean up expired events.
package javax.baja.schedule;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

public abstract class BControlSchedule extends BAbstractSchedule
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property cleanupExpiredEvents = newProperty(0, true, null);

  public BFacets getFacets() { return (BFacets)get(facets); }

  public void setFacets(BFacets v) { set(facets, v, null); }

  public boolean getCleanupExpiredEvents() { return getBoolean(cleanupExpiredEvents); }

  public void setCleanupExpiredEvents(boolean v) { setBoolean(cleanupExpiredEvents, v, null); }

  /**
   * Makes this schedule's content a copy of the source's: each frozen property both have, and the
   * schedule children (with their display names) in place of this schedule's own. Other children,
   * such as an import extension, stay.
   */
  public void copyFrom(BControlSchedule source, Context cx)
  {
    for (Property p : source.getFrozenPropertiesArray())
    {
      Property mine = getProperty(p.getName());
      if (mine != null && mine.isFrozen()) set(mine, source.get(p).newCopy(true), cx);
    }
    for (Property p : getDynamicPropertiesArray())
    {
      if (get(p) instanceof BAbstractSchedule) remove(p, cx);
    }
    BValue names = source.get("displayNames");
    for (Property p : source.getDynamicPropertiesArray())
    {
      BValue v = source.get(p);
      if (!(v instanceof BAbstractSchedule)) continue;
      Property added = add(p.getName(), v.newCopy(true), source.getFlags(p), source.getSlotFacets(p), cx);
      BFormat name = names instanceof BNameMap ? ((BNameMap)names).get(p.getName()) : null;
      if (name != null) setDisplayName(added, name, cx);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlSchedule.class);
}
