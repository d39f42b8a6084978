/*
 * Small static helpers for virtual points: detecting and producing a 24:00 end-of-day time and
 * doubling percent signs in labels.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.support.ParameterValue;

import javax.baja.sys.BTime;

public final class VirtualPointHelpers
{
	private VirtualPointHelpers()
	{}
	
	private static final BTime END_OF_DAY_THRESHOLD = BTime.make(23, 59, 0);
	/**
	 * Seconds since midnight for 24:00, i.e. 86400.
	 */
	private static final int END_OF_DAY_24_00_SSM = 24*60*60;
	
	public static boolean isEndOfDayTwentyFourHundred(int ssm)
	{
		return ssm == END_OF_DAY_24_00_SSM;
	}
	
	/**
	 * Any time after 23:59:00, e.g. 23:59:30, becomes 86400 seconds (24:00); earlier times pass
	 * through as milliseconds of the day.
	 */
	public static ParameterValue convertBTimeToParamValue(BTime time)
	{
		if (time.isAfter(END_OF_DAY_THRESHOLD))
		{
			return ParameterValue.makeTimeOfDayFromSeconds(END_OF_DAY_24_00_SSM);
		}
		else
		{
			return ParameterValue.makeTimeOfDayFromMilliseconds((int)time.getTimeOfDayMillis());
		}
	}




	/**
	 * Escape '%' characters in Baja string field labels by doubling them.
	 */
	public static String escapeLabelPercentChars(String label)
	{
		// For example, "50%" becomes "50%%".
		return label.replace("%", "%%");
	}
}
