// Stand-in for the host API class javax.baja.driver.point.BTuningPolicy: when the proxy exts that
// use this policy write their value without a change of it: on station start, when the device
// comes back up, and when it is enabled again.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTuningPolicy extends BComponent
{
  public static final Property writeOnStart = newProperty(0, true, null);
  public static final Property writeOnUp = newProperty(0, true, null);
  public static final Property writeOnEnabled = newProperty(0, true, null);

  public boolean getWriteOnStart() { return getBoolean(writeOnStart); }

  public boolean getWriteOnUp() { return getBoolean(writeOnUp); }

  public boolean getWriteOnEnabled() { return getBoolean(writeOnEnabled); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicy.class);
}
