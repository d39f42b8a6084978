// Stand-in for the host API class javax.baja.driver.BDevice: a device of a driver network. It is
// pingable: the ping action (or the monitor, through ping()) checks that the device answers, and
// pingOk/pingFail set its health and down flag. Its status is also disabled when it or its
// network is disabled and in fault on a config fault; a change is passed to its device exts.
package javax.baja.driver;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

public abstract class BDevice extends BComponent implements BIPingable, BIStatus
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);

  /** Checks that the device answers; the handler is doPing. */
  public static final Action ping = newAction(0, null);

  private final StatusState state = new StatusState();

  @Override
  public BStatus getStatus() { return (BStatus)get(status); }

  public void setStatus(BStatus v) { set(status, v, null); }

  public boolean getEnabled() { return getBoolean(enabled); }

  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public String getFaultCause() { return getString(faultCause); }

  public BPingHealth getHealth() { return (BPingHealth)get(health); }

  /** The type of network this device lives in. */
  public abstract Type getNetworkType();

  public BDeviceNetwork getNetwork()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
    {
      if (c.getType().is(getNetworkType())) return (BDeviceNetwork)c;
    }
    return null;
  }

  public BDeviceExt[] getDeviceExts() { return getChildren(BDeviceExt.class); }

////////////////////////////////////////////////////////////////
// Ping
////////////////////////////////////////////////////////////////

  /** Asks for a ping without waiting for it: postPing queues doPing. */
  @Override
  public void ping() { postPing(); }

  /** Runs doPing on a thread of its own. */
  protected IFuture postPing()
  {
    Thread t = new Thread(this::doPing, "Ping:" + getSlotPath());
    t.setDaemon(true);
    t.start();
    return null;
  }

  /** The ping handler: talks to the device, then calls pingOk or pingFail. */
  public abstract void doPing();

  public void pingOk()
  {
    getHealth().pingOk();
    setStatus(BStatus.makeDown(getStatus(), false));
    updateStatus();
  }

  public void pingFail(String cause)
  {
    getHealth().pingFail(cause);
    setStatus(BStatus.makeDown(getStatus(), true));
    updateStatus();
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  public boolean isDisabled() { return getStatus().isDisabled(); }

  public boolean isFatalFault() { return state.fatal; }

  public boolean isDown() { return getStatus().isDown(); }

  public boolean isUnoperational() { return !isRunning() || state.unoperational(getStatus()); }

  public void configFail(String cause)
  {
    state.fail(this, faultCause, cause);
    updateStatus();
  }

  public void configOk()
  {
    state.ok(this, faultCause);
    updateStatus();
  }

  /**
   * Works out the disabled flag (this device or its network disabled) and the fault flag, keeps
   * the down flag that pings set, and tells the device exts.
   */
  public void updateStatus()
  {
    BDeviceNetwork net = getNetwork();
    boolean disabled = !getEnabled() || (net != null && net.isDisabled());
    BStatus old = getStatus();
    BStatus s = state.make(old, disabled, null);
    if (!s.equals(old)) setStatus(s);
    for (BDeviceExt ext : getDeviceExts()) ext.updateStatus();
  }

  /** The devices under a component, through its folders. */
  static List<BDevice> findDevices(BComponent c)
  {
    List<BDevice> out = new ArrayList<>();
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BDevice) out.add((BDevice)kid);
      else if (!(kid instanceof BDeviceExt) && !(kid instanceof BNetworkExt)) out.addAll(findDevices(kid));
    }
    return out;
  }

  @Override
  public void started() throws Exception
  {
    updateStatus();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    if (p.getName().equals("enabled")) updateStatus();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevice.class);
}
