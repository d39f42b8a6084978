// Stand-in for the host API class javax.baja.driver.history.BHistoryDeviceExt: a device's history ext, the container of its history imports.
package javax.baja.driver.history;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryDeviceExt extends BDeviceExt
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDeviceExt.class);
}
