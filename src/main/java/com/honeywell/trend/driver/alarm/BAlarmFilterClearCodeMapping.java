/*
 * Decides whether a clear alarm is accepted by checking that the specification for its alarm code
 * also describes a clear state. Alarms in any other state always match, even when the filter is
 * disabled.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.specs.alarms.AlarmSpecification;
import com.honeywell.trend.driver.specs.alarms.TrendAlarmSpecs;
import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;

import java.util.Optional;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This filter matches clear alarms whose alarm code specification is also a clear state.
 * Alarms that are not clear alarms always match.
 */
@NiagaraType
public final class BAlarmFilterClearCodeMapping extends BAlarmFilter
{	
	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAlarmFilterClearCodeMapping.class);

	@Override
	public final boolean alarmMatchesCriteria(AlarmFrame af, BAlarmRecord record, BTrendNetwork srcNetwork)
	{		
		// The state is taken from the frame, not from the record.
		boolean isClearAlarm = af.getState().equals(AlarmSpecification.AlarmStates.Clear);
		
		if(isClearAlarm)
		{		
			// A disabled filter reports no match for clear alarms.
			if(!getEnabled()) return getEnabled();
			
			// The specifications come from the constraints service of the network the alarm
			// arrived on.
			TrendAlarmSpecs idc = srcNetwork.getConstraintsDbService().getAlarmSpecs();
			
			try {
				Optional<AlarmSpecification> alarmSpec = idc.getAlarmSpecificationForCode(af.getAlarmCode());
				
				// An unknown code or a failing lookup counts as no match.
				if(!alarmSpec.isPresent()) return false;
				
				return alarmSpec.get().getAlarmState().equals(AlarmSpecification.AlarmStates.Clear);
				
			} catch (TsomSpecificationException e) {
				
				return false;
			}
		}
		else
		{
			return true;
		}
	}
}
