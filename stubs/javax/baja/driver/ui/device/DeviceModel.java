// Stand-in for the host API class javax.baja.driver.ui.device.DeviceModel: the model of a device
// manager, which keeps the devices subscribed to a depth.
package javax.baja.driver.ui.device;

import javax.baja.workbench.mgr.MgrModel;

public abstract class DeviceModel extends MgrModel
{
  public DeviceModel(BDeviceManager manager) { super(manager); }

  /** How deep below the target the table keeps the components subscribed. */
  public int getSubscribeDepth() { return 1; }
}
