// Stand-in for the host API class javax.baja.virtual.BVirtualComponent: a component of a virtual
// gateway's space, made when browsed rather than stored with the station. Its slots are loaded
// from the gateway the first time they are asked for (loadSlots).
package javax.baja.virtual;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVirtualComponent extends BComponent
{
  private volatile boolean slotsLoaded;

  /** The gateway whose virtual space holds this component, or null outside one. */
  public BVirtualGateway getVirtualGateway()
  {
    BComponentSpace space = getComponentSpace();
    return space instanceof BVirtualComponentSpace ? ((BVirtualComponentSpace)space).getGateway() : null;
  }

  /** Has the gateway load this component's virtual slots, once. */
  @Override
  public BComponent loadSlots()
  {
    BVirtualGateway gateway = getVirtualGateway();
    if (!slotsLoaded && gateway != null)
    {
      synchronized (this)
      {
        if (!slotsLoaded)
        {
          slotsLoaded = true;
          gateway.loadVirtualSlots(this);
        }
      }
    }
    return this;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualComponent.class);
}
