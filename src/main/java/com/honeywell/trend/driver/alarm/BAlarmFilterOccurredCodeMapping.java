/*
 * Decides whether an alarm frame passes by looking up its alarm code in the alarm specifications
 * of the source network's constraints DB service. Frames in the Clear state always pass, whatever
 * the filter settings. Any other frame passes only when three things hold: the filter is enabled,
 * a specification exists for its code, and that specification's own state isn't Clear. A missing
 * specification or a TsomSpecificationException rejects the frame.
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
 * Implementation of the {@link BAlarmFilter} that checks the occurrence against
 * the alarm specifications of the network's constraints DB service.
 */
@NiagaraType
public final class BAlarmFilterOccurredCodeMapping extends BAlarmFilter
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
	@Override
	public Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BAlarmFilterOccurredCodeMapping.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	
	
	/**
	 * Checks to see the state of a report event is in the database. If the
	 * filter is disabled, no specification exists or its state is "clear" then
	 * the returned value is false. Otherwise true. Clear alarms always match.
	 */
	@Override
	public final boolean alarmMatchesCriteria(
		AlarmFrame af,
		BAlarmRecord record,
		BTrendNetwork srcNetwork)
	{
		// Clear alarms can always process.
		boolean isNotClearAlarm =
			!af.getState().equals(AlarmSpecification.AlarmStates.Clear);
		// Only non-clear frames reach the enabled check and the lookup; a Clear frame goes
		// straight to the final true.
		if(isNotClearAlarm)
		{
			// Check if the filter is enabled before checking if it matches the
			// criteria.
			if(!getEnabled())
				return getEnabled();
			
			// The specs are read from srcNetwork on every call, so srcNetwork and its constraints
			// DB service must be non-null here.
			TrendAlarmSpecs alarmSpecs =
				srcNetwork.getConstraintsDbService().getAlarmSpecs();
			
			try
			{
				// Check the state of the alarm.
				Optional<AlarmSpecification> alarmSpec =
					alarmSpecs.getAlarmSpecificationForCode(af.getAlarmCode());
					
				// No specification exists for this alarm
				if(!alarmSpec.isPresent())
					return false;
					
				// The state set in the specification decides the result, so a raised frame whose
				// code is specified as Clear is rejected.
				return !alarmSpec.get().getAlarmState().equals(
					AlarmSpecification.AlarmStates.Clear);
			}
			catch(TsomSpecificationException e)
			{
				// A lookup error rejects the frame instead of letting it through.
				return false;
			}
		}
		
		return true;
	}
}
