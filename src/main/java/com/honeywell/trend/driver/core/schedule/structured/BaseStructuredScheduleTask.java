/*
 * Common base for the structured schedule tasks. It keeps the advancedScheduling flag, builds the
 * `StructuredTCommsRequest` read messages that subclasses enqueue, and turns any failed request
 * into a logged task fault.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.messaging.StructuredTCommsRequest;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.schedule.BaseSequencedScheduleTask;

import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;

public abstract class BaseStructuredScheduleTask
  extends BaseSequencedScheduleTask
{
  protected final boolean advancedScheduling;
  protected String pin;

  /**
   * recordNumber is passed straight to `BaseSequencedScheduleTask`; the subclasses shown pass
   * their schedule or calendar instance number here.
   */
  protected BaseStructuredScheduleTask(BDescriptor descriptor, MessageCommunicator messageCommunicator, TrendDeviceAddress address, boolean advancedScheduling, int recordNumber, Timeouts timeouts, TrendContextualisedLogger logger)
  {
    super(descriptor, messageCommunicator, address, recordNumber, timeouts, logger);

    this.advancedScheduling = advancedScheduling;
  }

  protected boolean supportsAdvancedScheduling()
  {
    return advancedScheduling;
  }

  /**
   * Logs the failure at INFO together with the throwable, then sets the task fault to the error
   * message. It returns false for every failure.
   */
  protected boolean handleRequestFailure(Throwable error, RequestMessage request, Object state)
  {
    if (logger.isLoggable(Level.INFO))
      logger.log(Level.INFO, String.format("Time schedule comms request failed: %s", new Object[] { error.getMessage() }), error);
    setFault(error.getMessage());
    return false;
  }

  /**
   * Every read goes through `makeStructuredRequest` with function byte 5, so subclasses supply
   * only the datafield text.
   */
  protected StructuredTCommsRequest makeStructuredReadRequest(String datafield)
  {
    return makeStructuredRequest((byte)5, datafield);
  }

  protected StructuredTCommsRequest makeStructuredRequest(byte msgFunction, String datafield) {
    return new StructuredTCommsRequest('7', address, msgFunction, datafield);
  }
}
