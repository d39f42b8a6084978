// Stand-in for the host API class javax.baja.status.BStatusNumeric: a numeric value with its status.
package javax.baja.status;

import javax.baja.sys.BDouble;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusNumeric extends BStatusValue
{
  public static final Property value = newProperty(0, BDouble.DEFAULT, null);

  public BStatusNumeric() { }

  public BStatusNumeric(double value) { this(value, BStatus.ok); }

  public BStatusNumeric(double value, BStatus status)
  {
    setValue(value);
    setStatus(status);
  }

  public double getValue() { return getDouble(value); }

  public double getNumeric() { return getValue(); }

  public void setValue(double v) { setDouble(value, v, null); }

  @Override
  public Property getValueProperty() { return value; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);
}
