/*
 * Base of a tree of alarm filters, in which each filter holds child filters.
 * applyAlarmTransformation walks the children and lets every enabled child whose
 * alarmMatchesCriteria accepts the alarm transform the record, and that child then runs its own
 * children through the same inherited method. The child list is cached in filtersToApply and
 * rebuilt when the component starts and when a filter child is added. Subclasses decide matching
 * and may override the transformation to edit the record. The helpers look up alarm
 * specifications, the station alarm service and a source state for a specification.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.specs.alarms.AlarmSpecification;
import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;

import java.util.Optional;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *	BAlarmFilter is the base class for alarm filters. Typically an extended alarm filter would override the
 *	{@link #alarmMatchesCriteria(AlarmFrame, BAlarmRecord, BTrendNetwork)} method.
 */
@NiagaraType
@NiagaraProperty (
	name = "enabled",
	type = "boolean",
	defaultValue = "true",
	flags = Flags.SUMMARY
)
public abstract class BAlarmFilter extends BComponent {

	public boolean getEnabled() { return getBoolean(enabled); }
	public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
	
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAlarmFilter.class);
	
	//////////////////////////////////////////////////////////////////////////
	// BComponent overrides
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public void started() throws Exception
	{				
		// Caches the child filters so each alarm does not walk the slot tree. Until started runs,
		// the array is empty and this filter passes every alarm unchanged.
		filtersToApply = getChildren(BAlarmFilter.class);
		
		// Tags log lines with the friendly form of the class name, minus its first two characters.
		log.setContextPrefix(String.format("[Alarm Filters] [%s]", TextUtil.toFriendly(this.getClass().getSimpleName()).substring(2)));
	}
	
	@Override
	public boolean isChildLegal(BComponent child)
	{
		// Only other filters may be nested, so every child slot takes part in filtering.
		return child instanceof BAlarmFilter;
	}
	
	@Override
	public void added(Property property, Context context)
	{
		// Rebuilds the cache only when the new slot holds a filter; other slot additions leave it
		// as it is.
		if(get(property) instanceof BAlarmFilter) // Only alarm filters can be added
		{
			filtersToApply = getChildren(BAlarmFilter.class);
		}
	}
	
	@Override
	public void removed(Property property, BValue oldValue, Context context)
	{
		if(oldValue instanceof BAlarmFilter) // Only alarm filters can be removed
		{
			filtersToApply = getChildren(BAlarmFilter.class);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// BAlarmFilter logic
	//////////////////////////////////////////////////////////////////////////

	protected BAlarmFilter[] filtersToApply = new BAlarmFilter[] {};
	
	/**
	 * Entry point of the alarm filter public API. Runs each enabled child filter whose criteria
	 * match the alarm.
	 *
	 * @return false if a child filter rejected the alarm, otherwise true
	 */
	public boolean applyAlarmTransformation(AlarmFrame af, BAlarmRecord newRecord, BTrendNetwork srcNetwork, String siteGuid, String macAddr, String srcSessionId, ProcessedAlarmResults results)
	{
		// Takes a local reference, so a rebuild of filtersToApply during the loop, which assigns a
		// new array, does not change the set being walked.
		BAlarmFilter[] filtersToRun = filtersToApply;
		
		for(int f = 0; f < filtersToRun.length; f++)
		{
			BAlarmFilter currentFilter = filtersToRun[f];
			
			try
			{
				// A disabled child is skipped together with all of its own children.
				if(currentFilter.getEnabled() == false) continue;
				
				if(currentFilter.alarmMatchesCriteria(af, newRecord, srcNetwork))
				{
					// Recurses: the child runs its own children, or its overriding transformation.
					// A false anywhere below also ends this walk, and later siblings are not run.
					if(!currentFilter.applyAlarmTransformation(af, newRecord, srcNetwork, siteGuid, macAddr, srcSessionId, results))
					{
						return false;
					}
				}
				
			} catch(Exception e) {
				// A failing child is logged and skipped, and the walk continues with the next
				// sibling; an exception never turns into a rejection.
				if(currentFilter.isMounted() && log.isLoggable(Level.FINEST))
				{
					log.log(Level.FINEST, "An unexpected error occurred processing an alarm filter. Please check configuration of '" + SlotPath.unescape(currentFilter.getName()) +"'." , e);
				}
			}
		}
		
		return true;
	}

	/* override for specific logic. */
	public abstract boolean alarmMatchesCriteria(AlarmFrame af, BAlarmRecord record, BTrendNetwork srcNetwork);

	// Returns empty when the code is null or the lookup throws. The lookup goes through the Trend
	// constraints service found from this component.
	public Optional<AlarmSpecification> getAlarmSpec(String alarmCode)
	{
		// assume none to return
		Optional<AlarmSpecification> alSpec = Optional.empty(); 
		
		try {
			if(alarmCode != null)
			{
				alSpec = TrendUtil.getTrendDbConstraintsService(this).getAlarmSpecs().getAlarmSpecificationForCode(alarmCode);
			}
		} catch (TsomSpecificationException e) {
			if(log.isLoggable(Level.WARNING))
			{
				log.log(Level.WARNING, "An unexpected error occurred while trying to load the alarm specification data.", e);
			}
		}
		
		return alSpec;
	}

	protected BAlarmService getAlarmService() {
		
		// Fetches the service again when nothing is cached or the cached service is no longer
		// mounted.
		if (as == null || !as.isMounted())
		{
			try
			{
				as = (BAlarmService) Sys.getService(BAlarmService.TYPE);
			} catch (Exception e) {
				if(log.isLoggable(Level.WARNING))
				{
					log.log(Level.WARNING, "The AlarmService component could not be found. Please check the station configuration.");
				}
				// Null means no service was found, and callers must handle it.
				return null;
			}
		}

		return as;
	}
	
	// Shared by all filter instances, so one lookup serves the whole tree.
	private static BAlarmService as = null;

	// Example: a PointState specification gives offnormal, LifeSafety gives alert, and an empty or
	// null Optional gives fault. Any category not listed also falls through to fault.
	protected static BSourceState getSourceStateForAlarm(Optional<AlarmSpecification> as)
	{
		// if null or absent, always assume a fault
		if(as == null || as.isPresent() == false) return BSourceState.fault;
		
		AlarmSpecification.AlarmEventCategory category = as.get().getCategory();
		
		switch (category)
		{
			case ControlEvent :
			case SystemSecurity :
			case PointState :
				return BSourceState.offnormal;
			case Unknown:
			case AccessControl:
			case ChangeOfValue:
			case DeviceState :
			case CommunicationFailure:
			case LifeSafety:
			case OtherEvent :
				return BSourceState.alert;
			default:
				return BSourceState.fault;
		}
	}
	
	// Each instance has its own logger, so each filter can carry the context prefix set in
	// started.
	protected TrendContextualisedLogger log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS, "[Alarm Filters]");

	/**
	 * Indicates whether the alarm filter should be used or not.
	 */
	public static final Property enabled = newProperty(Flags.SUMMARY, true, null);
}
