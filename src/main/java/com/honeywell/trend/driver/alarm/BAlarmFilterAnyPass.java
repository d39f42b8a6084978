/*
 * Matches an alarm when at least one enabled child filter's criteria match, a logical OR. With no
 * enabled children, including no children at all, it matches nothing.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This filter is basically a logical OR of its enabled children.
 */
@NiagaraType
public class BAlarmFilterAnyPass extends BAlarmFilter
{	
	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAlarmFilterAnyPass.class);

	@Override
	public boolean alarmMatchesCriteria(AlarmFrame af, BAlarmRecord record, BTrendNetwork srcNetwork)
	{	
		for(BAlarmFilter currentF : filtersToApply)
		{
			// continue if disabled but otherwise return true if any pass
			if(currentF.getEnabled() && currentF.alarmMatchesCriteria(af, record, srcNetwork))
			{
				return true; 
			}
		}
		
		return false; // no enabled child matched
	}
}
