/*
 * Keeps a component's display names in one hidden BNameMap slot named "displayNames", keyed by
 * slot name. Because a BNameMap is immutable, every change builds a new map and sets it back on
 * the component. Updating creates the slot on first use, removing drops the slot once its last
 * entry is gone, and reads fall back to BNameMap.NULL when the slot is missing or holds something
 * else.
 */
package com.honeywell.trend.driver.core.util;

import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.util.BNameMap;

/**
 * DisplayNameUtils Helper for BNameMap displayNames properties.
 * 
 * Provide static utility/helper methods and properties for dealing with <tt>displayNames</tt> <tt>BNameMap</tt> slots.
 */
public final class DisplayNameUtils
{
	/**
	 * Private constructor; this class provides only static utility methods.
	 */
	private DisplayNameUtils()
	{
	}
	
    /** Name of the BNameMap property where display names are stored */
    public static final String DISPLAY_NAME_PROPERTY = "displayNames";

    /**
     * All network configuration display names are stored in a BNameMap slot. This
     * method is provided to update (add or modify) those display names.
     * 
     * @param container component where the displayNames is located
     * @param slotname name of the displayname entry
     * @param displayname display name to be stored
     * @see DisplayNameUtils#getDisplayNames
     * @see DisplayNameUtils#removeDisplayName
     */
    public static void updateDisplayName(BComponent container, String slotname,
            String displayname)
    {
        // The cast expects the slot, if present, to hold a BNameMap; a missing slot gives null.
        BNameMap nameMap = (BNameMap)container.get(DISPLAY_NAME_PROPERTY);
        if (nameMap == null)
        {
            nameMap = BNameMap.NULL;
            // HIDDEN keeps the storage slot out of normal property views.
            container.add(DISPLAY_NAME_PROPERTY, nameMap, Flags.HIDDEN);
        }
        // The value stored is the escaped name, e.g. "Fan $1 (50%)" becomes "Fan _1 (50_)". An
        // existing entry for slotname is replaced.
        nameMap = BNameMap.make(nameMap, slotname,
                getEscapedDisplayName(displayname, false));
        container.set(DISPLAY_NAME_PROPERTY, nameMap);
    }

    /**
     * This method removes a display name from the displayNames BNameMap, for a
     * slot that is being removed.
     * 
     * @param container component from which displayname entry will be removed
     * @param slotname name of the slot corresponding to the displayname
     * @see DisplayNameUtils#getDisplayNames
     * @see DisplayNameUtils#updateDisplayName
     */
    public static void removeDisplayName(BComponent container, String slotname)
    {
        BNameMap nameMap = (BNameMap)container.get(DISPLAY_NAME_PROPERTY);
        if (nameMap != null)
        {

            nameMap = BNameMap.remove(nameMap, slotname);
            // Removing the slot once the map is empty avoids leaving an empty hidden slot behind.
            if (nameMap.list().length == 0)
            {
                container.remove(DISPLAY_NAME_PROPERTY);
            }
            else
            {
                container.set(DISPLAY_NAME_PROPERTY, nameMap);
            }
        }
    }

    /**
     * Get a version of the display name suitable for storing into the NameMapProperty. Every percent sign
     * and dollar character is replaced by an underscore.
     * 
     * @param displayname given as input
     * @param doublePercentMarkers not used
     * @return escaped name
     */
    public static String getEscapedDisplayName(String displayname,
        boolean doublePercentMarkers)
    {
        if (displayname == null)
            return null;
        // The output has the same length as the input, since each replaced character maps to
        // exactly one '_'.
        StringBuffer tempBuf = new StringBuffer(displayname.length());
        for (int pos = 0; pos < displayname.length(); pos++)
        {
            switch (displayname.charAt(pos))
            {
            case '$':
            case '%':
                tempBuf.append("_");
                break;
            default:
                tempBuf.append(displayname.charAt(pos));
                break;
            }
        }
        return tempBuf.toString();
    }

    /**
     * This method encapsulates fetching the displayNames BNameMap from a given
     * component. If the DISPLAY_NAME_PROPERTY exists but is not a BNameMap, then
     * this method will return an empty BNameMap so as not to propagate the error.
     * 
     * @param component component for which the displayname is sought
     * @return the BNameMap for displayname slot
     */
    public static BNameMap getDisplayNames(BComponent component)
    {
        BValue val = component.get(DISPLAY_NAME_PROPERTY);
        // Any other value, or null for a missing slot, yields BNameMap.NULL, so callers can
        // iterate without a null check.
        return val instanceof BNameMap ? (BNameMap)val : BNameMap.NULL;
    }

    /**
     * Add all the key->value entries from a BNameMap into a Map
     * 
     * @param names input BNameMap
     * @param map target map for names to be transferred into
     */
    public static void populateMapWithDisplayNames(BNameMap names,
        Map<String, String> map)
    {
        for (String name : names.list())
        {
            // getFormat gives the stored pattern text; a name already in the map is overwritten.
            map.put(name, names.get(name).getFormat());
        }
    }
}
