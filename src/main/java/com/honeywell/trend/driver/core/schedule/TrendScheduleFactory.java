/*
 * Builds the task that imports or exports one schedule item of a Trend device, picking the
 * implementation from the item's module family and the parent device's capabilities. Both factory
 * methods take the parent device, its address, its communicator and its schedule logger, and
 * always use the default request timeouts. They then branch the same way: calendar items always
 * get the structured calendar task, and other items get the structured or legacy time-schedule
 * task depending on whether the device specification supports structured comms. Only the
 * structured time-schedule tasks also receive the advanced-scheduling flag.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.schedule.legacy.LegacyTimeScheduleExport;
import com.honeywell.trend.driver.core.schedule.legacy.LegacyTimeScheduleImport;
import com.honeywell.trend.driver.core.schedule.structured.StructuredCalendarExport;
import com.honeywell.trend.driver.core.schedule.structured.StructuredCalendarImport;
import com.honeywell.trend.driver.core.schedule.structured.StructuredTimeScheduleExport;
import com.honeywell.trend.driver.core.schedule.structured.StructuredTimeScheduleImport;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.system.module.ModuleFamily;

/**
 * Creates the schedule import and export tasks for a Trend device, choosing the
 * calendar, structured or legacy implementation from the item type and the
 * capabilities of the parent device.
 */
public final class TrendScheduleFactory {

  /**
   * Private so the class cannot be instantiated; every entry point is static.
   */
  private TrendScheduleFactory() {
    
  }
  
  /**
   * The calendar check runs before the structured-comms check, so a calendar item gets
   * StructuredCalendarImport even on a device whose specification lacks structured comms. For any
   * other family the structured-comms flag picks structured or legacy import, and the legacy
   * import never sees the advanced-scheduling flag.
   */
  public static BaseSequencedScheduleTask makeScheduleImportTask(BTrendScheduleImport importNEnumType) {
    BTrendDevice parentDevice = TrendUtil.getTrendDevice(importNEnumType);
    TrendDeviceAddress deviceAddress = parentDevice.getConfiguration().getDeviceAddress();
    boolean deviceSupportsStructuredComms = supportsStructuredComms(parentDevice);
    boolean deviceSupportsAdvancedScheduling = supportsAdvancedScheduling(parentDevice);
    MessageCommunicator communicator = getCommunicator(parentDevice);
    Timeouts timeouts = Timeouts.DEFAULT_REQ;
    TrendContextualisedLogger logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SCHEDULES, parentDevice.getLoggerPrefix());
    // The item type text is mapped to a module family, and only CALENDAR is tested; every other
    // family, whatever it is, takes the time-schedule branch.
    ModuleFamily moduleFamily = ModuleFamily.moduleFamilyFromTextCommsName(importNEnumType.getItemType());
    
    if (moduleFamily == ModuleFamily.CALENDAR) {
      return new StructuredCalendarImport(importNEnumType, communicator, deviceAddress, importNEnumType.getItemNumber(), timeouts, logger);
    }
    else {
      return deviceSupportsStructuredComms? 
                               new StructuredTimeScheduleImport(importNEnumType, communicator, deviceAddress, deviceSupportsAdvancedScheduling, importNEnumType.getItemNumber(), timeouts, logger) : 
                               new LegacyTimeScheduleImport(importNEnumType, communicator, deviceAddress, importNEnumType.getItemNumber(), timeouts, logger);
    }
  }
  
  /**
   * Mirrors makeScheduleImportTask, but also passes the device's encrypted PIN to all three export
   * tasks. weAreExportingThisManyMonths reaches only the calendar and structured exports;
   * LegacyTimeScheduleExport is built without it.
   */
  public static BaseSequencedScheduleTask makeScheduleExportTask(BTrendScheduleExport exportNEnumType, int weAreExportingThisManyMonths) {
    BTrendDevice parentDevice  = TrendUtil.getTrendDevice(exportNEnumType);
    TrendDeviceAddress deviceAddress = parentDevice.getConfiguration().getDeviceAddress();
    String pin = parentDevice.getEncryptedPin();
    boolean deviceSupportsStructuredComms = supportsStructuredComms(parentDevice);
    boolean deviceSupportsAdvancedScheduling = supportsAdvancedScheduling(parentDevice);
    MessageCommunicator communicator = getCommunicator(parentDevice);
    Timeouts timeouts = Timeouts.DEFAULT_REQ;
    TrendContextualisedLogger logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SCHEDULES, parentDevice.getLoggerPrefix());

    ModuleFamily moduleFamily = ModuleFamily.moduleFamilyFromTextCommsName(exportNEnumType.getItemType());
    
    if (moduleFamily == ModuleFamily.CALENDAR) {
      return new StructuredCalendarExport(exportNEnumType, communicator, deviceAddress, pin, exportNEnumType.getItemNumber(), weAreExportingThisManyMonths, timeouts, logger);
    }
    else {
      return deviceSupportsStructuredComms?
                               new StructuredTimeScheduleExport(exportNEnumType, communicator, deviceAddress, pin, deviceSupportsAdvancedScheduling, exportNEnumType.getItemNumber(), weAreExportingThisManyMonths, timeouts, logger) :
                               new LegacyTimeScheduleExport(exportNEnumType, communicator, deviceAddress, pin, exportNEnumType.getItemNumber(), timeouts, logger);
    }
  }
 
  /**
   * The communicator belongs to the Trend system that contains the device, not to the device
   * itself, so a device must sit under a system for this to work.
   */
  private static MessageCommunicator getCommunicator(BTrendDevice device) {
    BTrendSystem parentSystem = TrendUtil.getTrendSystem(device);
    return parentSystem.getCommunicator();
  }
  
  /**
   * Uses the system model specs held by the network's constraints database service to resolve this
   * device's specification, then returns that specification's structured-comms flag.
   */
  private static boolean supportsStructuredComms(BTrendDevice device) {
    TrendSystemModelSpecs tsomSpecs = TrendUtil.getTrendNetwork(device).getConstraintsDbService().getTsomSpecs();
    return device.getConfiguration().getIdentification().getDeviceSpecification(tsomSpecs).getCommsStructured();
  }

  /**
   * Compared directly against the device's numeric firmware version, so 3.5 itself qualifies.
   */
  private static final double IQ4_ADVANCED_SCHEDULING_MIN_VERSION = 3.5;
  
  /**
   * Public, unlike the other helpers, so callers outside the factory can reuse the rule. Example:
   * an Iq5 device returns true at any firmware. An Iq4 device at 3.4 returns false and at 3.5
   * returns true. Any other device group returns false.
   */
  public static boolean supportsAdvancedScheduling(BTrendDevice device) {
    // This is only concerned with IQ4x and IQ5x as the remaining device types
    // do not support advanced scheduling. There are several devices families 
    // (or primary device classes) but IQ5x controllers all have advanced scheduling
    // while IQ4x devices had advanced scheduling introduced from fw v3.5 onwards.
    BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
    if (identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Iq5)) {
      return true;
    }
    if (identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Iq4) && 
        device.getFirmwareVersion() >= IQ4_ADVANCED_SCHEDULING_MIN_VERSION) {
      return true;
    }
    return false;
  }
  
}
