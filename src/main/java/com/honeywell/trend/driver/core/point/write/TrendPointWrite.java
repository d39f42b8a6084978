/*
 * Writes one proxy extension's value to its device. It builds the write query through the
 * controller-specific operations, prefixes the device PIN when there is one, and sends the request
 * through the system communicator. The reply is reported to the extension through writeFail texts
 * and to the caller's monitor as an error code. Before the query is built, the parent point's
 * fallback may be brought into line with its overridden output.
 */
package com.honeywell.trend.driver.core.point.write;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TimeoutException;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher.StageMonitor;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsRequest;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BRelTime;
import javax.baja.util.Lexicon;

/**<code>TrendPointWrite</code> Handles communication between extensible object and Controller.
 *                            Tries to create query related to point and sending to the Device.
 *
 * <p>
 *  1) Finds extensible points those are modified/written by user.
 *  2) Creates Query from extension, queries them as text to the Device.
 *  3) Update client regarding status.
 */
public class TrendPointWrite implements ITrendPointWrite {
  private BTrendDevice device;
  private BTrendNetwork network;
  private BTrendProxyExt proxyExt;
  private MessageCommunicator comm;
  private ITrendPointWriteOperations objWriteOperations;
  private final TrendContextualisedLogger log;
  private static final BRelTime transStartTimeout = BRelTime.makeMinutes(1);
  private static final BRelTime transReplyTimeout = BRelTime.makeSeconds(20);
  private static final Timeouts timeouts = new Timeouts(
      (int) transStartTimeout.getMillis(), (int) transReplyTimeout.getMillis());
  /**
   * Supplies the localized failure texts passed to writeFail.
   */
  private static final Lexicon lexicon = Lexicon.make(BTrendProxyExt.class);
  /**
   * The same codes as the read path: 100 for unexpected failures, 101 for NAK or SYN replies, and
   * Integer.MIN_VALUE for success.
   */
  private static final int UNEXPECTED_ERROR_CODE = 100;
  private static final int NAK_ERROR_CODE = 101;

  /**
   * The device, network, communicator and logger are taken once, here, from the extension.
   */
  public TrendPointWrite(BTrendProxyExt proxyExt, ITrendPointWriteOperations objWriteOperations) {
    this.device = proxyExt.getTrendDevice();
    this.network = proxyExt.getTrendNetwork();
    this.proxyExt = proxyExt;
    this.objWriteOperations = objWriteOperations;
    this.comm = TrendUtil.getTrendSystem(device).getCommunicator();
    log = proxyExt.getContextLogger();
  }

  @Override
  public void writeValue(StageMonitor mainMonitor, TransactionPriority dispatchPriority) {
      // A point that is not writable, or whose write value has a status that is not valid, is
      // skipped without notifying mainMonitor.
      if(objWriteOperations.isWritablePoint(proxyExt)) {
        if(!proxyExt.getWriteValue().getStatus().getStatus().isValid()){
          if(log.isLoggable(Level.INFO)){
            log.log (Level.INFO, String.format (
                "Skipping write new value to point as status is not valid for write %s, value = %s.",
                proxyExt.getTrendItemReference(), proxyExt.getWriteValue().getValueValue()));
          }
        } else {
          boolean isStructured = TrendUtil.isDeviceStructured(device);
          //check whether controller supports override or not
          updateFallbackValue();
          //Create a query
          String write = objWriteOperations.createQuery(proxyExt, isStructured);
          // Without a PIN, the data field is the query alone.
          String pin = device.getEncryptedPin();
          String datafield = (pin != null) ? pin + write : write;
          if (log.isLoggable (Level.INFO) ) {
            log.log (Level.INFO, String.format ("Starting to write new value to point %s, value = %s.",
                proxyExt.getTrendItemReference(), proxyExt.getWriteValue().getValueValue()));
          }
          // Now build up the Trend Request Message
          AttributeCommsRequest request = TrendUtil.getAttributeCommsRequest(device,
                                                    datafield, isStructured, (byte) 4);
          // The task is registered before the request is sent, so the finish reported in the
          // callback always matches it.
          mainMonitor.notifyTaskSubmitted();
          CompletableFuture<ResponseMessage> future = comm.requestMessage (dispatchPriority, request, timeouts);
          // Outcome mapping: a NAK or SYN reply gives 101 and the nak text; any other reply counts
          // as success with no error code; a TimeoutException gives the device-timeout text; other
          // comms exceptions give the system-failed text, each keeping its own code; any other
          // failure gives the system-failed text and 100.
          future.whenComplete((response, err) -> {
            int errCode = Integer.MIN_VALUE;
            try {
              if (null != response) {
                if (response.isNAK() || response.isSYN()) {
                  proxyExt.writeFail(lexicon.getText("point.write.nak"));
                  errCode = NAK_ERROR_CODE;
                  if(log.isLoggable(Level.WARNING)) {
                    log.log(Level.WARNING,
                            String.format("Received a NAK/SYN response when writing value to point %s. " +
                                            "Please check device PIN.",
                                    proxyExt.getTrendItemReference()));
                  }
                } else {
                  if (log.isLoggable(Level.INFO)) {
                    log.log(Level.INFO, String.format("Successfully wrote new value to point %s.",
                            proxyExt.getTrendItemReference()));
                  }
                }
              } else if (null != err) {
                if (err instanceof CommsTransactionException){
                  errCode = ((CommsTransactionException)err).getErrorCode();
                  if(err instanceof TimeoutException){
                    proxyExt.writeFail(lexicon.getText("point.write.deviceTimeout"));
                  } else {
                    proxyExt.writeFail(lexicon.getText("point.write.system.failed"));
                  }
                } else {
                  proxyExt.writeFail(lexicon.getText("point.write.system.failed"));
                  errCode = UNEXPECTED_ERROR_CODE;
                }
                if (log.isLoggable(Level.WARNING)) {
                  log.log (Level.WARNING, String.format ("Failed writing new value to point %s (error = %s).",
                      proxyExt.getTrendItemReference(), err));
                }
              } else {
                // Neither a reply nor an error arrived. The failure is logged and given 100, but
                // writeFail is not called.
                if (log.isLoggable(Level.WARNING)) {
                  log.log (Level.WARNING, String.format ("Got invalid response when writing value to point %s.",
                      proxyExt.getTrendItemReference()));
                }
                errCode = UNEXPECTED_ERROR_CODE;
              }
            } finally {
              // Always finishes the task, even if writeFail or logging throws.
              mainMonitor.notifyTaskFinished (Thread.currentThread(), null, errCode);
            }
          });
        }
      }
  }

  /**
   * Runs only when the controller lacks override support. If the point is overridden and its out
   * value differs from the value in its in8 slot, the fallback slot gets the out value with status
   * ok. For example, out 22 and in8 20 set the fallback to 22 ok; out 22 and in8 22 leave it
   * unchanged.
   */
  private void updateFallbackValue () {
    BControlPoint ctrlPoint = proxyExt.getParentPoint();
    //No override support in the controller: keep the fallback in step with the overridden output
    if(!objWriteOperations.isControllerSupportsOverride(proxyExt)){
      if(ctrlPoint.getStatus().isOverridden() &&
          !ctrlPoint.getOutStatusValue().getValueValue().equals(
              ((BStatusValue)ctrlPoint.get("in8")).getValueValue())){
        //Set only when written value is different
        final BStatusValue value = (BStatusValue) ctrlPoint.getOutStatusValue().newCopy();
        // The status is set on the value returned by newCopy rather than on the point's out value.
        value.setStatus(BStatus.ok);
        ctrlPoint.set("fallback",value);
      }
    }
  }
}
