/*
 * Default capability checks for a discovered device, all based on the IQ family flags and firmware
 * version of its DeviceSpecification. Implementers only supply getDeviceSpec, which must not
 * return null or every check fails with a NullPointerException. The firmware version is compared
 * as an integer, for example 3.5.00 as 350.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

/**
 * Groups together discovered device support methods.
 */
public interface DiscoverySupport {

  /**
   * Retrieves the device specification for the discovered device.
   *
   * @return The device specification.
   */
  DeviceSpecification getDeviceSpec();

  /**
   * Indicates whether the discovered device supports multi-state schedules.
   *
   * @return {@code true} if multi-state schedules are supported by the device.
   */
  default boolean supportsMultiStateSchedules() {
    // IQ5 returns true at once; for IQ4, firmware 349 gives false and 350 gives true; any other
    // family gives false.
    DeviceSpecification deviceSpec = this.getDeviceSpec();

    // All IQ5 controllers support multi-state schedules.
    if (deviceSpec.getAnyIq5())
      return true;

    // For IQ4 controllers, multi-state schedules require firmware version 3.5.00 or later.
    return deviceSpec.getAnyIq4() && deviceSpec.getFirmwareVersion().intValue() >= 350;
  }

  /**
   * Indicates whether the discovered device supports multi-state points.
   *
   * @return {@code true} if multi-state points are supported by the device.
   */
  default boolean supportsMultiStatePoints() {
    // IQ4 devices always get false here, whatever their firmware; IQ5 needs 210 or later, so 209
    // gives false.
    DeviceSpecification deviceSpec = this.getDeviceSpec();

    // Multi-state points only supported for IQ5 controllers with firmware version >= 2.1.00
    return deviceSpec.getAnyIq5() && deviceSpec.getFirmwareVersion().intValue() >= 210;
  }

  /**
   * Indicates whether the discovered device supports digital state text names.
   *
   * @return {@code true} if digital state text objects are supported by the device.
   */
  default boolean supportsDigitalStateText() {
    // IQ5 needs 210 or later and IQ4 needs 610 or later, so IQ4 firmware 600 gives false while IQ5
    // firmware 210 gives true.
    DeviceSpecification deviceSpec = this.getDeviceSpec();

    // Supported by IQ5 controllers with firmware version >= 2.1.00
    // and by IQ4 controllers with firmware version >= 6.1.00
    return (deviceSpec.getAnyIq5() && deviceSpec.getFirmwareVersion().intValue() >= 210) ||
        (deviceSpec.getAnyIq4() && deviceSpec.getFirmwareVersion().intValue() >= 610);
  }

}
