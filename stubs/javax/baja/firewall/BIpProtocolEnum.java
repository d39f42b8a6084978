// Stand-in for the host API class javax.baja.firewall.BIpProtocolEnum: the IP protocol of a
// server port.
package javax.baja.firewall;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BIpProtocolEnum extends BFrozenEnum
{
  public static final BIpProtocolEnum tcp = new BIpProtocolEnum(0);
  public static final BIpProtocolEnum udp = new BIpProtocolEnum(1);

  public static final BIpProtocolEnum DEFAULT = tcp;

  private BIpProtocolEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpProtocolEnum.class);
}
