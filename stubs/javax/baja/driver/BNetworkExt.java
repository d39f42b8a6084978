// Stand-in for the host API class javax.baja.driver.BNetworkExt: an extension of a device network.
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNetworkExt extends BComponent
{
  public BDeviceNetwork getNetwork()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
    {
      if (c instanceof BDeviceNetwork) return (BDeviceNetwork)c;
    }
    return null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkExt.class);
}
