// Stand-in for the host API class javax.baja.virtual.BVirtualComponentSpace: the space of a
// virtual gateway's components, rooted at a virtual component made for it.
package javax.baja.virtual;

import javax.baja.sys.BComponentSpace;

public class BVirtualComponentSpace extends BComponentSpace
{
  private final BVirtualGateway gateway;

  BVirtualComponentSpace(BVirtualGateway gateway)
  {
    this.gateway = gateway;
    mountRoot(new BVirtualComponent());
  }

  public BVirtualGateway getGateway() { return gateway; }

  /** Stops the virtual components and unmounts them. */
  void close() { unmountRoot(); }
}
