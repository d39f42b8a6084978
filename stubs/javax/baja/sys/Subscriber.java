// Stand-in for the host API class javax.baja.sys.Subscriber: receives the events of the
// components it subscribes to, and of their descendants down to the depth given.
package javax.baja.sys;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Subscriber
{
  private final Set<BComponent> subscribed = ConcurrentHashMap.newKeySet();

  public void event(BComponentEvent event) { }

  public void subscribe(BComponent c) { subscribe(c, 0); }

  public void subscribe(BComponent c, int depth)
  {
    subscribed.add(c);
    c.subscribe(this, depth);
  }

  public void unsubscribe(BComponent c)
  {
    subscribed.remove(c);
    c.unsubscribe(this);
  }

  public void unsubscribeAll()
  {
    for (BComponent c : subscribed) unsubscribe(c);
  }
}
