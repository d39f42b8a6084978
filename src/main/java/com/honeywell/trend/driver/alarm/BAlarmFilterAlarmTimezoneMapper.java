/*
 * Moves the times of a new alarm record into the time zone its source reports, when that zone
 * differs from the station's local zone. The first source ord is resolved, and if it implements
 * IOperatingTimezone, its active zone is used. Times keep their wall-clock fields and are rebuilt
 * in that zone, and the zone itself is added to the alarm data under "TimeZone". It overrides the
 * whole transformation, never rejects an alarm, and matches whenever it is enabled.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.device.configuration.IOperatingTimezone;

import java.util.logging.Level;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

@NiagaraType
public final class BAlarmFilterAlarmTimezoneMapper extends BAlarmFilter
{	
	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAlarmFilterAlarmTimezoneMapper.class);
	
	//////////////////////////////////////////////////////////////////////////
	// Alarm routing logic
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public final boolean applyAlarmTransformation(AlarmFrame af, BAlarmRecord newRecord,
			BTrendNetwork srcNetwork, String siteGuid, String srcMacAddr,
			String srcSessionId, ProcessedAlarmResults results)
	{		
		BTimeZone localTz = BTimeZone.getLocal();
		BFacets alarmData = newRecord.getAlarmData();
		BTimeZone activeTz = localTz;
		// Only the first source ord is used; any further ords are ignored.
		BOrd[] sourceOrds = newRecord.getSource().toArray();
		
		try {			
			
			// A missing or null source, or an ord that fails to resolve, ends up in the catch
			// below and leaves the record unchanged.
			if(sourceOrds.length <= 0 || sourceOrds[0].isNull())
			{
				// invalid or no source. Not good.
				throw new Exception("Alarm source is unknown.");
			}

			BOrd sourceOrd = sourceOrds[0];
			
			BObject resolvedOrd = sourceOrd.resolve(this).get();
			
			// A source that does not report a zone leaves activeTz at the local zone, which skips
			// the rewrite below.
			if(resolvedOrd instanceof IOperatingTimezone)
			{
				activeTz = ((IOperatingTimezone)resolvedOrd).getActiveTimezone();
			}
			
		} catch (Exception e) {
			
			if(log.isLoggable(Level.FINEST))
			{
				log.log(Level.FINEST, "An unexpected error occurred trying to find the time zone for the alarm.", e);
			}
			
			return true; // Not fatal, we might just have local Timezone
		}
		
		if(!activeTz.isEquivalent(localTz) && !activeTz.isNull())
		{		
			// The zone is added before the loop, so its key is listed, but because it is not a
			// BAbsTime it is not altered.
			alarmData = BFacets.make(alarmData, "TimeZone", activeTz);
			
			String[] alKeys = alarmData.list();
			
			// if mentions time, needs to be modified
			for(int k = 0; k < alKeys.length; k++)
			{
				BObject value = alarmData.get(alKeys[k]);
				
				if(alKeys[k].equals("clearReceivedTime")) continue; // Clear received only happens on System side. Do not alter.
				if(alKeys[k].equals("alarmReceivedTime")) continue; // Alarm received only happens on System side. Do not alter.

				if(value instanceof BAbsTime)
				{
					BAbsTime timeToRebase = (BAbsTime)alarmData.get(alKeys[k]);	
					BAbsTime modified = modifyTimeZone(timeToRebase, activeTz);
					
					// Each pass replaces alarmData with a new facets object, so later lookups see
					// the rebased value. The key list was taken before the loop and stays fixed.
					alarmData = BFacets.make(alarmData, BFacets.make(alKeys[k], modified));		
					
					if(log.isLoggable(Level.FINEST)) log.finest(String.format("Updating timezone for alarm record facet \"%s\". Was %s; changed to %s.", alKeys[k], timeToRebase, modified));						
				}
			}
			
			// Record might have an invalid/null timezone.
			if(newRecord.getSourceState().equals(BSourceState.normal))
			{
				// only rebase the initial timestamp if its time zone differs from the active one
				if(!(newRecord.getTimestamp().getTimeZone().equals(activeTz)))
				{
					BAbsTime modifiedTimestamp = modifyTimeZone(af.getTimeStamp(), activeTz);
					
					if(log.isLoggable(Level.FINEST)) log.finest(String.format("Need to update timezone for normal alarm's initial timestamp. Record %s was %s; changed to %s.", newRecord.getUuid(), newRecord.getTimestamp(), modifiedTimestamp));

					newRecord.setTimestamp(modifiedTimestamp);
				}

				BAbsTime modifiedNormalTime = modifyTimeZone(af.getTimeStamp(), activeTz);
				
				newRecord.setNormalTime(modifiedNormalTime);		
				
				if(log.isLoggable(Level.FINEST)) log.finest(String.format("Updated timezone for alarm normal time. Record %s was %s; changed to %s.", newRecord.getUuid(), af.getTimeStamp(), modifiedNormalTime));		
			}
			else // alarm must be offnormal...
			{
				BAbsTime modifiedTimestamp = modifyTimeZone(af.getTimeStamp(), activeTz);

				newRecord.setTimestamp(modifiedTimestamp);
				
				if(log.isLoggable(Level.FINEST)) log.finest(String.format("Updated timezone for alarm off-normal time. Record %s was %s; changed to %s.", newRecord.getUuid(), af.getTimeStamp(), modifiedTimestamp));				
			}
			
			// The rebuilt facets are written back only here, after all time keys have been
			// rebased.
			newRecord.setAlarmData(alarmData);
		}
		
		return true;
	}
	
	/**
	 * Keeps the year, month, day, hour, minute, second and millisecond and reinterprets them in
	 * the new zone, so the instant moves. For example, 10:30 in the frame becomes 10:30 in that
	 * zone, not the same moment in local time.
	 */
	private static BAbsTime modifyTimeZone(BAbsTime time, BTimeZone zone)
	{
		return BAbsTime.make(time.getYear(), time.getMonth(), time.getDay(), time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), zone);
	}

	@Override
	public boolean alarmMatchesCriteria(AlarmFrame af, BAlarmRecord record, BTrendNetwork srcNetwork)
	{		
		return getEnabled();
	}
}
