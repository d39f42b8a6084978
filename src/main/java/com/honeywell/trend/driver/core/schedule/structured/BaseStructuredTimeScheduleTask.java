/*
 * Reads a weekly time schedule from a device and builds `trendSchedule` from the replies.
 * `configureInitialRequestMessages` enqueues reads of the top-level parameters (advanced only),
 * the seven standard days in four requests, and the exception list. `handleResponseReceived` then
 * dispatches each reply by the `ScheduleRequestReason` carried as request state. Some replies
 * enqueue follow-up reads: the exception list leads to batched detail reads, and a multistate type
 * with a positive states category leads to a state-text read that fills `enumRange` and the device
 * facets. Parse failures of single items are logged and skipped, while request failures and
 * unhandled exceptions set the task fault.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.schedule.ScheduleSupport;
import com.honeywell.trend.driver.core.util.StatesCategoryUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;
import javax.baja.naming.SlotPath;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.sys.BEnumRange;

public abstract class BaseStructuredTimeScheduleTask
  extends BaseStructuredScheduleTask
{
  protected BWeeklySchedule niagaraSchedule;
  protected final StructuredTimeSchedule trendSchedule;
  /**
   * Filled only after a READING_STATE_TEXT reply is processed. It stays null for binary or
   * analogue schedules, and when the states category is zero, invalid or never read.
   */
  protected BEnumRange enumRange;

  protected BaseStructuredTimeScheduleTask(BDescriptor descriptor, MessageCommunicator messageCommunicator, TrendDeviceAddress address, boolean advancedScheduling, int instance, Timeouts timeouts, TrendContextualisedLogger logger)
  {
    super(descriptor, messageCommunicator, address, advancedScheduling, instance, timeouts, logger);

    trendSchedule = new StructuredTimeSchedule();

    // Without advanced scheduling the top-level parameters are never requested, so the data type
    // is fixed to BINARY here instead of coming from the Y parameter.
    if (!advancedScheduling)
      trendSchedule.setDataType(ScheduleDataType.BINARY);
  }

  /**
   * The cast throws ClassCastException if the schedule passed is not a `BWeeklySchedule`.
   */
  public void setNiagaraSchedule(BAbstractSchedule niagaraSchedule)
  {
    this.niagaraSchedule = ((BWeeklySchedule)niagaraSchedule);
  }

  /**
   * The fault is set only while the task is incomplete; after completion the exception is left to
   * the base class handling alone.
   */
  protected void onUnhandledException(Throwable t) {
    super.onUnhandledException(t);

    if (!isComplete())
      setFault(t.getMessage());
  }

  protected void configureInitialRequestMessages()
  {
    // The top-level read is enqueued first because its reply may add the state-text read for a
    // multistate schedule.
    if (advancedScheduling) {
      enqueueRequest(String.format("Z%d(Y,D,g,a,m,s,e,n,t)", new Object[] { Integer.valueOf(instance) }), ScheduleRequestReason.READING_BASIC_SCHEDULE_PARAMS);
    }

    // The seven standard days W1 to W7 are requested two per message, with W7 alone, giving four
    // requests that all go to `handleStandardWeekResponse`.
    enqueueRequest(String.format("Z%d(W1(P(*)),W2(P(*)))", new Object[] { Integer.valueOf(instance) }), ScheduleRequestReason.READING_STANDARD_WEEK);
    enqueueRequest(String.format("Z%d(W3(P(*)),W4(P(*)))", new Object[] { Integer.valueOf(instance) }), ScheduleRequestReason.READING_STANDARD_WEEK);
    enqueueRequest(String.format("Z%d(W5(P(*)),W6(P(*)))", new Object[] { Integer.valueOf(instance) }), ScheduleRequestReason.READING_STANDARD_WEEK);
    enqueueRequest(String.format("Z%d(W7(P(*)))", new Object[] { Integer.valueOf(instance) }), ScheduleRequestReason.READING_STANDARD_WEEK);

    // Advanced devices are also asked for u, which `processFoundExceptionInstances` combines with
    // U to decide which exceptions to skip on import.
    if (advancedScheduling)
      enqueueRequest(String.format("Z%d(C(U,u))", new Object[] { Integer.valueOf(instance) }), ScheduleRequestReason.FINDING_EXCEPTION_INSTANCES);
    else
      enqueueRequest(String.format("Z%d(C(U))", new Object[] { Integer.valueOf(instance) }), ScheduleRequestReason.FINDING_EXCEPTION_INSTANCES);
  }

  /**
   * Wraps the datafield in a read request at the task's current message priority.
   */
  protected void enqueueRequest(String datafield, ScheduleRequestReason requestReason)
  {
    TransactionPriority priority = getMessagePriority();
    enqueueRequest(priority, makeStructuredReadRequest(datafield), timeouts, requestReason);
  }

  protected void handleResponseReceived(ResponseMessage reply, RequestMessage request, Object state)
  {
    // Every request this class enqueues carries a `ScheduleRequestReason`. The value is kept in
    // the protected `lastRequestReason` field, where subclasses can read it.
    lastRequestReason = ((ScheduleRequestReason)state);
    StrategyElementTreeRoot tree;
    ModuleElement schedule;
    switch (lastRequestReason) {
    case READING_BASIC_SCHEDULE_PARAMS:
      tree = ((AttributeCommsResponse)reply).getSETR();

      // Only the module named Z plus this instance is used; a reply without it leaves the schedule
      // unchanged.
      schedule = tree.module("Z" + instance);
      if (schedule != null) {
        processTopLevelScheduleParameters(schedule);
      }

      break;
    case READING_STANDARD_WEEK:
      handleStandardWeekResponse((AttributeCommsResponse)reply);
      break;
    case FINDING_EXCEPTION_INSTANCES:
      handleExceptionIdentificationResponse((AttributeCommsResponse)reply);
      break;
    case READING_EXCEPTION_INFORMATION:
      handleExceptionDetailsResponse((AttributeCommsResponse)reply);
      break;
    case READING_STATE_TEXT:
      // Only the first y module in the reply is used.
      ArrayList states = ((AttributeCommsResponse)reply).getSETR().modules("y");

      if (!states.isEmpty())
        processStatesCategoryText((ModuleElement)states.get(0));
      else if (logger.isLoggable(Level.INFO)) {
        logger.info(String.format("Multistate schedule Z%d references a states category module that doesn't exist in the strategy.", new Object[] { Integer.valueOf(instance) }));
      }
      break;
    // Replies to enabling or disabling the zone output need no processing here.
    case ENABLING_ZONE_OUTPUT:
      break;
    case DISABLING_ZONE_OUTPUT:
      break;
    case REMOVING_EXISTING_EXCEPTIONS:
    // Replies to removals and writes set a fault only on NAK or SYN; any other reply leaves the
    // task state as it is.
    case WRITING_CHANGES:
      if (reply.isNAK())
        setFault(lexicon.get("CommsError.NotAcknowledged"));
      else if (reply.isSYN()) {
        setFault(lexicon.get("CommsError.NotDelivered"));
      }
      break;
    // UNSPECIFIED, or a reason added to the enum without a case here, is only logged at FINE.
    default:
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, "Response received with an unexpected request reason: " + lastRequestReason);

      break;
    }
  }

  /**
   * Copies the top-level parameters into `trendSchedule`. The data type comes from Y through
   * `ScheduleDataType.fromOrdinal`, which throws for values outside 0 to 2. For MULTISTATE with a
   * g value above zero, a y<g>(N,T) read is enqueued, so g = 4 gives y4(N,T). The default output
   * and the effective period start (a, m, s) and end (e, n, t) are set whatever Y holds.
   */
  private void processTopLevelScheduleParameters(ModuleElement elem)
  {
    ParameterValue typeParam = elem.parameter("Y").getParameterValue();
    if ((typeParam != null) && (!typeParam.isInvalid())) {
      trendSchedule.setDataType(ScheduleDataType.fromOrdinal(ParameterValue.toInt(typeParam)));

      if (trendSchedule.getDataType() == ScheduleDataType.MULTISTATE) {
        ParameterValue statesParam = elem.parameter("g").getParameterValue();
        if ((statesParam != null) && (!statesParam.isInvalid())) {
          int statesCategory = ParameterValue.toInt(statesParam);
          if (statesCategory > 0) {
            RequestMessage req = makeStructuredReadRequest(String.format("y%d(N,T)", new Object[] { Integer.valueOf(statesCategory) }));
            enqueueRequest(getMessagePriority(), req, timeouts, ScheduleRequestReason.READING_STATE_TEXT);
          }
        }
      }
    }

    trendSchedule.setDefaultOutput(elem.parameter("D"));

    trendSchedule.setEffectivePeriodStart(elem.parameter("a"), elem.parameter("m"), elem.parameter("s"));

    trendSchedule.setEffectivePeriodEnd(elem.parameter("e"), elem.parameter("n"), elem.parameter("t"));
  }

  /**
   * Each W element of this schedule's module becomes one day profile passed to
   * `updateStandardWeekday`, so a reply covering W3 and W4 yields two profiles.
   */
  private void handleStandardWeekResponse(AttributeCommsResponse reply)
  {
    StrategyElementTreeRoot tree = reply.getSETR();

    ModuleElement schedule = tree.module("Z" + instance);
    if (schedule != null)
      for (AbstractStrategyElement standardDay : schedule.elements("W"))
        trendSchedule.updateStandardWeekday(processDayProfile(standardDay));
  }

  /**
   * Every C element under any Z module becomes part of a detail read, and all of them are enqueued
   * at one priority read before the loop.
   */
  private void handleExceptionIdentificationResponse(AttributeCommsResponse reply)
  {
    TransactionPriority priority = getMessagePriority();

    for (ModuleElement module : reply.getSETR().modules("Z")) {
      Collection<RequestMessage> msgs = processFoundExceptionInstances(module.elements("C"));
      for (RequestMessage msg : msgs)
        enqueueRequest(priority, msg, timeouts, ScheduleRequestReason.READING_EXCEPTION_INFORMATION);
    }
  }

  private void handleExceptionDetailsResponse(AttributeCommsResponse reply)
  {
    StrategyElementTreeRoot tree = reply.getSETR();

    // Every C element under every Z module is parsed, so a detail reply holding two exceptions
    // adds two exceptions to `trendSchedule`.
    for (ModuleElement schedule : tree.modules("Z"))
      if (schedule != null)
        for (AbstractStrategyElement exception : schedule.elements("C"))
          processException(exception);
  }

  /**
   * Converts the y module into `enumRange`, then offers it to the device facets under the escaped
   * full name and item index. Exceptions are logged at FINE. A failure in the conversion leaves
   * `enumRange` unchanged, while a failure after it keeps the new range.
   */
  private void processStatesCategoryText(ModuleElement states)
  {
    try
    {
      enumRange = StatesCategoryUtils.statesCategoryToBEnumRange(states);

      BTrendDevice device = (BTrendDevice)descriptor.getDevice();
      String key = SlotPath.escape(states.getFullNameAndItemIndex());
      StatesCategoryUtils.tryUpdateDeviceFacets(device, key, enumRange);
    } catch (Exception e) {
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, String.format("Error processing state category text for schedule Z%d", new Object[] { Integer.valueOf(instance) }), e);
    }
  }

  /**
   * Builds a profile numbered after the day element from its P periods. Periods with a negative
   * index are skipped. T is converted to local time and V is stored only when present and valid,
   * so a period can be added with no time or no value.
   */
  private static StructuredDayProfile processDayProfile(AbstractStrategyElement day) {
    StructuredDayProfile profile = new StructuredDayProfile(day.getElementIndex());

    for (AbstractStrategyElement p : day.elements("P")) {
      if (p.getElementIndex() >= 0) {
        StructuredTimeValuePair period = new StructuredTimeValuePair();
        period.setIndex(p.getElementIndex());
        ParameterElement time = p.parameter("T");
        if ((time != null) && (!time.getParameterValue().isInvalid()))
          period.setTime(ScheduleSupport.trendTimeToLocalTime(time.getParameterValue()));
        ParameterElement value = p.parameter("V");
        if ((value != null) && (!value.getParameterValue().isInvalid()))
          period.setValue(value.getParameterValue());
        profile.addPeriod(period);
      }
    }

    return profile;
  }

  private Collection<RequestMessage> processFoundExceptionInstances(List<AbstractStrategyElement> execeptions)
  {
    List msgs = new ArrayList();

    Queue reqs = new LinkedList();
    for (AbstractStrategyElement ex : execeptions) {
      // NEXT and LEGACY are the defaults when U or u is absent or invalid. `fromOrdinal` throws
      // IllegalArgumentException for unknown values, and that exception propagates out of this
      // method.
      StructuredExceptionUse use = StructuredExceptionUse.NEXT;
      DateOption dateOption = DateOption.LEGACY;

      if ((ex.hasElement("U")) && (!ex.parameter("U").getParameterValue().isInvalid())) {
        use = StructuredExceptionUse.fromOrdinal(ParameterValue.toInt(ex.parameter("U").getParameterValue()));
      }

      if ((ex.hasElement("u")) && (!ex.parameter("u").getParameterValue().isInvalid())) {
        dateOption = DateOption.fromOrdinal(ParameterValue.toInt(ex.parameter("u").getParameterValue()));
      }

      // During an import, a LEGACY exception whose use is FREE gets no detail read and so never
      // reaches `trendSchedule`.
      if ((isImportTask()) && (dateOption == DateOption.LEGACY) && (use == StructuredExceptionUse.FREE))
      {
        continue;
      }
      // With one-digit numbers an advanced item is 50 characters long and a basic item 32.
      if (advancedScheduling)
        reqs.offer(String.format("Z%d(C%d($,e,P,C,U,u,S,O,Y,E,T,R,A,W,D1(P(T,V,Y),Y)))", new Object[] { Integer.valueOf(instance), Integer.valueOf(ex.getElementIndex()) }));
      else {
        reqs.offer(String.format("Z%d(C%d($,P,S,O,E,T,D1(P(T,V)),U))", new Object[] { Integer.valueOf(instance), Integer.valueOf(ex.getElementIndex()) }));
      }

    }

    StringBuilder sb = new StringBuilder();
    // Packs at most two items per request, joining the next item only if the result stays within
    // 90 characters. Two basic items give 32 + 1 + 32 = 65 and share a request; two advanced items
    // give 101 and are sent separately.
    while (!reqs.isEmpty())
    {
      String e1 = (String)reqs.poll();
      sb.append(e1);
      if (!reqs.isEmpty()) {
        String e2 = (String)reqs.peek();
        int requiredLength = sb.length() + e2.length() + 1;
        if (requiredLength <= 90) {
          sb.append(',').append(e2);

          // The peeked item is removed only after it has been appended; an item that does not fit
          // stays queued and starts the next request.
          reqs.remove();
        }
      }

      msgs.add(makeStructuredReadRequest(sb.toString()));
      sb.setLength(0);
    }

    return msgs;
  }

  /**
   * Copies the exception's parameters and the day profile of element D1 into a new
   * `StructuredException`. Any exception is logged at FINE and that schedule exception is dropped
   * without setting a fault.
   */
  private void processException(AbstractStrategyElement elem) {
    try {
      StructuredException exception = new StructuredException();
      exception.setIndex(elem.getElementIndex());
      exception.setLabel(elem.parameter("$"));
      exception.setUse(elem.parameter("U"));
      exception.setPriority(elem.parameter("P"));
      exception.setStartDay(elem.parameter("S"));
      exception.setStartMonth(elem.parameter("O"));
      exception.setStartYear(elem.parameter("Y"));
      exception.setEndDay(elem.parameter("E"));
      exception.setEndMonth(elem.parameter("T"));
      exception.setEndYear(elem.parameter("R"));
      exception.setDayOfWeek(elem.parameter("A"));
      exception.setWeekOfMonth(elem.parameter("W"));
      exception.setDateOption(elem.parameter("u"));
      exception.setCalendarReference(elem.parameter("C"));
      exception.setDayProfile(processDayProfile(elem.element("D", 1)));

      trendSchedule.addException(exception);
    } catch (Exception e) {
      logger.log(Level.FINE, "Unexpected error processing the received time schedule exception.", e);
    }
  }

  protected static enum ScheduleRequestReason
  {
    UNSPECIFIED, 
    READING_BASIC_SCHEDULE_PARAMS, 
    READING_STATE_TEXT, 
    READING_STANDARD_WEEK, 
    FINDING_EXCEPTION_INSTANCES, 
    READING_EXCEPTION_INFORMATION, 
    DISABLING_ZONE_OUTPUT, 
    REMOVING_EXISTING_EXCEPTIONS, 
    WRITING_CHANGES, 
    ENABLING_ZONE_OUTPUT;
  }

  /**
   * Overwritten on each reply before dispatch; stays UNSPECIFIED until the first reply arrives.
   */
  protected ScheduleRequestReason lastRequestReason = ScheduleRequestReason.UNSPECIFIED;
}
