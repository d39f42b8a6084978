/*
 * Polls a device's proxy points by turning them into a list of read queries and sending one
 * attribute read request per query, strictly one after another. pollPoints builds the queries and
 * a matching list of proxy groups through TrendPointUtil.formCommsQuery. pollGroup then sends the
 * group at the shared index and, from that group's completion callback, starts the next one until
 * the index reaches the number of queries. Each reply goes to the point operations object, which
 * updates the proxies. Error codes pass from the per-request monitor to the chain monitor and then
 * to the caller's monitor.
 */
package com.honeywell.trend.driver.core.point.read;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher.StageMonitor;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.point.TrendPointUtil;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.sys.BRelTime;

public class TrendPointReadImpl implements ITrendPointRead {

  /**
   * The start timeout and the reply timeout become 60000 and 20000 milliseconds in the Timeouts
   * used for every read request.
   */
  private static final BRelTime transStartTimeout = BRelTime.makeMinutes(1);
  private static final BRelTime transReplyTimeout = BRelTime.makeSeconds(20);
  private static final Timeouts timeouts = new Timeouts(
      (int) transStartTimeout.getMillis(), (int) transReplyTimeout.getMillis());
  private BTrendNetwork network;
  private BTrendDevice device;
  private DeviceSpecification deviceSpec;
  private MessageCommunicator comm;
  private List<BTrendProxyExt> proxyExtList = null;
  /**
   * Filled alongside the query list; pollGroup reads both lists at the same index, so group i must
   * hold the proxies that query i reads.
   */
  private List<List<BTrendProxyExt>> proxyExtListForEachGroup = null;
  private ITrendPointReadOperations objPointOperations = null;
  /**
   * Position of the next group to send. It is reset by pollPoints, read and advanced by pollGroup,
   * and compared with the query count in each group's completion callback.
   */
  private int index = 0;
  private final TrendContextualisedLogger log;
  /**
   * Codes passed to the monitors: 100 for failures that are not comms errors, 101 for NAK or SYN
   * replies. Integer.MIN_VALUE is passed when there is no error.
   */
  private static final int UNEXPECTED_ERROR_CODE = 100;
  private static final int NAK_ERROR_CODE = 101;

  public TrendPointReadImpl (BTrendDevice device, DeviceSpecification deviceSpec,
                             List<BTrendProxyExt> proxyExtList,
                             ITrendPointReadOperations objPointOperations) {
    this.device = device;
    this.deviceSpec = deviceSpec;
    // The unmodifiable view blocks changes made through this class, but changes the caller makes
    // to its own list still show through.
    this.proxyExtList = Collections.unmodifiableList(proxyExtList);
    proxyExtListForEachGroup = new ArrayList<>();
    this.objPointOperations = objPointOperations;
    this.comm = TrendUtil.getTrendSystem(device).getCommunicator();
    log = TrendLogUtil.getLogger (TrendLogUtil.LOGGER_NAMES.TREND_POINT_READ_WRITE,
                                  device.getLoggerPrefix());

  }

  @Override
  public void pollPoints (StageMonitor mainMonitor, TransactionPriority dispatchPriority) {
    // Starts every poll at the first query.
    index = 0;
    StageMonitor individualGroupRead = new StageMonitor(TrendUtil.getSourcePrefixedDebugName
            (device, TrendLogUtil.LOGGER_NAMES.TREND_POINT_READ_WRITE.getLoggerName()));
    // Runs once every group task on individualGroupRead has finished. It clears the device's
    // poll-in-progress flag and reports one finished task to the caller's monitor, with an error
    // code if the chain recorded one.
    individualGroupRead.setCompletionRunnable(() -> {
      device.setPointPollInProgress(false);
      if (individualGroupRead.hasErrorCode()) {
        mainMonitor.notifyTaskFinished (Thread.currentThread(), null,
                individualGroupRead.getErrorCode());
      } else {
        mainMonitor.notifyTaskFinished (Thread.currentThread(), null);
      }
    });
    network = TrendUtil.getTrendNetwork(device);
    // Returning here, or on an empty query list below, leaves mainMonitor untouched, and the
    // completion runnable never runs.
    if (network == null) {
      if(log.isLoggable (Level.FINEST)) {
        log.log (Level.FINEST, "Unable to poll points. Device component is not under a network.");
      }
      return;
    }
    // A missing device specification is treated as non-structured.
    boolean isStructured = (deviceSpec != null)? deviceSpec.getCommsStructured(): false;
    List<String> commsList = TrendPointUtil.formCommsQuery (objPointOperations,
            proxyExtList, proxyExtListForEachGroup);
    if (commsList.isEmpty()) {
      return;
    }
    // Only the first group is sent here. Each later group is sent from the previous group's
    // callback, so closing individualGroupRead now does not end the chain early.
    pollGroup (individualGroupRead, dispatchPriority,commsList,isStructured);
    // Registers the whole chain as one task on the caller's monitor. It is finished by the
    // runnable set above.
    mainMonitor.notifyTaskSubmitted();
    mainMonitor.notifyAllTasksSubmitted();
    individualGroupRead.notifyAllTasksSubmitted();
  }

  /**
   * Sends the query at the current index under its own one-request monitor and advances the index.
   * Its completion callback carries the chain to the next query.
   */
  public void pollGroup (StageMonitor individualGroup, TransactionPriority dispatchPriority,
      List<String> list, boolean isStructured){

    StageMonitor groupMonitor = new StageMonitor(TrendUtil.getSourcePrefixedDebugName(device,
            TrendLogUtil.LOGGER_NAMES.TREND_POINT_READ_WRITE.getLoggerName()));
    groupMonitor.setCompletionRunnable(() -> {
      // The next group is submitted before this group is reported finished, so individualGroup
      // never reaches zero outstanding tasks in between. With 3 queries: group 0 is sent and index
      // becomes 1; its callback sends group 1 (index 2), then group 2 (index 3); in group 2's
      // callback 3 < 3 is false, so its finish is the last one.
      if(index < list.size()){
        pollGroup(individualGroup,  dispatchPriority, list, isStructured);
      }
      if (groupMonitor.hasErrorCode()) {
        individualGroup.notifyTaskFinished(Thread.currentThread(), null,
                groupMonitor.getErrorCode());
      } else {
        individualGroup.notifyTaskFinished(Thread.currentThread(), null);
      }
    });
    // Reads the index before it is incremented, so the query and its proxy group always come from
    // the same position.
    pollPointsGroupByGroup (groupMonitor, dispatchPriority, list.get(index),
            proxyExtListForEachGroup.get(index),isStructured);
    index++;
    individualGroup.notifyTaskSubmitted();
    // Closes the group monitor after its single request task has been registered inside
    // pollPointsGroupByGroup.
    groupMonitor.notifyAllTasksSubmitted();
  }



  public void pollPointsGroupByGroup (StageMonitor individualGroupRead,
      TransactionPriority dispatchPriority, String query, List<BTrendProxyExt> proxyList,
      boolean isStructured) {
    if (log.isLoggable (Level.FINER)) {
      log.log (Level.FINER, String.format ("Starting reading point group containing %s.",
          getPointGroupSummaryString (proxyList)));
    }
    AttributeCommsRequest request = TrendUtil.getAttributeCommsRequest (device, query, isStructured);
    // The task is registered before the request is sent, so the finish reported from the callback
    // always has a matching submit.
    individualGroupRead.notifyTaskSubmitted();
    CompletableFuture<ResponseMessage> future = comm.requestMessage (dispatchPriority, request, timeouts);
    // Error mapping: a NAK or SYN reply gives 101; any other reply gives the result of
    // processReply; a CommsTransactionException gives its own code; any other failure gives 100.
    future.whenComplete((response, err) -> {
      int errCode = Integer.MIN_VALUE;
      try {
        if (null != response) {
          if (response.isNAK() || response.isSYN()) {
            if (log.isLoggable (Level.FINER)) {
              log.log (Level.FINER, String.format (
                  "Received a NAK/SYN response when reading point group containing %s.",
                  getPointGroupSummaryString (proxyList)));
            }
            errCode = NAK_ERROR_CODE;
          } else {
            errCode = processReply(response, proxyList);
          }
        } else if (null != err) {
          if (err instanceof CommsTransactionException){
            errCode = ((CommsTransactionException)err).getErrorCode();
          } else {
            errCode = UNEXPECTED_ERROR_CODE;
          }
          if (log.isLoggable (Level.FINER)) {
            log.log (Level.FINER, String.format ("Timed out reading point group containing %s (error = %s).",
                getPointGroupSummaryString (proxyList), err));
          }
        }
        tryDeferDevicePing (response);
      } catch (Throwable e) {
        if(log.isLoggable (Level.FINEST)) {
          log.log (Level.FINEST, "Error handling read response for point group.", e);
        }
      } finally {
        // Always reports the task as finished, so the group's completion callback runs and the
        // chain continues even after a failure.
        individualGroupRead.notifyTaskFinished (Thread.currentThread(), null, errCode);
      }
    });
  }

  /**
   * Casts the reply to AttributeCommsResponse and passes the modules of its SETR to
   * updatePointValue for this group's proxies. Any exception, including a failed cast, returns
   * 100; success returns Integer.MIN_VALUE.
   */
  private int processReply (ResponseMessage response, List<BTrendProxyExt> proxyList) {
    try{
      AttributeCommsResponse textCommsResponse = (AttributeCommsResponse)response;
      List<ModuleElement> respModules = textCommsResponse.getSETR().modules();
      objPointOperations.updatePointValue (respModules, proxyList);
      if (log.isLoggable (Level.FINER)) {
        log.log (Level.FINER, String.format ("Completed reading point group containing %s.",
                getPointGroupSummaryString(proxyList)));
      }
    } catch (Exception e) {
      if (log.isLoggable (Level.FINEST)) {
        log.log (Level.FINEST, String.format (
            "Failed to process the response when reading point group containing %s, response = %s.",
            getPointGroupSummaryString (proxyList), (response != null)? response.toDebugString() : "null"), e);
      }
      return UNEXPECTED_ERROR_CODE;
    }
    return Integer.MIN_VALUE;
  }

  private void tryDeferDevicePing (ResponseMessage response) {
    try {
      // Any reply except SYN, including a NAK, shows that the device answered, so its next ping is
      // deferred.
      if (!response.isSYN()) {
        device.deferPingAfterDeviceResponse();
      }
    } catch (Exception e) {
      if (log.isLoggable (Level.FINEST)) {
        log.log (Level.FINEST,"Error deferring ping response after point read.", e);
      }
    }
  }

  /**
   * Joins the item references for logging; references S1 and S2 give "S1, S2".
   */
  private static String getPointGroupSummaryString (List<BTrendProxyExt> proxyExts) {
    return proxyExts.stream()
        .map (BTrendProxyExt::getTrendItemReference)
        .collect (Collectors.joining(", "));
  }
}
