package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.core.device.configuration.BInternetworkDeviceType;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

import javax.baja.sys.BFacets;

/**
 * Interface describing identity events fired by the {@link DeviceIdentityReader}.
 */
public interface DeviceIdentityReaderCallback {

  /**
   * Raised when the device name has been identified.
   * @param name The identified name.
   */
  void onDeviceNameIdentified(String name);

  /**
   * Raised when the LAN name has been identified.
   * @param name The identified name.
   */
  void onLanNameIdentified(String name);

  /**
   * Raised when the INC type or LAN network technology has been identified.
   * @param incType The identified internetwork controller type.
   * @param tech The identified network technology type.
   */
  void onInternetworkDeviceIdentified(BInternetworkDeviceType incType, BNetworkTechnology tech);

  /**
   * Raised when the network technology for the specified LAN has been identified.
   * @param address The LAN address.
   * @param tech The network technology type.
   */
  void onLanTechnologyIdentified(int address, BNetworkTechnology tech);

  /**
   * Raised when an IP Network module has been identified.
   * @param instance The connection instance.
   * @param ip The IP address.
   * @param host The host name.
   * @param dhcp {@code true} if DHCP is enabled.
   */
  void onIpNetworkModuleIdentified(int instance, String ip, String host, boolean dhcp);

  /**
   * Raised when a Network connection module has been identified.
   * @param instance The connection instance.
   * @param ip The IP address.
   * @param host The host name.
   * @param dhcp {@code true} if DHCP is enabled.
   */
  void onNetworkConnectionModuleIdentified(int instance, String ip, String host, boolean dhcp);

  /**
   * Raised when a virtual CNC has been identified.
   * @param instance The connection instance.
   * @param lanAddress The target LAN address of the CNC.
   * @param deviceAddress The target device address of the CNC.
   * @param available {@code true} if the CNC is available for connection.
   * @param alarmVcnc {@code true} if the virtual CNC is dedicated as an alarm connection.
   * @param secure {@code true} if the virtual CNC is using secure communications.
   * @param label The CNC label.
   * @param port The port number.
   * @param parentAddress The parent address.
   * @param networkConnection The network connection instance.
   */
  void onVirtualCncIdentified(int instance, int lanAddress, int deviceAddress, boolean available, boolean alarmVcnc, boolean secure,
    String label, int port, int parentAddress, int networkConnection);

  /**
   * Raised when the device is identified as a time master.
   */
  void onIdentifiedAsTimeMaster();

  /**
   * Raised when the device type identification is complete.
   * @param success The identification success status.
   * @param deviceSpec The device specification instance.
   * @param controllerSpec The controller specification instance.
   * @param deviceFacets The device facets.
   */
  void onDeviceTypeIdentificationComplete(boolean success, DeviceSpecification deviceSpec, ControllerSpecification controllerSpec,
    BFacets deviceFacets);

  /**
   * Logs a message during device identity read requests.
   *
   * @param message The message to log.
   */
  void log(String message);

}
