// Stand-in for the host API class javax.baja.driver.point.BPointFolder: a folder of proxy points
// (and of other point folders) in a device's points ext.
package javax.baja.driver.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BPointFolder extends BFolder
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointFolder.class);
}
