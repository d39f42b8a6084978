// Stand-in for the host API class javax.baja.driver.ping.BPingHealth: the result of the pings of
// a device or network: down or not, the times of the last good and failed ping, and the cause.
package javax.baja.driver.ping;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPingHealth extends BStruct
{
  public static final Property down = newProperty(Flags.READONLY, false, null);
  public static final Property lastOkTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property lastFailTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property lastFailCause = newProperty(Flags.READONLY, "", null);

  public boolean getDown() { return getBoolean(down); }

  public BAbsTime getLastOkTime() { return (BAbsTime)get(lastOkTime); }

  public BAbsTime getLastFailTime() { return (BAbsTime)get(lastFailTime); }

  /** True when the last ping failed. */
  public boolean inFailure() { return getLastFailTime().isAfter(getLastOkTime()); }

  public void pingOk()
  {
    set(lastOkTime, BAbsTime.now(), null);
    setBoolean(down, false, null);
  }

  public void pingFail(String cause)
  {
    set(lastFailTime, BAbsTime.now(), null);
    setString(lastFailCause, cause == null ? "" : cause, null);
    setBoolean(down, true, null);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingHealth.class);
}
