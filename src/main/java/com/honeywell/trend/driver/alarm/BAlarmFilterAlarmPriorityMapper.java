/*
 * Rewrites the priority of a new alarm record from the priority carried in a standard Trend alarm
 * frame, subtracting it from 255 so the ordering is reversed. It overrides the whole
 * transformation, so children placed under it are never run. It matches whenever it is enabled.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmStandardFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;

import java.util.Optional;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This alarm transformer maps the Trend alarm priority onto the alarm record
 * by inverting it against the maximum Trend priority of 255.
 * 
 * This class re-assigns the alarm record priority value accordingly.
 */
@NiagaraType
public final class BAlarmFilterAlarmPriorityMapper extends BAlarmFilter
{	
	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAlarmFilterAlarmPriorityMapper.class);
	
	@Override
	public final boolean applyAlarmTransformation(AlarmFrame af, BAlarmRecord newRecord,
			BTrendNetwork srcNetwork, String siteGuid, String srcMacAddr,
			String srcSessionId, ProcessedAlarmResults results)
	{		
		// Remap the priority if service frame is present and contains one
		if(af instanceof AlarmStandardFrame)
		{
			Optional<Integer> alarmPriority = ((AlarmStandardFrame)af).getPriority();
			
			if(alarmPriority.isPresent())
			{	
				// set the inverted priority level on the alarm record
				newRecord.setPriority(MAX_TREND_PRIORITY - alarmPriority.get());
			}
		}
		
		// This filter never rejects an alarm.
		return true;
	}
	
	@Override
	public final boolean alarmMatchesCriteria(AlarmFrame af, BAlarmRecord record, BTrendNetwork srcNetwork)
	{		
		return getEnabled();
	}
	
	private static int MAX_TREND_PRIORITY = 255;
	
}
