// Stand-in for the host API class javax.baja.ui.event.BMouseEvent: a press of the mouse at a
// position within the widget that receives it.
package javax.baja.ui.event;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMouseEvent extends BObject
{
  private final double x;
  private final double y;

  public BMouseEvent(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public double getX() { return x; }

  public double getY() { return y; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMouseEvent.class);
}
