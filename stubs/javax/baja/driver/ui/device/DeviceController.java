// Stand-in for the host API class javax.baja.driver.ui.device.DeviceController: the controller of a
// device manager, with its toggle for showing all the devices below the target, not only its
// children.
package javax.baja.driver.ui.device;

import javax.baja.ui.ToggleCommand;
import javax.baja.workbench.mgr.MgrController;

public class DeviceController extends MgrController
{
  public final ToggleCommand allDescendants;

  public DeviceController(BDeviceManager manager)
  {
    super(manager);
    allDescendants = new ToggleCommand(manager, "All Descendants");
  }
}
