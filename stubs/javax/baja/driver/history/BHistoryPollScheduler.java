// Stand-in for the host API class javax.baja.driver.history.BHistoryPollScheduler: a poll scheduler that polls its subscribed history pollables at their rates.
package javax.baja.driver.history;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryPollScheduler extends BPollScheduler
{
  @Override
  public void doPoll(BIPollable pollable) throws Exception
  {
    if (pollable instanceof BIHistoryPollable) ((BIHistoryPollable)pollable).poll();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryPollScheduler.class);
}
