// Stand-in for the host API class javax.baja.status.BStatusString: a string value with its status.
package javax.baja.status;

import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Unlike the host API class, this stub has no getValue that returns the text. The string can only
 * be read through getValueValue.
 */
public class BStatusString extends BStatusValue
{
  public static final Property value = newProperty(0, BString.DEFAULT, null);

  public BStatusString() { }

  public BStatusString(String value) { this(value, BStatus.ok); }

  public BStatusString(String value, BStatus status)
  {
    setValue(value);
    setStatus(status);
  }

  public void setValue(String v) { setString(value, v, null); }

  @Override
  public Property getValueProperty() { return value; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatusString.class);
}
