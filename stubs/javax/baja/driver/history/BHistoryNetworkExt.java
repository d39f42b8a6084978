// Stand-in for the host API class javax.baja.driver.history.BHistoryNetworkExt: a network's
// history ext, with the poll scheduler of on-demand history collection and the default config rule.
package javax.baja.driver.history;

import javax.baja.driver.BNetworkExt;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryNetworkExt extends BNetworkExt
{
  public static final Property onDemandPollScheduler = newProperty(0, new BHistoryPollScheduler(), null);
  public static final Property defaultRule = newProperty(0, new BConfigRule(), null);

  public BHistoryPollScheduler getOnDemandPollScheduler() { return (BHistoryPollScheduler)get(onDemandPollScheduler); }

  public BConfigRule getDefaultRule() { return (BConfigRule)get(defaultRule); }
  public void setDefaultRule(BConfigRule v) { set(defaultRule, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryNetworkExt.class);
}
