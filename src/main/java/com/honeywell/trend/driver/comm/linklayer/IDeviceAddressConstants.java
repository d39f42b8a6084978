/*
 * Holds the lowest and highest valid device identifiers, 1 and 127.
 */
package com.honeywell.trend.driver.comm.linklayer;

public interface IDeviceAddressConstants
{
    public final int MIN_VALID_DEVICE_ID = 1;
    public final int MAX_VALID_DEVICE_ID = 127;
}
