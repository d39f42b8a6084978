/*
 * Shows or hides a single component slot by toggling its HIDDEN flag.
 */
package com.honeywell.trend.driver.core.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

/**
 * SlotUtil provides utility functions to help with BComponent slots, 
 * e.g. toggle the visibility (show vs. hidden) of a slot based on some
 * condition.
 */
public final class SlotUtil {
	/**
	 * Private constructor; this class provides only static utility methods.
	 */
	private SlotUtil()
	{
	}
	
	/**
	 * Show or hide a Slot in the GUI based on visible flag.
	 * 
	 * @param comp BComponent in which the property belongs.
	 * @param prop BComponent property (slot).
	 * @param visible Set property visibility based on boolean value True (Visible).
	 */
 	public static void setSlotVisibility(BComponent comp, Property prop, boolean visible) 
 	{
 		// Only the HIDDEN bit changes; every other flag on the slot is read first and written back
 		// untouched.
 		int flags = comp.getFlags(prop);
 		if (visible)
 			flags &= ~Flags.HIDDEN;
 		else 
 			flags |= Flags.HIDDEN;
 		comp.setFlags(prop, flags);
 	}
 
}
