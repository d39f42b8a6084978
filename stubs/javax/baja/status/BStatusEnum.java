// Stand-in for the host API class javax.baja.status.BStatusEnum: a enum value with its status.
package javax.baja.status;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusEnum extends BStatusValue
{
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  public BStatusEnum() { }

  public BStatusEnum(BEnum value) { this(value, BStatus.ok); }

  public BStatusEnum(BEnum value, BStatus status)
  {
    setValue(value);
    setStatus(status);
  }

  public BEnum getValue() { return (BEnum)get(value); }

  public BEnum getEnum() { return getValue(); }

  public void setValue(BEnum v) { set(value, v, null); }

  @Override
  public Property getValueProperty() { return value; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusEnum.class);
}
