package com.honeywell.trend.driver.alarm;

/**
 * Interface for any components that wants to provide alarm support in the TREND driver.
 */
public interface ITrendAlarmSupportProvider
{
//------------------------------------------------------------------------
// Methods
//------------------------------------------------------------------------
    
    /**
     * Returns TrendAlarmSupport
     */
    TrendAlarmSupport getAs();
}
