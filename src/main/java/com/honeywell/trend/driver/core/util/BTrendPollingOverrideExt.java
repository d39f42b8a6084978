/*
 * Component that attaches to a Trend proxy extension to give that point its own poll interval and
 * to show when it was last polled. Placement is checked by isParentLegal, which accepts only a
 * BTrendProxyExt parent that does not already hold another instance of this class among its
 * dynamic properties. Both properties are plain slots; nothing here schedules polling or writes
 * lastPollExecuted.
 */
package com.honeywell.trend.driver.core.util;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;

import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Polling override for a Trend proxy point.
 * 
 * This is placed in the hierarchy under the proxy extension of a point; only one is allowed per parent.
 */
@NiagaraType
@NiagaraProperties({
	// The annotation and the hand-written Property fields below declare the same two slots and
	// must stay in step in type, default and flags. lastPollExecuted is READONLY, so users cannot
	// edit it; code sets it through setLastPollExecuted.
	@NiagaraProperty(name = "pollInterval", type = "BRelTime", defaultValue = "BRelTime.DEFAULT" , flags = Flags.SUMMARY),
	@NiagaraProperty(name = "lastPollExecuted", type = "BAbsTime", defaultValue = "BAbsTime.NULL" , flags = Flags.READONLY | Flags.SUMMARY)
})
public class BTrendPollingOverrideExt extends BComponent
{
	/**
	 * Slot for the <code>pollInterval</code> property.
	 * Poll interval for the point.
	 * @see #getPollInterval
	 * @see #setPollInterval
	 */
	public static final Property pollInterval = newProperty(Flags.SUMMARY, BRelTime.DEFAULT, null);
	
	/**
	 * Get the <code>pollInterval</code> property.
	 * Poll interval for the point.
	 * @see #pollInterval
	 */
	public BRelTime getPollInterval() { return (BRelTime)get(pollInterval); }
	
	/**
	 * Set the <code>pollInterval</code> property.
	 * Poll interval for the point.
	 * @see #pollInterval
	 */
	public void setPollInterval(BRelTime v) { set(pollInterval, v, null); }


	/**
	 * Slot for the <code>lastPollExecuted</code> property.
	 * Time at which the point was last polled.
	 *  
	 * @see #getLastPollExecuted
	 * @see #setLastPollExecuted
	 */
	public static final Property lastPollExecuted = newProperty(Flags.READONLY | Flags.SUMMARY, BAbsTime.NULL, null);
	
	/**
	 * Get the <code>lastPollExecuted</code> property.
	 * Time at which the point was last polled.
	 * @see #lastPollExecuted
	 */
	public BAbsTime getLastPollExecuted() { return (BAbsTime)get(lastPollExecuted); }
	
	/**
	 * Set the <code>lastPollExecuted</code> property.
	 * Time at which the point was last polled.
	 * @see #lastPollExecuted
	 */
	public void setLastPollExecuted(BAbsTime v) { set(lastPollExecuted, v, null); }

	//region Type

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BTrendPollingOverrideExt.class);

	//endregion Type

	/**
	 * ParentLegal
	 * Checks for a valid parent
	 * @param parent Parent to validate
	 * @return true if the parent is a Trend proxy extension without a Polling Override Ext yet
	 */
	public boolean isParentLegal(BComponent parent) {
	     // Any other parent type is refused outright; for a proxy extension, the duplicate check
	     // decides.
	     boolean isLegal = parent instanceof BTrendProxyExt;
	      if(isLegal)
	      {
	          // Checking the parent's current children here is what enforces one override per
	          // proxy extension.
	          isLegal = !isContainsPollComponent((BTrendProxyExt)parent);
	      }
	     
	     return isLegal;
	}

	  @Override
	   public boolean isChildLegal(BComponent child)
	   {
	       return super.isChildLegal(child);
	   }
	
	// Illegal to have 2 Polling Override Ext in a parent
	private boolean isContainsPollComponent(BTrendProxyExt trendPointProxy) {
		boolean contains = false;
		try {
			// Only dynamic properties are scanned; an override added at runtime lands in one of
			// these.
			Property[] dynamicProps = trendPointProxy.getDynamicPropertiesArray();
			for (Property property : dynamicProps) {
				Object o = trendPointProxy.get(property.getName());
				if (o instanceof BTrendPollingOverrideExt) {
					contains = true;
					break;
				}
			}
		} catch (Exception exception) {
			// On any failure the parent is reported as free, so the add is allowed; details go to
			// the point's logger at FINEST only.
			contains = false;
			if (trendPointProxy instanceof BTrendProxyExt) {
				TrendContextualisedLogger logger = ((BTrendProxyExt) trendPointProxy).getContextLogger();
				if ((logger != null) && logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, exception.getMessage(), exception);
				}
			}
		}
		return contains;
	}
}
