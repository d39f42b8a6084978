// Stand-in for the host API class javax.baja.sys.BComponentSpace: the components of a station by
// handle, and the subscribers told of their changes.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BComponentSpace
{
  private final Map<String, BComponent> byHandle = new ConcurrentHashMap<>();
  private final AtomicInteger nextHandle = new AtomicInteger(1);

  private volatile BComponent root;

  /** The root of this space: the first component mounted into it. */
  public BComponent getRootComponent() { return root; }

  /** Mounts a tree into this space as its root and starts it (for a space that makes its own tree,
   *  such as a virtual gateway's). */
  protected void mountRoot(BComponent c)
  {
    c.mount(this);
    c.start();
  }

  /** Stops and unmounts the tree that mountRoot mounted. */
  protected void unmountRoot()
  {
    BComponent c = root;
    if (c == null) return;
    c.stop();
    c.unmount();
    root = null;
  }

  String register(BComponent c)
  {
    if (root == null) root = c;
    String h = Integer.toHexString(nextHandle.getAndIncrement());
    byHandle.put(h, c);
    return h;
  }

  void unregister(BComponent c)
  {
    Object h = c.getHandle();
    if (h != null) byHandle.remove(h);
  }

  public BComponent findByHandle(Object handle) { return byHandle.get(String.valueOf(handle)); }

  /** Sends the changes made to a proxy of this space to the station: here the components are the
   *  station's own, changed as they are set, so there is nothing left to send. */
  public void sync() { }

  private javax.baja.naming.BISession session;

  /** The session a workbench reaches this space through: a fox session, made when first asked. */
  public synchronized javax.baja.naming.BISession getSession()
  {
    if (session == null) session = new javax.baja.fox.BFoxProxySession();
    return session;
  }
}
