// Stand-in for the host API class javax.baja.history.BEnumTrendRecord: a trend record holding an enum value.
package javax.baja.history;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumTrendRecord extends BTrendRecord
{
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  public void setValue(BDynamicEnum v) { set(value, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumTrendRecord.class);
}
