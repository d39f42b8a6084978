// Stand-in for the host API class javax.baja.sys.Clock: the station's clocks, and actions invoked
// on a component after a delay.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Clock
{
  static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2, r -> {
    Thread t = new Thread(r, "Clock");
    t.setDaemon(true);
    return t;
  });

  private Clock() { }

  /** A monotonic count of milliseconds, for measuring intervals. */
  public static long ticks() { return System.nanoTime() / 1_000_000L; }

  /** The current time. */
  public static BAbsTime time() { return BAbsTime.now(); }

  /** Invokes an action on a component once the delay has passed. */
  public static Ticket schedule(BComponent c, BRelTime delay, Action action, BValue arg)
  {
    Ticket t = new Ticket();
    t.future = TIMER.schedule(() -> {
      try
      {
        c.invoke(action, arg, null);
      }
      catch (RuntimeException e)
      {
        System.err.println("scheduled " + action + " failed on " + c.getSlotPath() + ": " + e);
      }
    }, delay.getMillis(), TimeUnit.MILLISECONDS);
    return t;
  }

  /** A scheduled invocation. */
  public static final class Ticket
  {
    private volatile ScheduledFuture<?> future;

    public void cancel() { future.cancel(false); }

    public boolean isExpired() { return future.isDone(); }
  }
}
