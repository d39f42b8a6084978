// Stand-in for the host API class javax.baja.history.BBooleanTrendRecord: a trend record holding a boolean.
package javax.baja.history;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanTrendRecord extends BTrendRecord
{
  public static final Property value = newProperty(0, false, null);

  public void setValue(boolean v) { setBoolean(value, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanTrendRecord.class);
}
