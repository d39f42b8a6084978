// Stand-in for the host API class javax.baja.control.trigger.BTimeTrigger: while running, fires
// its fireTrigger topic at the times its trigger mode gives (the links from that topic then invoke
// their actions), and notes the last time.
package javax.baja.control.trigger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * Schedules one pending firing on a shared daemon timer thread, at the time the trigger mode's
 * next gives. Each firing records lastTrigger, fires the fireTrigger topic and reschedules, as do
 * start and a triggerMode change; stop cancels.
 */
public class BTimeTrigger extends BComponent
{
  public static final Property triggerMode = newProperty(0, BManualTriggerMode.make(), null);
  public static final Property lastTrigger = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  public static final Topic fireTrigger = newTopic(0, null);

  private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "TimeTrigger");
    t.setDaemon(true);
    return t;
  });

  private ScheduledFuture<?> pending;

  public BTimeTrigger() { }

  public BTimeTrigger(BTriggerMode mode) { setTriggerMode(mode); }

  public BTriggerMode getTriggerMode() { return (BTriggerMode)get(triggerMode); }

  public void setTriggerMode(BTriggerMode v) { set(triggerMode, v, null); }

  public BAbsTime getLastTrigger() { return (BAbsTime)get(lastTrigger); }

  public void setLastTrigger(BAbsTime v) { set(lastTrigger, v, null); }

  @Override
  public void started() throws Exception { reschedule(); }

  @Override
  public void stopped() throws Exception { cancel(); }

  @Override
  public void changed(Property p, Context cx)
  {
    if (p.getName().equals("triggerMode")) reschedule();
  }

  private synchronized void cancel()
  {
    if (pending != null) pending.cancel(false);
    pending = null;
  }

  private synchronized void reschedule()
  {
    cancel();
    BAbsTime now = BAbsTime.now();
    BAbsTime next = isRunning() ? getTriggerMode().next(now, getLastTrigger()) : null;
    if (next != null) pending = TIMER.schedule(this::fireNow, next.getMillis() - now.getMillis(), TimeUnit.MILLISECONDS);
  }

  private void fireNow()
  {
    if (!isRunning()) return;
    setLastTrigger(BAbsTime.now());
    try
    {
      fire(fireTrigger, null, null);
    }
    finally
    {
      reschedule();
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeTrigger.class);
}
