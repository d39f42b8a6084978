// Stand-in for the host API class javax.baja.sys.BComponentSpace: the components of a station by
// handle, and the subscribers told of their changes.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BComponentSpace
{
  static final BComponentSpace DETACHED = new BComponentSpace();

  private final Map<String, BComponent> byHandle = new ConcurrentHashMap<>();
  private final AtomicInteger nextHandle = new AtomicInteger(1);

  String register(BComponent c)
  {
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

  void fireChanged(BComponent c, Property p, Context cx) { }
}
