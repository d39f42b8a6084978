// Stand-in for the host API interface javax.baja.driver.ping.BIPingable: something the ping
// monitor can ping, with the health the pings leave.
package javax.baja.driver.ping;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIPingable extends BInterface
{
  /** Asks for a ping; the answer comes later as pingOk or pingFail. */
  void ping();

  BPingHealth getHealth();

  Type TYPE = Sys.loadType(BIPingable.class);
}
