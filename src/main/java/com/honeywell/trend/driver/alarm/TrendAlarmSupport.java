/*
 * Prepares alarm records raised for one source component and routes them to the station alarm
 * service. It also remembers the latest offnormal, fault and alert records so that later
 * acknowledgements can be checked against them. Both newAlarm and toNormal pass the record through
 * applyOverrides, which merges per-source alarm data and the alarm class from a
 * BTrendAlarmSourceInfo child of the component. That child is found on first use and then cached.
 * ackAlarm marks a record acknowledged, routes it again and reports whether it was the latest
 * record of its transition kind.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.logging.Level;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * Helper class for alarm routing and recording.
 * <p>
 * This class reads the TrendAlarmSourceInfo child of the source component and
 * changes the alarm record to set the alarm class and the alarm data with the
 * alarm messages.
 */

public class TrendAlarmSupport
{
	/**
	 * The component may be null; applyOverrides then leaves every record unchanged.
	 */
	public TrendAlarmSupport(BComponent srcComp)
	{
		this.comp = srcComp;
	}

	/**
	 * Override the content of an alarm message
	 * 
	 * @param record
	 *            The alarm to modify
	 */
	private void applyOverrides(BAlarmRecord record)
	{
		// gather the current alarm data.
		BFacets alarmData = record.getAlarmData();

		// Use the info object to perform an override
		if (comp != null)
		{
			// The child search repeats on every alarm until a child is found, so a child added
			// later is picked up. Once cached, the reference is kept even if the child is removed
			// from the component.
			if (info == null)
			{
				// Search for a child of the component
				BTrendAlarmSourceInfo[] sourceInfos = (BTrendAlarmSourceInfo[])comp
						.getChildren(BTrendAlarmSourceInfo.class);
				if (sourceInfos.length > 0)
				{
					// We only support one child of the type
					info = sourceInfos[0];
				}
			}
			// When getUseAlarmSourceInfo is false, the record's data and alarm class are left
			// untouched.
			if (info != null && info.getUseAlarmSourceInfo())
			{
				// ok, the object is present. Make proper facets
				BFacets overrideData = info.makeAlarmData(record
						.getSourceState());

				// clear the previous data
				for (String newKey : overrideData.list())
				{
					// Every key supplied by the override is removed first, so the merge takes the
					// override's value. For example, record data with keys a and b merged with
					// override keys b and c ends with a from the record and b and c from the
					// override.
					alarmData = BFacets.makeRemove(alarmData, newKey);
				}

				// merge in the override data
				alarmData = BFacets.make(alarmData, overrideData);

				// perform an override if needed
				record.setAlarmClass(info.getAlarmClass());

				// push the overriden data into the alarm
				record.setAlarmData(alarmData);
			}
		}
	}

	/**
	 * Only applies overrides. It neither routes the record nor updates lastTransition or the
	 * last-record fields, and it returns the same record instance.
	 */
	protected BAlarmRecord toNormal(BAlarmRecord record)
	{
		applyOverrides(record);

		return record;
	}

	/**
	 * Stores the source state in lastTransition for ackAlarm to read. It then moves a user name
	 * carried in the alarm data onto the record, applies overrides, remembers the record by its
	 * source state, counts it and routes it. If no alarm service resolves, it returns null, but
	 * the record fields and count have already been updated.
	 */
	protected BAlarmRecord newAlarm(BAlarmRecord record)
	{
		lastTransition = record.getSourceState();
		// Gather the user
		String userOverride = record.getAlarmData()
				.gets("fw_BAlarmRecord_user", null);

		// The user key is stripped before applyOverrides runs, so it never travels on in the
		// routed alarm data.
		if (userOverride != null)
		{
			record.setUser(userOverride);

			// Override support should not rely on this field as it will be
			// deleted
			record.setAlarmData(BFacets.makeRemove(record.getAlarmData(),
					"fw_BAlarmRecord_user"));
		}

		applyOverrides(record);

		// set the last offnormal if applicable
		if (record.getSourceState().equals(BSourceState.offnormal))
		{
			lastOffnormal = record;
		}
		else if (record.getSourceState().equals(BSourceState.fault))
		{
			lastFault = record;
		}
		else if (record.getSourceState().equals(BSourceState.alert))
		{
			lastAlert = record;
		}
		// increase the alarm count
		alarmCount++;

		if (getAlarmService() != null)
		{
			getAlarmService().routeAlarm(record);
		}
		else
		{
			if (log.isLoggable(Level.SEVERE))
			{
				log.severe("Unable to route new alarm " + record);
			}
			// ok, nothing was done
			return null;
		}

		return record;
	}

	private BAlarmService getAlarmService()
	{
		// The cached service is resolved again when it is missing or no longer mounted. Only a
		// NullPointerException from the lookup is caught; it is logged, and null tells callers
		// that routing is unavailable.
		if ((alarmService == null) || !alarmService.isMounted())
		{
			try
			{
				alarmService = (BAlarmService)Sys
						.getService(BAlarmService.TYPE);
			}
			catch (NullPointerException npe)
			{
				if (log.isLoggable(Level.SEVERE))
				{
					log.log(Level.SEVERE,
							"AlarmSupport could not resolve AlarmService");
				}
				return null;
			}
		}
		return alarmService;
	}

	/**
	 * Stamps the record with the current clock time, marks it acked and clears its ack-required
	 * flag before routing it. Returns true when no record of the same transition kind has been
	 * raised yet, or when this record's UUID equals the latest one. An alarm transition other than
	 * offnormal, fault or alert returns false. The record is routed whatever the result, and a
	 * missing service is only logged.
	 */
	public boolean ackAlarm(BAlarmRecord alarm) throws Exception
	{
		alarm.setAckTime(Clock.time());
		boolean validAck = false;
		alarm.setAckState(BAckState.acked);
		alarm.setAckRequired(false);

		// update the source state if the normal state has been acked
		if (lastTransition == BSourceState.normal
				&& alarm.getSourceState() != BSourceState.normal)
		{
			alarm.setSourceState(BSourceState.normal);
		}

		if (alarm.getAlarmTransition() == BSourceState.offnormal)
		{
			validAck = (lastOffnormal == null) ? true : alarm.getUuid()
					.equals(lastOffnormal.getUuid());
		}
		else if (alarm.getAlarmTransition() == BSourceState.fault)
		{
			validAck = (lastFault == null) ? true : alarm.getUuid()
					.equals(lastFault.getUuid());
		}
		else if (alarm.getAlarmTransition() == BSourceState.alert)
		{
			validAck = (lastAlert == null) ? true : alarm.getUuid()
					.equals(lastAlert.getUuid());
		}
		if (getAlarmService() == null)
		{
			log.severe("Cannot route alarm for " + alarm.getUuid());
		}
		else
		{
			getAlarmService().routeAlarm(alarm);
		}

		return validAck;
	}

	/**
	 * Get the last offnormal alarm received
	 * 
	 * @return the last alarm record with an offnormal transition. <b>null</b>
	 *         is no such alarm exist
	 */
	public BAlarmRecord getLastOffnormal()
	{
		return lastOffnormal;
	}

	/**
	 * Get the last fault alarm received
	 * 
	 * @return the last alarm record with a fault transition. <b>null</b> is no
	 *         such alarm exist
	 */
	public BAlarmRecord getLastFault()
	{
		return lastFault;
	}

	/**
	 * Get the last alert alarm received
	 * 
	 * @return the last alarm record with a alert transition. <b>null</b> is no
	 *         such alarm exist
	 */
	public BAlarmRecord getLastAlert()
	{
		return lastAlert;
	}

	/********************************************************************/

	private BAlarmService alarmService;
	/**
	 * The latest records per transition kind are set only by newAlarm and stay null until a record
	 * of that kind arrives.
	 */
	private BAlarmRecord lastOffnormal = null;
	private BAlarmRecord lastFault = null;
	private BAlarmRecord lastAlert = null;
	/**
	 * Source state of the last record passed to newAlarm; it is null before the first one.
	 */
	private BSourceState lastTransition;

	private int alarmCount = 0;

	private final TrendContextualisedLogger log = TrendLogUtil
			.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS,
					"[Alarm Routing]");

	private final BComponent comp;
	/**
	 * Cached source info child; see applyOverrides for how and when it is found.
	 */
	private BTrendAlarmSourceInfo info = null;
}
