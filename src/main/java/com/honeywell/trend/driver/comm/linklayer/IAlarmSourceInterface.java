package com.honeywell.trend.driver.comm.linklayer;

import java.util.Optional;

/**
 * Represents an interface for comms components
 * to provide TREND alarm system information.
 */
public interface IAlarmSourceInterface
{
	/**
	 * Gets the session ID used by the alarm manager.
	 * 
	 * @return The SID, if available
	 */
	Optional<String> getAlarmManagerSessionId();

	/**
	 * Gets the site GUID
	 * 
	 * @return The site guid, if available
	 */
	Optional<String> getSiteGuid();

	/**
	 * Gets the mac address used in the routing
	 * 
	 * @return The mac address, if available
	 */
	Optional<String> getMacRoutingAddress();
}
