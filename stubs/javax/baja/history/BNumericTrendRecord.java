// Stand-in for the host API class javax.baja.history.BNumericTrendRecord: a trend record holding a
// number at 32-bit (float) precision.
package javax.baja.history;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericTrendRecord extends BTrendRecord
{
  public static final Property value = newProperty(0, 0d, null);

  public void setValue(double v) { setDouble(value, (float)v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericTrendRecord.class);
}
