// Stand-in for the host API class javax.baja.status.BStatusBoolean: a boolean value with its status.
package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusBoolean extends BStatusValue
{
  public static final Property value = newProperty(0, BBoolean.FALSE, null);

  public BStatusBoolean() { }

  public BStatusBoolean(boolean value) { this(value, BStatus.ok); }

  public BStatusBoolean(boolean value, BStatus status)
  {
    setValue(value);
    setStatus(status);
  }

  public boolean getValue() { return getBoolean(value); }

  public boolean getBoolean() { return getValue(); }

  public void setValue(boolean v) { setBoolean(value, v, null); }

  @Override
  public Property getValueProperty() { return value; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusBoolean.class);
}
