// Stand-in for the host API interface javax.baja.driver.ping.BIPingable: something the ping
// monitor can ping.
package javax.baja.driver.ping;

import javax.baja.sys.BInterface;

public interface BIPingable extends BInterface
{
  /** Asks for a ping; the answer comes later as pingOk or pingFail. */
  void ping();
}
