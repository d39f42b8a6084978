package com.honeywell.trend.driver.core;

import javax.baja.driver.BDeviceFolder;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrendDeviceFolder is a folder for organising TREND devices.
 * 
**/
@NiagaraType
public class BTrendDeviceFolder extends BDeviceFolder
{

    /**
     * Get the {@code Type}
     *
     * @return {@link Type} value for this object
     */
    @Override
    public Type getType() { return TYPE; }

    /**
     * The {@link Type} for this object
     */
    public static final Type TYPE = Sys.loadType(BTrendDeviceFolder.class);
}
