/*
 * Matches an alarm by the LAN and outstation addresses in its frame and, optionally, by a site
 * GUID or alarm router MAC address held in the record's alarm data. The two address properties are
 * criteria strings of comma- or semicolon-separated entries, each entry being "*", one number or
 * an inclusive range. isNumberInRange splits a string into entries, and
 * checkValueIsInStringDefinition tests one entry. All three properties default to "*", so a new
 * filter matches every alarm.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;

import java.util.regex.Pattern;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties ( 
	{
		@NiagaraProperty (
			name = "lan",
			type = "String",
			defaultValue = "\"*\"",
			flags = Flags.SUMMARY
		),
		@NiagaraProperty (
			name = "Outstations",
			type = "String",
			defaultValue = "\"*\"",
			flags = Flags.SUMMARY
		),		
		@NiagaraProperty (
			name = "SiteGuidOrMacAddress",
			type = "String",
			defaultValue = "\"*\"",
			flags = Flags.SUMMARY
		)
	}
)
public class BAlarmFilterAddressField extends BAlarmFilter
{
	//////////////////////////////////////////////////////////////////////////
	// Property Fieldsets  
	//////////////////////////////////////////////////////////////////////////

	public String getLan() { return getString(lan); }
	public void setLan(String v) { setString(lan, v, null); }
	
	/**
	  * Specifies the lans to filter by.
	  */
	public static final Property lan = newProperty(Flags.SUMMARY, "*", null);
	
	public String getOutstations() { return getString(Outstations); }
	public void setOutstations(String v) { setString(Outstations, v, null); }
	
	/**
	 * Specifies the outstations to filter by.
	 */
	public static final Property Outstations = newProperty(Flags.SUMMARY, "*", null);	
	
	public String getSiteGuidOrMacAddress() { return getString(SiteGuidOrMacAddress); }
	public void setSiteGuidOrMacAddress(String v) { setString(SiteGuidOrMacAddress, v, null); }
	
	/**
	 * Specifies the site GUID or alarm router MAC address to filter by.
	 */
	public static final Property SiteGuidOrMacAddress = newProperty(Flags.SUMMARY, "*", null);
	
	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAlarmFilterAddressField.class);
	
	////////////////////////////////////////////////////////////////////////////
	// Logic
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean alarmMatchesCriteria(AlarmFrame af, BAlarmRecord record, BTrendNetwork srcNetwork)
	{
		// Both the LAN and the outstation must fall within their criteria before the identity
		// check is consulted.
		boolean basicAddressMatch = isNumberInRange(getLan(), af.getLanAddress()) && isNumberInRange(getOutstations(), af.getDeviceAddress());
		
		if(!basicAddressMatch)
		{
			return false; // not a match
		}
		
		// Only a single value is compared, after trimming and without regard to case. "*" accepts
		// any source, including alarms with neither key in their data.
		String uidFilterStr = getSiteGuidOrMacAddress().trim();
		
		// no need to check anything else, we have a match
		if(uidFilterStr.equals("*"))
		{
			return true;
		}
		
		// The site GUID is tried first, then the router MAC; matching either one is enough.
		if(record.getAlarmData().get("trendSiteGuid") != null)
		{
			String siteCode = ((BString)record.getAlarmData().get("trendSiteGuid")).getString();
			
			if(uidFilterStr.equalsIgnoreCase(siteCode))
			{
				return true;
			}
		}
		
		if(record.getAlarmData().get("trendAlarmRouter") != null)
		{
			String macAddress = ((BString)record.getAlarmData().get("trendAlarmRouter")).getString();
			
			if(uidFilterStr.equalsIgnoreCase(macAddress))
			{
				return true;
			}
		}
		
		return false; // Not a match
	}
	
	// Example: criteria "1,5-3;10" with value 4 split into "1", "5-3" and "10". The range entry
	// covers 3 to 5, so the result is true. Entries that do not parse are skipped rather than
	// failing the whole string, so an empty criteria string matches nothing.
	protected static boolean isNumberInRange(String criteria, int value)
	{
		String[] fields = NUMBER_CRITERIA_PATTERN.split(criteria);
		
		if(fields.length > 0)
		{
			for(String field : fields)
			{
				try {
					if(checkValueIsInStringDefinition(field.trim(), value))
					{
						return true;
					}
				} catch (NumberFormatException t) { /* just continue here */ }
 			}
		}
		
		return false;
	}
	
	
	// Splitting on "-" turns a leading minus sign into an empty first field, so "-5" throws
	// NumberFormatException and the caller ignores that entry. Three or more parts, as in "1-2-3",
	// never match. The ends of a range may come in either order.
	protected static boolean checkValueIsInStringDefinition(String ruleDefinition, int value)
	{
		String[] fields = NUMBER_RANGE_PATTERN.split(ruleDefinition);
		
		switch (fields.length)
		{
			// exact number or *
			case 1:
				
				if(fields[0].trim().equals(("*")))
				{
					return true;
				}
				
				// The caller passes trimmed entries, so the single field needs no further
				// trimming.
				if(value == Integer.parseInt(fields[0]))
				{
					return true;
				}
				
				break;
			case 2 : // range
				
				int val1 = Integer.parseInt(fields[0].trim());
				int val2 = Integer.parseInt(fields[1].trim());
				
				int minValue = Math.min(val1, val2);
				int maxValue = Math.max(val1, val2);
				
				if(value >= minValue && value <= maxValue)
				{
					return true;
				}		
				
				break;
			default: // invalid
				return false;
		}
		
		return false;
 	}
	
	// Either a comma or a semicolon separates entries.
	private final static Pattern NUMBER_CRITERIA_PATTERN = Pattern.compile("[,]|[;]");
	private final static Pattern NUMBER_RANGE_PATTERN = Pattern.compile("-");
}
