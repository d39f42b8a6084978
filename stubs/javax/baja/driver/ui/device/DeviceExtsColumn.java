// Stand-in for the host API class javax.baja.driver.ui.device.DeviceExtsColumn: a device manager's
// column of each device's extensions (those a device of the prototype's kind has); shown only.
package javax.baja.driver.ui.device;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.workbench.mgr.MgrColumn;

public class DeviceExtsColumn extends MgrColumn
{
  public DeviceExtsColumn(BDevice prototype) { super("Exts", null, 0); }

  @Override
  public BValue get(Object row)
  {
    List<String> names = new ArrayList<>();
    for (BDeviceExt e : ((BDevice)row).getChildren(BDeviceExt.class)) names.add(e.getName());
    return BString.make(String.join(", ", names));
  }

  @Override
  public void set(BComponent target, BValue value, Context cx) { }
}
