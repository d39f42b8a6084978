/*
 * Acts as the top alarm modifier. When enabled, it copies the dump setting into the results, runs
 * its BAlarmTransformation children over the new record, then attaches the hyperlinkOrd and
 * alarmInstructions properties as alarm facets. alarmMatchesCriteria decides whether to run the
 * contained filters in filtersToApply or to apply the customisations directly. It rejects an alarm
 * only when an enabled filter returns false; both entry points otherwise return true.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.io.IOException;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the starting point for all other alarm modifiers. The
 * {@link BAlarmModificationFilter} is the default top modifier and provides the
 * following functionality when enabled:<br>
 * <br>
 * - Application of any child {@link BAlarmTransformation} components.<br>
 * - Addition of an ORD link to the alarm.<br>
 * - Addition of alarm instructions. They are added as a facet to the
 * alarm.<br>
 */
@NiagaraType
@NiagaraProperties
({

 @NiagaraProperty
 (
  name = "dumpMatchingAlarms",
  type = "boolean",
  defaultValue = "false",
  flags = 8
 ),
 @NiagaraProperty
 (
  name = "hyperlinkOrd",
  type = "BOrd",
  defaultValue = "BOrd.NULL",
  flags = 8
 ),
 @NiagaraProperty
 (
  name = "alarmInstructions",
  type = "BAlarmInstructions",
  defaultValue = "BAlarmInstructions.DEFAULT",
  flags = 8
 )
})
public class BAlarmModificationFilter extends BAlarmFilter
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  public final static Property dumpMatchingAlarms = newProperty(8, false, null);
  public boolean getDumpMatchingAlarms(){return getBoolean(dumpMatchingAlarms);}
  public void setDumpMatchingAlarms(boolean v){setBoolean(dumpMatchingAlarms, v, null);}
  public final static Property hyperlinkOrd = newProperty(8, BOrd.NULL, null);
  public BOrd getHyperlinkOrd(){return (BOrd)get(hyperlinkOrd);}
  public void setHyperlinkOrd(BOrd v){set(hyperlinkOrd, v, null);}
  public final static Property alarmInstructions = newProperty(8, BAlarmInstructions.DEFAULT, null);
  public BAlarmInstructions getAlarmInstructions(){return (BAlarmInstructions)get(alarmInstructions);}
  public void setAlarmInstructions(BAlarmInstructions v){set(alarmInstructions, v, null);}

	@Override
	public Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BAlarmModificationFilter.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	
	@Override
	public final boolean isChildLegal(BComponent child)
	{
		// Allow the {@link BAlarmTransformation} children along with the
		// regular types.
		return super.isChildLegal(child) || child instanceof
			BAlarmTransformation;
	}
	
	/**
	 * Applies each child {@link BAlarmTransformation} to the incoming record.
	 */
	public void applyCustomisations(
		AlarmFrame af,
		BAlarmRecord newRecord,
		BTrendNetwork srcNetwork)
	{
		// Get the applicable transformations
		BAlarmTransformation[] atCollection =
			getChildren(BAlarmTransformation.class);
			
		for(BAlarmTransformation at: atCollection)
		{
			// Children run in the order getChildren returns them and each is given the same
			// record, so a later transformation works on what earlier ones left.
			at.transformNewRecord(newRecord);
		}
		
	}
	
	/**
	 * Default action. Will add any instructions or hyperlink facets.
	 */
	@Override
	public boolean applyAlarmTransformation(
		AlarmFrame af,
		BAlarmRecord newRecord,
		BTrendNetwork srcNetwork,
		String siteGuid,
		String srcMacAddr,
		String srcSessionId, ProcessedAlarmResults results)
	{
		// A disabled modifier leaves the record and the results' dump flag untouched but still
		// returns true.
		if(getEnabled())
		{
			if(getLog().isLoggable(Level.FINEST))
			{
				getLog().finest(
					String.format("applyAlarmTransformation %s",
						SlotPath.unescape(getName())));
			}
			
			results.setDumpAlarm(getDumpMatchingAlarms());
			
			applyCustomisations(af, newRecord, srcNetwork);
			
			// Add our link if not null
			if(!getHyperlinkOrd().isNull())
			{
				// The ORD is stored as its encoded string under the facet key hyperlinkOrd.
				newRecord.addAlarmFacet(
					"hyperlinkOrd",
					BString.make(getHyperlinkOrd().encodeToString()));
			}
			
			// Add instructions if not null
			if(!getAlarmInstructions().isNull())
			{
				try
				{
					// If encoding the instructions throws IOException, the instructions facet is
					// left off and the hyperlink facet already added stays.
					newRecord.addAlarmFacet(
						"instructions",
						BString.make(getAlarmInstructions().encodeToString()));
				}
				catch(IOException ioe)
				{
				}
			}
		}
		return true;
	}
	
	/**
	 * Runs the contained filters when transformation children exist or this
	 * filter is disabled; otherwise applies the customisations directly.
	 * Errors while filtering are logged and the alarm still matches.
	 */
	@Override
	public boolean alarmMatchesCriteria(
		AlarmFrame af,
		BAlarmRecord newRecord,
		BTrendNetwork srcNetwork)
	{
		// Get the applicable transformations
		BAlarmTransformation[] atCollection =
			getChildren(BAlarmTransformation.class);
			
		// Filters run when transformation children exist or when this modifier is disabled; only
		// an enabled modifier without such children takes the else branch.
		if(atCollection.length != 0 || !getEnabled())
		{
			try
			{
				// Execute each of the filters.
				BAlarmFilter[] filtersToRun = filtersToApply;
				// filtersToApply is read once into a local, so the loop walks one array even if
				// the field is reassigned meanwhile.
				BAlarmFilter currentFilter = null;
				
				for(int filterIndex = 0; filterIndex < filtersToRun.length;
					filterIndex++)
				{
					currentFilter = filtersToRun[filterIndex];
					
					// Disabled filters are skipped rather than counted as rejections.
					if(!currentFilter.getEnabled())
						continue;
						
					// An enabled filter that doesn't match rejects the alarm.
					if(!currentFilter.alarmMatchesCriteria(af, newRecord,
						srcNetwork))
					{
						// The first enabled filter that rejects ends the loop; later filters are
						// not consulted.
						return false;
					}
				}
			}
			catch(Exception e)
			{
				// Any exception stops the remaining filters and lets the alarm fall through to
				// true; it is logged only while mounted and at FINEST.
				if(isMounted())
				{
					if(log.isLoggable(Level.FINEST))
					{
						log.log(
							Level.FINEST,
							"An unexpected error occurred while processing "
								+ "alarm an filter. Please check "
								+ "configuration of '"
								+ SlotPath.unescape(getName()) + "'.",
							e);
					}
				}
			}
		}
		else
		{
			// With no transformation children and this modifier enabled, the filters are bypassed
			// and applyCustomisations runs instead.
			applyCustomisations(af, newRecord, srcNetwork);
		}
		
		if(getLog().isLoggable(Level.FINEST))
		{
			getLog().finest(String.format("alarmMatchesCriteria %s",
				SlotPath.unescape(getName())));
		}
		
		return true;
	}
	
	protected TrendContextualisedLogger getLog()
	{
		return log;
	}
	
	// Shared by this class and its subclasses through getLog, created with the label
	// [Pre-Processor].
	protected final TrendContextualisedLogger log =
		TrendLogUtil.getLogger(
			TrendLogUtil.LOGGER_NAMES.TREND_ALARMS,
			"[Pre-Processor]");
}
