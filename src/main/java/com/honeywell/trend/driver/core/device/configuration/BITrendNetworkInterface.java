/*
 * Baja interface type for components that expose a name and an integer instance number.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BITrendNetworkInterface extends BInterface
{
  Type TYPE = Sys.loadType(BITrendNetworkInterface.class);
  
  public String getName();
  public int getInstance();
}
