/*
 * Shared base for legacy time-schedule tasks, which move a schedule over text comms as attribute
 * reads of per-day items. configureInitialRequestMessages queues four reads, each tagged with a
 * ScheduleRequestReason passed as request state. handleResponseReceived uses that reason to route
 * each reply: every Z module in the reply becomes a LegacyWeekdayProfile, stored in trendSchedule
 * as a standard-week or current-week day. Failed requests and NAK or SYN replies to writes set the
 * task's fault text from the lexicon. Subclasses build further requests through
 * makeAttributeRequest.
 */
package com.honeywell.trend.driver.core.schedule.legacy;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsResponse;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.schedule.BaseSequencedScheduleTask;
import com.honeywell.trend.driver.core.schedule.ScheduleSupport;

import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.util.Lexicon;

public abstract class BaseLegacyTimeScheduleTask extends BaseSequencedScheduleTask {

  /**
   * Hands every argument straight to the sequenced-task base; no legacy-specific state is set up
   * here.
   */
  protected BaseLegacyTimeScheduleTask(
      BDescriptor nEnumType,
      MessageCommunicator communicator,
      TrendDeviceAddress devAddress,
      int lmi,
      Timeouts timeouts,
      TrendContextualisedLogger logger) {

    super(nEnumType, communicator, devAddress, lmi, timeouts, logger);
  }
  
  @Override
  public void setNiagaraSchedule(BAbstractSchedule niagaraSchedule) {
    // Legacy tasks work only with weekly schedules, so any other BAbstractSchedule subtype fails
    // here with a ClassCastException.
    this.niagaraSchedule = (BWeeklySchedule) niagaraSchedule;
  }
  
  @Override
  protected void configureInitialRequestMessages() {
    TransactionPriority pri = getMessagePriority();

    // Reads parameters E to J of standard-week items 8 to 11 of the Z module for this instance;
    // %1$d reuses the single argument, so instance 2 yields "Z2,8(E,F,G,H,I,J)" and so on. The
    // seven standard-week items are split four plus three across two requests.
    String requestFields = String.format(
      "T(H),Z%1$d,8(E,F,G,H,I,J),Z%1$d,9(E,F,G,H,I,J),Z%1$d,10(E,F,G,H,I,J),Z%1$d,11(E,F,G,H,I,J)", 
      instance);

    TextCommsRequest commsRequest = makeAttributeReadRequest(requestFields);
    enqueueRequest(pri, commsRequest, timeouts, ScheduleRequestReason.READING_STANDARD_WEEK);
    
    // The remaining standard-week items 12 to 14 complete days 8 to 14.
    requestFields = String.format(
      "T(H),Z%1$d,12(E,F,G,H,I,J),Z%1$d,13(E,F,G,H,I,J),Z%1$d,14(E,F,G,H,I,J)", 
      instance);
    
    commsRequest = makeAttributeReadRequest(requestFields);
    enqueueRequest(pri, commsRequest, timeouts, ScheduleRequestReason.READING_STANDARD_WEEK);
    
    // Current-week items 1 to 4, then 5 to 7 in the next request, tagged READING_CURRENT_WEEK so
    // replies fill the other map.
    requestFields = String.format(
      "T(H),Z%1$d,1(E,F,G,H,I,J),Z%1$d,2(E,F,G,H,I,J),Z%1$d,3(E,F,G,H,I,J),Z%1$d,4(E,F,G,H,I,J)", 
      instance);

    commsRequest = makeAttributeReadRequest(requestFields);
    enqueueRequest(pri, commsRequest, timeouts, ScheduleRequestReason.READING_CURRENT_WEEK);
    
    requestFields = String.format(
      "T(H),Z%1$d,5(E,F,G,H,I,J),Z%1$d,6(E,F,G,H,I,J),Z%1$d,7(E,F,G,H,I,J)", 
      instance);

    commsRequest = makeAttributeReadRequest(requestFields);
    enqueueRequest(pri, commsRequest, timeouts, ScheduleRequestReason.READING_CURRENT_WEEK);
  }

  @Override
  protected void handleResponseReceived(ResponseMessage resp, RequestMessage request, Object requestState) {
    // The request state is the reason given to enqueueRequest. It is stored before dispatch, so
    // lastRequestReason always reflects the most recent reply. An UNSPECIFIED reason matches no
    // branch and the reply is ignored.
    lastRequestReason = (ScheduleRequestReason) requestState;
    if (lastRequestReason == ScheduleRequestReason.READING_STANDARD_WEEK) {
      // The cast holds because every read is queued as a TextCommsRequest.
      handleStandardWeekResponse((TextCommsResponse) resp);
    }
    else if (lastRequestReason == ScheduleRequestReason.READING_CURRENT_WEEK) {
      handleCurrentWeekResponse((TextCommsResponse) resp);
    }
    else if (lastRequestReason == ScheduleRequestReason.WRITING_CHANGES) {
      // Modify the nEnumType status here if the response is NAK or SYN...
      if (resp.isNAK()) {
        setFault(lexicon.get("CommsError.NotAcknowledged"));
      }
      else if (resp.isSYN()) {
        setFault(lexicon.get("CommsError.NotDelivered"));
      }
    }
  }
  
  /**
   * Each Z module in the reply becomes one day profile keyed by its item index, so a repeated or
   * re-read item replaces the earlier entry rather than adding a duplicate.
   */
  protected void handleStandardWeekResponse(TextCommsResponse resp) {
    StrategyElementTreeRoot setr = resp.getSETR();
    for (ModuleElement day : setr.modules("Z")) {
      trendSchedule.updateStandardWeekday(processDayProfle(day));
    }
  }
  
  protected void handleCurrentWeekResponse(TextCommsResponse resp) {
    StrategyElementTreeRoot setr = resp.getSETR();
    for (ModuleElement day : setr.modules("Z")) {
      trendSchedule.updateCurrentWeekday(processDayProfle(day));
    }
  }
  
  /**
   * Maps parameter pairs E/F, G/H and I/J to start and finish of periods 1, 2 and 3, converting
   * each device time value through ScheduleSupport.trendTimeToLocalTime. The profile keeps the
   * module's item index for later keyed lookup.
   */
  private static LegacyWeekdayProfile processDayProfle(ModuleElement day) {
    LegacyWeekdayProfile dayProfile = new LegacyWeekdayProfile(day.getElementItemIndex());
    dayProfile.setPeriod1Start(ScheduleSupport.trendTimeToLocalTime(day.parameter("E").getParameterValue()));
    dayProfile.setPeriod1Finish(ScheduleSupport.trendTimeToLocalTime(day.parameter("F").getParameterValue()));
    dayProfile.setPeriod2Start(ScheduleSupport.trendTimeToLocalTime(day.parameter("G").getParameterValue()));
    dayProfile.setPeriod2Finish(ScheduleSupport.trendTimeToLocalTime(day.parameter("H").getParameterValue()));
    dayProfile.setPeriod3Start(ScheduleSupport.trendTimeToLocalTime(day.parameter("I").getParameterValue()));
    dayProfile.setPeriod3Finish(ScheduleSupport.trendTimeToLocalTime(day.parameter("J").getParameterValue()));
    return dayProfile;
  }
  
  @Override
  // basic default
  protected boolean handleRequestFailure(Throwable err, RequestMessage request, Object requestState) {
    // Logs the cause with its stack trace only when INFO is enabled, then always records the
    // message as the fault and returns false.
    if (logger.isLoggable(Level.INFO))
      logger.log(Level.INFO, String.format("Time schedule comms request failed: %s", err.getMessage()), err);

    setFault(err.getMessage());
    return false;
  }
  
  protected TextCommsRequest makeAttributeReadRequest(String datafield) {
    // Reads always use request ID 5. Other IDs go through makeAttributeRequest directly.
    return makeAttributeRequest((byte) 5, datafield);
  }

  protected TextCommsRequest makeAttributeRequest(byte requestID, String datafield) {
    // Every request goes to this task's device address with the same '7' type character; only the
    // ID and data field vary.
    return new TextCommsRequest('7', address, requestID, datafield);
  }
  
  /**
   * Attached to each queued request as its state so the response handler knows how to interpret
   * the reply.
   */
  protected enum ScheduleRequestReason {
    UNSPECIFIED,
    READING_CURRENT_WEEK,
    READING_STANDARD_WEEK,
    WRITING_CHANGES,
  }

  /**
   * Stays UNSPECIFIED until the first response arrives.
   */
  protected ScheduleRequestReason lastRequestReason = ScheduleRequestReason.UNSPECIFIED;
  /**
   * Filled by the read handlers; its maps are keyed by device item index.
   */
  protected final LegacyTimeSchedule trendSchedule = new LegacyTimeSchedule();
  protected BWeeklySchedule niagaraSchedule;
  /**
   * Supplies the localised fault texts used for NAK and SYN write replies.
   */
  protected static final Lexicon lexicon = Lexicon.make(BaseLegacyTimeScheduleTask.class);
}
