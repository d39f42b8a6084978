// Stand-in for the host API interface javax.baja.driver.history.BIHistoryPollable: something a history poll scheduler polls to collect histories.
package javax.baja.driver.history;

import javax.baja.driver.util.BIPollable;

public interface BIHistoryPollable extends BIPollable
{
  void poll();
}
