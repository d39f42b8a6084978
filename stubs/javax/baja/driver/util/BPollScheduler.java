// Stand-in for the host API class javax.baja.driver.util.BPollScheduler: while running, a thread of
// its own calls doPoll on each subscribed pollable at the rate of its poll frequency (fastRate,
// normalRate or slowRate).
package javax.baja.driver.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPollScheduler extends BComponent
{
  public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
  public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);

  /** The subscribed pollables, each with the tick it is next due. */
  private final Map<BIPollable, Long> due = new ConcurrentHashMap<>();
  private volatile Thread thread;

  public BRelTime getFastRate() { return (BRelTime)get(fastRate); }

  public void setFastRate(BRelTime v) { set(fastRate, v, null); }

  public BRelTime getNormalRate() { return (BRelTime)get(normalRate); }

  public void setNormalRate(BRelTime v) { set(normalRate, v, null); }

  public BRelTime getSlowRate() { return (BRelTime)get(slowRate); }

  public void setSlowRate(BRelTime v) { set(slowRate, v, null); }

  /** Polls the pollable now and then at its rate, until unsubscribed. */
  public void subscribe(BIPollable p)
  {
    due.putIfAbsent(p, Clock.ticks());
    Thread t = thread;
    if (t != null) LockSupport.unpark(t);
  }

  public void unsubscribe(BIPollable p) { due.remove(p); }

  /** Polls one pollable, on the scheduler's thread. */
  public abstract void doPoll(BIPollable p) throws Exception;

  private long rate(BIPollable p)
  {
    BPollFrequency f = p.getPollFrequency();
    BRelTime r = f == BPollFrequency.fast ? getFastRate() : f == BPollFrequency.slow ? getSlowRate() : getNormalRate();
    return Math.max(1L, r.getMillis());
  }

  @Override
  public void started() throws Exception
  {
    Thread t = new Thread(this::run, "PollScheduler:" + getSlotPath());
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  @Override
  public void stopped() throws Exception
  {
    Thread t = thread;
    thread = null;
    if (t != null) t.interrupt();
  }

  private void run()
  {
    Thread me = Thread.currentThread();
    while (thread == me)
    {
      long now = Clock.ticks();
      long next = now + 1000L;
      for (Map.Entry<BIPollable, Long> e : due.entrySet())
      {
        BIPollable p = e.getKey();
        if (e.getValue() <= now)
        {
          try
          {
            doPoll(p);
          }
          catch (Exception x)
          {
            System.err.println("poll failed on " + p + ": " + x);
          }
          due.replace(p, now + rate(p));
        }
        Long d = due.get(p);
        if (d != null) next = Math.min(next, d);
      }
      LockSupport.parkNanos(Math.max(1L, next - Clock.ticks()) * 1_000_000L);
      if (me.isInterrupted()) return;
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollScheduler.class);
}
