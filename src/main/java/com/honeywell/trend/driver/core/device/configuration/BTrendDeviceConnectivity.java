/*
 * An empty Niagara component type with no properties of its own, used as the connectivity child of
 * the device configuration.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BTrendDeviceConnectivity extends BComponent
{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType( BTrendDeviceConnectivity.class );

}
