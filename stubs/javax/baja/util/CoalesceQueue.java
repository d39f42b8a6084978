// Stand-in for the host API class javax.baja.util.CoalesceQueue: a first-in first-out queue of
// runnable work for a Worker, where work enqueued while work of the same key still waits is
// coalesced into the waiting one.
package javax.baja.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CoalesceQueue implements Worker.ITodo
{
  private final Map<Object, ICoalesceable> waiting = new LinkedHashMap<>();

  public synchronized void enqueue(ICoalesceable work)
  {
    Object key = work.getCoalesceKey();
    ICoalesceable queued = waiting.get(key);
    waiting.put(key, queued == null ? work : queued.coalesce(work));
    notifyAll();
  }

  /** Takes the oldest work, waiting up to timeout milliseconds for some; null if none came. */
  @Override
  public synchronized Runnable todo(int timeout) throws InterruptedException
  {
    long until = System.currentTimeMillis() + timeout;
    while (waiting.isEmpty())
    {
      long left = until - System.currentTimeMillis();
      if (left <= 0) return null;
      wait(left);
    }
    Object key = waiting.keySet().iterator().next();
    return (Runnable)waiting.remove(key);
  }
}
