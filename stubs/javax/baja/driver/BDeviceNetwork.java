// Stand-in for the host API class javax.baja.driver.BDeviceNetwork: the root of a driver's tree.
// It has a status made from its enabled flag, its config faults and its ping health, a ping
// monitor and tuning policies; a change of its status is passed down to its devices.
package javax.baja.driver;

import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceNetwork extends BComponent implements BIStatus
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);
  public static final Property monitor = newProperty(0, new BPingMonitor(), null);
  public static final Property tuningPolicies = newProperty(0, new BTuningPolicyMap(), null);

  /** Pings the devices of this network. */
  public static final Action ping = newAction(0, null);

  private final StatusState state = new StatusState();

  @Override
  public BStatus getStatus() { return (BStatus)get(status); }

  public boolean getEnabled() { return getBoolean(enabled); }

  public BPingHealth getHealth() { return (BPingHealth)get(health); }

  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }

  public BDeviceNetwork getNetwork() { return this; }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  public boolean isDisabled() { return getStatus().isDisabled(); }

  /** A fault that stays until the station restarts, e.g. no licence. */
  public void configFatal(String cause)
  {
    state.fatal = true;
    state.fail(this, faultCause, cause);
    updateStatus();
  }

  /** Works out the disabled, fault and down flags, and on a change passes it to the devices. */
  public void updateStatus()
  {
    BStatus old = getStatus();
    BStatus s = state.make(old, !getEnabled(), getHealth().getDown());
    if (s.equals(old)) return;
    set(status, s, null);
    for (BDevice d : BDevice.findDevices(this)) d.updateStatus();
  }

  /** Pings each device of this network. */
  public void doPing()
  {
    for (BDevice d : BDevice.findDevices(this)) d.ping();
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
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);
}
