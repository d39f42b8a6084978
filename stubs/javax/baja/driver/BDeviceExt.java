// Stand-in for the host API class javax.baja.driver.BDeviceExt: an extension of a device (points,
// histories, alarms, schedules), told by its device when the device's status changes.
package javax.baja.driver;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceExt extends BComponent
{
  public BDevice getDevice() { return getParent() instanceof BDevice ? (BDevice)getParent() : null; }

  /** Called by the device when its status may have changed; an ext passes it to what it holds. */
  public void updateStatus() { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceExt.class);
}
