/*
 * Synchronises one controller's clock. The constructor captures the device's communicator,
 * network, constraints service, time configuration and logger. hasTimeModuleSpec lets the job skip
 * devices whose specs show no time module. run builds a TimeSyncAttributeCommsRequest, sends it at
 * high priority and turns the response into a TimeSyncResult. It then records the attempt time and
 * an ok or fault status on the device's time configuration. The protected methods that build, send
 * and pick the time zone can be overridden separately.
 */
package com.honeywell.trend.driver.core.time;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsRequest;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceTimeConfiguration;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * Represents a task for Trend controller time synchronisation for the Trend
 * driver.
 * 
 * Time synchronisation consists of a write of the text command string ({@code T}),
 * including the pin, the current date in the same time zone as the controller
 * and the current time.
 * 
 */
public class DeviceTimeSyncTask {
  
  /**
   * Build a task which when run updates the clock of the given device.
   * @param device The device which should receive the time correction update.
   */
  public DeviceTimeSyncTask(BTrendDevice device) {
    this.device = device;
    // The system communicator and network are looked up once here, so the device must already sit
    // under a Trend system and network when the task is built.
    this.comm   = TrendUtil.getTrendSystem(device).getCommunicator();
    this.network = TrendUtil.getTrendNetwork(device);
    this.specs  = network.getConstraintsDbService();
    this.timeConfig = device.getConfiguration().getTimeManagement();
    this.logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SYNC, device.getLoggerPrefix());
  }
  
  /**
   * Get the device that this task targets.
   * @return The device.
   */
  public BTrendDevice getDevice() {
    return this.device;
  }
  
  /**
   * Determine whether the device has a time module. This is detected from the
   * specs.
   * @return {@code true} when the specs show a time module.
   */
  public boolean hasTimeModuleSpec() {
    try {
      final BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
      // The device specification is looked up in the constraints service's spec set. It can be
      // missing if the identity has none.
      final DeviceSpecification deviceSpec = identity.getDeviceSpecification(specs.getTsomSpecs());
      // The device specification may not be set, or it may not contain an
      // assignment for a time module.
      if (deviceSpec != null && deviceSpec.getTimeModuleSpecIndex() != -1) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      // Any lookup failure counts as having no time module, so the device is skipped rather than
      // failing the job.
      if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "Unexpected error checking specs for time module.", e);
      }
      return false;
    }
  }

  /**
   * Run the task.
   */
  public CompletableFuture<TimeSyncResult> run() {
    final AttributeCommsRequest req = makeWriteRequest(device, logger);
    final CompletableFuture<TimeSyncResult> result = sendRequestAsync(req);
    // The returned future completes with the same result after the status is written. The attempt
    // time is always recorded, even on failure. res is non-null here because sendRequestAsync
    // turns failures into a failed result.
    return result.whenComplete((res, err) -> {
      timeConfig.setLastSyncAt(BAbsTime.now());
      if (res.isSuccessful()) {
        timeConfig.setTimeSyncStatus(new BStatusString(res.getReason(), BStatus.ok));
      } else {
        timeConfig.setTimeSyncStatus(new BStatusString(res.getReason(), BStatus.fault));
      }
    });
  }
  
  protected AttributeCommsRequest makeWriteRequest(BTrendDevice device, TrendContextualisedLogger deviceLogger) {
    final BTrendDeviceConfiguration config = device.getConfiguration();
    // The PIN is passed unchanged and becomes the leading text of the datafield.
    final String pin = device.getEncryptedPin();

    final TimeSyncAttributeCommsRequest req = new TimeSyncAttributeCommsRequest(config, getDeviceTimeZone(device), pin, deviceLogger);
    return req;
  }
  
  protected CompletableFuture<TimeSyncResult> sendRequestAsync(AttributeCommsRequest req) {
    // Requests are sent at high priority, with up to 60 s to dispatch and 10 s to get an answer.
    final CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.HIGH, req, timeouts);
    
    final CompletableFuture<TimeSyncResult> result = future.thenApply((response) -> {
      // Only a NAK counts as a rejection. Any other response is treated as a successful update.
      if ( response.isNAK() ) {
        if (logger.isLoggable(Level.INFO)) {
          logger.info("Failed to update controller time. Received a NAK response. Please check controller PIN.");
        }
        return TimeSyncResult.makeFailed(lexicon.get("TimeSync.Failed.Nak"));
      } else {
        if (logger.isLoggable(Level.INFO)) {
          logger.info("Updated clock in controller.");
        }
        return TimeSyncResult.makeSuccess(lexicon.get("TimeSync.Success"));
      }
    }).exceptionally((err) -> {
      if (logger.isLoggable(Level.INFO)) {
        logger.info("Failed to update controller time. Request timed out.");
      }
      return TimeSyncResult.makeFailed(lexicon.get("TimeSync.Failed.Comms"));
    });
    
    return result;
  }
 
  protected TimeZone getDeviceTimeZone(BTrendDevice device) {
    // The device's active time zone decides the local date and time written to the controller.
    BTimeZone tz = device.getActiveTimezone();
    return tz.getJavaTimeZone();
  }
  
  private final BTrendDevice device;
  private final BTrendNetwork network;
  private final BConstraintsDbService specs;
  private final TrendContextualisedLogger logger;
  private final BTrendDeviceTimeConfiguration timeConfig;
  private final MessageCommunicator comm;
  
  private static final int DISPATCH_TIMEOUT_MS = 60000;
  private static final int REQUEST_TIMEOUT_MS  = 10000; // 10 seconds
  /**
   * The timeouts are shared by every task and never change.
   */
  private static final Timeouts timeouts  = new Timeouts(DISPATCH_TIMEOUT_MS, REQUEST_TIMEOUT_MS);
  /**
   * Result reasons come from this lexicon under the keys TimeSync.Success, TimeSync.Failed.Nak and
   * TimeSync.Failed.Comms.
   */
  private static final Lexicon lexicon = Lexicon.make(DeviceTimeSyncTask.class);
}
