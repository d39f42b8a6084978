/*
 * Exposes the address of the device reached through this uplink and the framing mode that the link
 * uses.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;

/// <summary>
/// INTERFACE:  IUplinkNode
/// Represents a device which sits in the uplink to the LAN
/// </summary>
public interface IUplinkNode
{
    TrendDeviceAddress getConnectedDeviceAddress();

    IVCncInterface.CommMode getOperationalMode();
}
