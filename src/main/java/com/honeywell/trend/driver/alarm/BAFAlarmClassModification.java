/*
 * Sets the alarm class of a new alarm record to the name of the class that the station alarm
 * service returns for the configured alarmClass string. transformNewRecord gets the service
 * through getAlmSrv. getAlmSrv resolves the service by ord once and keeps it in a static field
 * that every instance shares. When no service can be found, the record is left unchanged.
 */
package com.honeywell.trend.driver.alarm;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty (
	name = "alarmClass",
	type = "String",
	facets = { 
			@Facet(name = "BFacets.FIELD_EDITOR", value = "BString.make(\"alarm:AlarmClassFE\")" ),
			@Facet(name = "BFacets.UX_FIELD_EDITOR", value = "BString.make(\"alarm:AlarmClassEditor\")" ) 
	},
	flags = Flags.SUMMARY,
	defaultValue = "defaultAlarmClass"
)
public class BAFAlarmClassModification extends BAlarmTransformation
{
	// The facets name the alarm class field editors for the workbench and browser UIs.
	public static final Property alarmClass = newProperty(Flags.SUMMARY, "defaultAlarmClass",
			BFacets.make(BFacets.make("fieldEditor", BString.make("alarm:AlarmClassFE")),
			BFacets.make("uxFieldEditor", BString.make("alarm:AlarmClassEditor"))));

	public String getAlarmClass() { return getString(alarmClass); }
	public void setAlarmClass(String v) { setString(alarmClass, v, null); }

	////////////////////////////////////////////////////////////////
	// Type
	////////////////////////////////////////////////////////////////

	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAFAlarmClassModification.class);
	
	//////////////////////////////////////////////////////////////////////////
	// Alarm routing logic
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	/**
	 * Sets the new alarm record's alarm class to the one looked up from the alarm service.
	 */
	public void transformNewRecord(BAlarmRecord newRecord)
	{
		BAlarmService as = getAlmSrv();
		
		if(as != null)
		{
			// The record receives the name of the class that the service returns, not the
			// configured string itself.
			BAlarmClass validAc = as.lookupAlarmClass(getAlarmClass());
			newRecord.setAlarmClass(validAc.getName());	
		}
	}
	

	// Any failure while resolving is swallowed, so callers can get null and must check for it.
	// Once a service is resolved, it is reused, because this class never clears the cached field.
	private BAlarmService getAlmSrv()
	{
		try
		{
			if(as == null)
			{
				as = (BAlarmService) BOrd.make("service:alarm:AlarmService").resolve(this).get();
			}
		} catch (Throwable e) {}

		return as;
	}

	// The field is static, so the first resolved service is shared by all instances. It is
	// volatile, so a value written by one thread is seen by the others.
	private static volatile BAlarmService as = null;
}
