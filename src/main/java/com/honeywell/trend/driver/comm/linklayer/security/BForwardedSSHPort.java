/*
 * Marks the server port used for the forwarded SSH channel as always bound to loopback.
 */
package com.honeywell.trend.driver.comm.linklayer.security;

import javax.baja.firewall.BServerPort;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BForwardedSSHPort
  extends BServerPort
{
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  /**
   * The forwarded SSH port is always bound to the loopback address.
   */
  @Override
  public boolean getBindToLoopback()
  {
    // Fixed true, so no configuration can make this port listen on other interfaces.
    return true;
  }
  
  /**
   * The {@code Type} instance for this Niagara class.
   * @see com.honeywell.trend.driver.comm.linklayer.security.BForwardedSSHPort.TYPE
   */
  public static final Type TYPE = Sys.loadType(BForwardedSSHPort.class);
}
