/*
 * Matches an alarm only when every child filter's criteria match, a logical AND over the cached
 * children. With no children, it matches everything, and a match lets the inherited walk run the
 * enabled children's transformations.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This filter is basically a logical AND of its children.
 */
@NiagaraType
public class BAlarmFilterAllPass extends BAlarmFilter
{	
	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAlarmFilterAllPass.class);

	@Override
	/**
	 * Matches the alarm only if every child filter matches it.
	 */
	public boolean alarmMatchesCriteria(AlarmFrame af, BAlarmRecord record, BTrendNetwork srcNetwork)
	{	
		// Children are asked regardless of their enabled flag, and the first mismatch stops the
		// loop.
		for(BAlarmFilter currentF : filtersToApply)
		{
			if(!currentF.alarmMatchesCriteria(af, record, srcNetwork))
			{
				return false;
			}
		}
		
		return true; // only matches if everything inside is true
	}
}
