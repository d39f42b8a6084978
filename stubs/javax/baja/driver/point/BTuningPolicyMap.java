// Stand-in for the host API class javax.baja.driver.point.BTuningPolicyMap: a network's tuning
// policies by name, with its defaultPolicy.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTuningPolicyMap extends BComponent
{
  public static final Property defaultPolicy = newProperty(0, new BTuningPolicy(), null);

  public BTuningPolicy getDefaultPolicy() { return (BTuningPolicy)get(defaultPolicy); }

  public BTuningPolicy[] getPolicies() { return getChildren(BTuningPolicy.class); }

  /** The policy of a name, or the default policy when there is none. */
  public BTuningPolicy getPolicy(String name)
  {
    BValue p = get(name);
    return p instanceof BTuningPolicy ? (BTuningPolicy)p : getDefaultPolicy();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicyMap.class);
}
