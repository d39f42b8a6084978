/*
 * Turns the state texts of a states ModuleElement into a Niagara BEnumRange and stores such ranges
 * in a device's facets. Blank texts leave gaps in the ordinals rather than shifting later states
 * down, so each state keeps its position as its ordinal.
 */
package com.honeywell.trend.driver.core.util;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.core.BTrendDevice;

import java.util.Arrays;
import java.util.stream.IntStream;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;

/**
 * StatesCategoryUtils provides utility methods to help convert from a
 * states ModuleElement to a Niagara BEnumRange definition.
 */
public final class StatesCategoryUtils
{
	/**
	 * Private constructor; this class provides only static utility methods.
	 */
	private StatesCategoryUtils()
	{
	}
	
	/**
	 * Convert the state texts (parameter "T") of a states ModuleElement
	 * into Niagara enumerations held in a BEnumRange.
	 * 
	 * @param states ModuleElement holding the state texts to be converted.
	 * @return BEnumRange object containing that Niagara enumerations.
	 */
	public static BEnumRange statesCategoryToBEnumRange(ModuleElement states)
	{
		// Generate a list of trimmed elements
		String[] text = Arrays.stream(
			ParameterValue.toParameterValueArray(states.parameter("T").getParameterValue()))
			.map(t -> ParameterValue.toString(t).trim())
			.toArray(String[]::new);
		
		// Extract us an ordinals array and a tags array containing enumeration indices (1-based) and escaped labels of non-empty elements
		int[] ordinals = IntStream.range(1, text.length + 1).filter(i -> !text[i - 1].isEmpty()).toArray();
		// This filter uses the same emptiness test as the ordinals, which keeps the two arrays
		// aligned: texts ["Off", " ", "On"] give ordinals [1, 3] and tags ["Off", "On"].
		// SlotPath.escape turns characters that are illegal in a tag into escape sequences.
		String[] tags = Arrays.stream(text).filter(t -> !t.isEmpty()).map(SlotPath::escape).toArray(String[]::new);

		return BEnumRange.make(ordinals, tags);
	}
	
	/**
	 * Helper to store a BEnumRange in the device facets under the given key,
	 * only if no entry exists for that key or the existing entry differs.
	 * 
	 * @param device BTrendDevice instance in which to update device facets.
	 * @param key Name of the facets key.
	 * @param enumRange BEnumRange object containing updated enumerations.
	 */
	public static void tryUpdateDeviceFacets(BTrendDevice device, String key, BEnumRange enumRange)
	{
		BFacets deviceFacets = device.getConfiguration().getDeviceFacets();
		BObject val = deviceFacets.get(key);
		// Writing only when the entry is missing or not equivalent avoids a needless property
		// change on the device configuration.
		if ((val == null) || (!val.equivalent(enumRange))) {
			// BFacets.make returns a new facets object, so the result must be set back to take
			// effect.
			deviceFacets = BFacets.make(deviceFacets, key, enumRange);
			device.getConfiguration().setDeviceFacets(deviceFacets);
		}
	}
}
