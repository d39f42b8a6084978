package com.honeywell.trend.driver.comm.linklayer;

/**
 * Interface for defining the shutdown of a background service so as it can be maintained by the driver runners.
 *
 *
 */
public interface IBackgroundService
{
	/**
	 * Shuts down any and all relevant system resources for the service's lifecycle.
	 */
	void SystemShutdown() throws Exception;
}
