/*
 * Serves as an abstract Niagara component type that the Ethernet and vCNC TCP/IP interface
 * configurations extend, so both share one parent type.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Trend interface config type
 */
@NiagaraType
public abstract class BTrendInterface extends BComponent
{
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTrendInterface.class);
}
