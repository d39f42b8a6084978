// Stand-in for the host API class javax.baja.virtual.BVirtualGateway: a component of the station
// that opens a space of virtual components, made when browsed. A component's slots come from
// loadVirtualSlots when it is browsed; a "virtual:/a/b" ord resolved against the gateway asks
// addVirtualSlot for each name not loaded yet, and falls back to loading all slots of the parent.
package javax.baja.virtual;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BVirtualGateway extends BComponent
{
  static
  {
    BOrd.register(new VirtualScheme());
  }

  private BVirtualComponentSpace space;

  /** The space of this gateway's virtual components, made when first asked for. */
  public synchronized BVirtualComponentSpace getVirtualSpace()
  {
    if (space == null) space = new BVirtualComponentSpace(this);
    return space;
  }

  /** A stopped gateway drops its virtual space; browsing it again makes a new one. */
  @Override
  public void stopped() throws Exception
  {
    BVirtualComponentSpace s;
    synchronized (this)
    {
      s = space;
      space = null;
    }
    if (s != null) s.close();
  }

  /** Adds all the virtual slots of parent. */
  public abstract void loadVirtualSlots(BVirtualComponent parent);

  /** Adds the one virtual slot of parent that a virtual path names, returning it, or null if there
   *  is no such slot. */
  protected Property addVirtualSlot(BVirtualComponent parent, String virtualPathName) { return null; }

  /** The child of parent that the name in a virtual path stands for, loaded if needed, or null. */
  BValue resolveChild(BVirtualComponent parent, String virtualPathName)
  {
    String slotName = VirtualPath.toSlotPathName(virtualPathName);
    BValue v = parent.get(slotName);
    if (v == null)
    {
      Property p = addVirtualSlot(parent, virtualPathName);
      if (p != null) v = parent.get(p);
    }
    if (v == null)
    {
      parent.loadSlots();
      v = parent.get(slotName);
    }
    return v;
  }

  /** The "virtual:" scheme: a path of names from the root of the gateway's virtual space. */
  static final class VirtualScheme extends BOrdScheme
  {
    VirtualScheme() { super("virtual"); }

    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery query)
    {
      BObject b = base.get();
      if (!(b instanceof BVirtualGateway)) throw new UnresolvedException("virtual: needs a virtual gateway: " + query);
      BVirtualGateway gateway = (BVirtualGateway)b;
      BValue obj = gateway.getVirtualSpace().getRootComponent();
      for (String name : query.getBody().split("/"))
      {
        if (name.isEmpty()) continue;
        BValue next = obj instanceof BVirtualComponent ? gateway.resolveChild((BVirtualComponent)obj, name) : null;
        if (next == null) throw new UnresolvedException("virtual:" + query.getBody());
        obj = next;
      }
      return new OrdTarget(base.getOrd(), obj);
    }

    @Override
    public Type getType() { return TYPE; }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualGateway.class);
}
