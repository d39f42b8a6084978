// Stand-in for the host API class javax.baja.firewall.BServerPort: describes a port the station
// listens on to the platform's firewall: its number, protocol, adapter and rule hint.
package javax.baja.firewall;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BServerPort extends BStruct
{
  public static final Property publicServerPort = newProperty(0, 0, null);
  public static final Property ipProtocol = newProperty(0, BIpProtocolEnum.DEFAULT, null);
  public static final Property adapter = newProperty(0, "any", null);
  public static final Property ruleHintOverride = newProperty(0, "", null);

  public void setPublicServerPort(int v) { setInt(publicServerPort, v, null); }

  public void setIpProtocol(BIpProtocolEnum v) { set(ipProtocol, v, null); }

  public void setAdapter(String v) { setString(adapter, v, null); }

  public void setRuleHintOverride(String v) { setString(ruleHintOverride, v, null); }

  /** Whether the port listens on the loopback address only. */
  public boolean getBindToLoopback() { return false; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerPort.class);
}
