/*
 * Device alarm extension that performs no alarm routing and refuses every acknowledgement; all
 * other behaviour comes unchanged from BAlarmDeviceExt.
 */
package com.honeywell.trend.driver.core.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.driver.alarm.BAlarmDeviceExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BTrendDeviceAlarmExt extends BAlarmDeviceExt
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    /**
     * Loaded once per class; getType returns it so instances report this subtype rather than the
     * base extension type.
     */
    public static final Type TYPE = Sys.loadType(BTrendDeviceAlarmExt.class);

    /**
     * Default constructor - for Baja reflection/encoding.
     */
    public BTrendDeviceAlarmExt()
    {
    }
    
    /**
     * Alarm routing is not performed by this extension; does nothing.
     */
    public final void doRouteAlarm(BAlarmRecord record) throws Exception
    {
    }
    
    /**
     * Alarm acknowledgement is not supported by this extension.
     * @param record the alarm record to acknowledge
     * @return always false.
     */
    public final BBoolean doAckAlarm(BAlarmRecord record) throws Exception
    {
        return BBoolean.FALSE;
    }
}
