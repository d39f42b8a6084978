// Stand-in for the host API class javax.baja.driver.history.BArchiveFolder: a folder of history imports under a device's history ext.
package javax.baja.driver.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BArchiveFolder extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveFolder.class);
}
