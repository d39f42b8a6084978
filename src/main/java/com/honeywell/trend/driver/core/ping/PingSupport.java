/*
 * Decides which Trend devices get pinged and keeps ping-related device state consistent. A system
 * property, read once, chooses between pinging every device type and pinging only those whose
 * class ordinal is in a fixed list. filterOutControllerCncs indexes the pingable Trend devices by
 * a system-plus-address key. It then walks each device's configured CNC slots and drops from the
 * caller's collection any pinged controller that a slot points to.
 * updateForceClearActionVisibility toggles one flag bit on the forcePingOk action according to
 * whether the device is down.
 */
package com.honeywell.trend.driver.core.ping;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendVcncTcpIp;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;

import javax.baja.driver.ping.BIPingable;

/**
 * This helper class centralises "ping"-related functionality for Trend devices.
 */
public final class PingSupport {

	// "true" = no discrimination based on device type
	// "false" = only significant device types are pinged
	private static final boolean ALL_DEVICE_TYPES = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> Boolean
			.parseBoolean(System.getProperty("trend.ping.alldevices", "true")));

	private PingSupport() {
	}

	/**
	 * Determines if a device should be pinged based on its device type
	 * @param deviceClass device class (device type)
	 * @return "true" if the device should be pinged, "false" on the contrary
	 */
	public static boolean shouldPingDeviceType(BPrimaryDeviceClassEnum deviceClass) {
		// The property is read once when the class loads and defaults to "true" when unset.
		// Boolean.parseBoolean makes any value other than a case-insensitive "true" select the
		// filtered mode.
		if (ALL_DEVICE_TYPES) {
			return true;
		} else {
			return isSignificantDeviceType(deviceClass);
		}
	}

	/**
	 * Filters out controllers that correspond to CNC slots of other controllers
	 * @param pingables collection of devices that need to be checked (will be left filtered upon return)
	 */
	public static void filterOutControllerCncs(Collection<? extends BIPingable> pingables) {
		// build equipment address lookup to remove links faster (later on)
		HashMap<String, BTrendDevice> devicesByAddr = buildDeviceLookupByAddress(pingables);

		// The loop runs over the map's values, not over pingables, so removing entries from
		// pingables below does not disturb it. A controller that was already removed is still
		// visited, and its own slots are still processed.
		for (BTrendDevice device : devicesByAddr.values()) { // for all controllers to ping
			BTrendLan parentLan = TrendUtil.getTrendLan(device);

			BTrendDeviceConfiguration config = device.getConfiguration();
			BTrendVcncTcpIp[] cncSlots = (BTrendVcncTcpIp[]) config.getConnectivity().getChildren(BTrendVcncTcpIp.class);

			for (BTrendVcncTcpIp cncSlot : cncSlots) { // look for configured CNCs
				BTrendDevice slotDevice;

				// Slots with an address of zero or below are skipped, as are slots whose address
				// matches no device on this controller's LAN. Only an existing device can
				// therefore cause a removal.
				if (cncSlot.getAddress() <= 0) {
					continue;
				} else if ((slotDevice = parentLan.getDeviceByAddress((short) cncSlot.getAddress())) == null) {
					continue;
				}

				// check for a controller corresponding to the same "address" as the CNC slot
				String slotAddr = getDeviceAddressKey(slotDevice);

				// Only a slot device that is itself in the pingable set is removed. Matching uses
				// system name plus friendly address, so the same address in another system does
				// not match.
				if (devicesByAddr.containsKey(slotAddr)) { // found
					// remove the controller from the list of devices to ping
					pingables.remove(devicesByAddr.get(slotAddr));
				}
			}
		}
	}

	/**
	 * Pingables that are not BTrendDevice instances are left out of the lookup, so the filter
	 * never removes them.
	 */
	private static HashMap<String, BTrendDevice> buildDeviceLookupByAddress(Collection<? extends BIPingable> pingables) {
		HashMap<String, BTrendDevice> devices = new HashMap<>();

		for (BIPingable pingable : pingables) {
			if (pingable instanceof BTrendDevice) {
				BTrendDevice device = (BTrendDevice) pingable;
				String deviceKey = getDeviceAddressKey(device);

				devices.put(deviceKey, device); // a later device with the same key replaces an earlier one
			}
		}

		return devices;
	}

	// key is "<system name>.<friendly device address>"
	private static String getDeviceAddressKey(BTrendDevice device) {
		BTrendSystem network = TrendUtil.getTrendSystem(device);
		TrendDeviceAddress deviceAddr = device.getConfiguration().getDeviceAddress();

		// For a device in a system named Site1, the key is "Site1." followed by the device
		// address's friendly string.
		return String.format("%s.%s", network.getName(), deviceAddr.toFriendlyString());
	}

	public static boolean isSignificantDeviceType(BPrimaryDeviceClassEnum deviceClass) {
		// The switch matches on the enum ordinal, so the accepted set depends on the ordinal
		// values of BPrimaryDeviceClassEnum. Any ordinal not listed returns false.
		switch (deviceClass.getOrdinal()) {
			case 12:
			case 8:
			case 27:
			case 0:
			case 22:
			case 7:
			case 23:
			case 1:
			case 2:
			case 3:
			case 4:
			case 21:
			case 10:
			case 6:
			case 25:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Update the flags of the forcePingOk action on a Device according to the device status:
	 * flag bit 4 is cleared when the device is down and set otherwise.
	 * @param device the Device.
	 */
	public static void updateForceClearActionVisibility(BTrendDevice device) {
		int flags = device.getFlags(BTrendDevice.forcePingOk);
		// Only bit 4 changes and the other bits are kept. For example, flags 6 on a down device
		// become 2, and flags 2 on a device that is not down become 6.
		if (device.getStatus().isDown()) {
			flags &= ~4;
		} else {
			flags |= 4;
		}
		device.setFlags(BTrendDevice.forcePingOk, flags);
	}

}
