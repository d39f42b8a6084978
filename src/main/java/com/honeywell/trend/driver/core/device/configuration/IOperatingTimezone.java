/*
 * Exposes one accessor returning the Niagara timezone currently in effect.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.timezone.BTimeZone;

public interface IOperatingTimezone {
    BTimeZone getActiveTimezone();
}
