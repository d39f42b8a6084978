// Stand-in for the host API class javax.baja.driver.ping.BPingMonitor: while running, a thread of
// its own pings, every pingFrequency, each pingable of the network it sits in, when pinging is
// enabled.
package javax.baja.driver.ping;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * From start until stop, a daemon thread calls ping, while pingEnabled, on each pingable in the
 * tree under the monitor's parent, then sleeps pingFrequency, at least one second. A runtime
 * exception from one ping is printed and the rest still run.
 */
public class BPingMonitor extends BComponent implements Runnable
{
  public static final Property pingEnabled = newProperty(0, false, null);
  public static final Property pingFrequency = newProperty(0, BRelTime.makeMinutes(5), null);

  private volatile Thread thread;

  public boolean getPingEnabled() { return getBoolean(pingEnabled); }

  public void setPingEnabled(boolean v) { setBoolean(pingEnabled, v, null); }

  public BRelTime getPingFrequency() { return (BRelTime)get(pingFrequency); }

  /** The pingables under the component that holds this monitor. */
  public BIPingable[] getPingables()
  {
    List<BIPingable> out = new ArrayList<>();
    if (getParent() instanceof BComponent) collect((BComponent)getParent(), out);
    return out.toArray(new BIPingable[0]);
  }

  private void collect(BComponent c, List<BIPingable> out)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid == this) continue;
      if (kid instanceof BIPingable) out.add((BIPingable)kid);
      collect(kid, out);
    }
  }

  @Override
  public void started() throws Exception
  {
    Thread t = new Thread(this, "PingMonitor:" + getParentPath());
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

  /** The monitor thread: pings every pingable each pingFrequency while pinging is enabled. */
  @Override
  public void run()
  {
    Thread me = Thread.currentThread();
    while (thread == me && !me.isInterrupted())
    {
      if (getPingEnabled())
      {
        for (BIPingable p : getPingables())
        {
          try
          {
            p.ping();
          }
          catch (RuntimeException e)
          {
            System.err.println("ping failed on " + ((BComplex)p).getSlotPath() + ": " + e);
          }
        }
      }
      try
      {
        Thread.sleep(Math.max(1000L, getPingFrequency().getMillis()));
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  private String getParentPath() { return getParent() == null ? "" : getParent().getSlotPath().toString(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingMonitor.class);
}
