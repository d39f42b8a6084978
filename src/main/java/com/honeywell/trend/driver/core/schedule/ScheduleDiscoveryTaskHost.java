package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.jobs.ModuleDiscoveryTaskHost;

/**
 * Receives results from schedule discovery: each found time schedule or calendar, together with
 * the device it came from.
 */
public interface ScheduleDiscoveryTaskHost extends ModuleDiscoveryTaskHost
{
  public void addResult(BTrendDevice device, BDiscoveredTimeSchedule discoveredSchedule);
  public void addResult(BTrendDevice device, BDiscoveredCalendar discoveredCalendar);
}
