// Stand-in for the host API interface javax.baja.status.BIStatus: something that has a status.
package javax.baja.status;

import javax.baja.sys.BInterface;

public interface BIStatus extends BInterface
{
  BStatus getStatus();
}
