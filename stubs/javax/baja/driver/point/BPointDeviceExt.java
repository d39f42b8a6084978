// Stand-in for the host API class javax.baja.driver.point.BPointDeviceExt: a device's points
// ext, holding proxy points and point folders; it passes a change of the device's status to the
// proxy exts of its points.
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPointDeviceExt extends BDeviceExt
{
  public abstract Type getDeviceType();

  public abstract Type getProxyExtType();

  public abstract Type getPointFolderType();

  @Override
  public void updateStatus() { updateStatus(this); }

  private static void updateStatus(BComponent c)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BControlPoint)
      {
        if (((BControlPoint)kid).getProxyExt() instanceof BProxyExt) ((BProxyExt)((BControlPoint)kid).getProxyExt()).updateStatus();
      }
      else updateStatus(kid);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointDeviceExt.class);
}
