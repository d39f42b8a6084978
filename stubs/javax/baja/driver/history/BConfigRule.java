// Stand-in for the host API class javax.baja.driver.history.BConfigRule: a rule of a history network ext for configuring the histories its imports create.
package javax.baja.driver.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BConfigRule extends BComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConfigRule.class);
}
