/*
 * Polls a set of virtual parameters that share one Trend data field with a single request and fans
 * the response out to each of them. After initialise supplies the device address, communicator and
 * logger, poll sends a text comms or structured text comms request for the data field. It then
 * blocks until the response callback finishes or a bounded wait expires. The callback parses the
 * reply into an element tree and lets every registered parameter update itself, or tells each of
 * them that the read failed. Failures never escape poll; they are only logged.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.StructuredTCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.point.BITrendPollable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Polls a group of parameters.
 */
@NiagaraType
public class BTrendVirtualParameterPollGroup
  extends BStruct implements BITrendPollable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendVirtualParameterPollGroup.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private String datafield;
  /**
   * Selects structured text comms for both the request and the parse; false uses attribute text
   * comms.
   */
  private boolean structured;
  private MessageCommunicator communicator;
  private TrendDeviceAddress address;
  /**
   * Parameters updated by each poll, in the order they were added; duplicates are not filtered.
   */
  private final List<BTrendVirtualParameter> parameters;

  /**
   * Defaults to normal and is only held here for callers to read or change.
   */
  private BPollFrequency pollFrequency = BPollFrequency.normal;

  private TrendContextualisedLogger logger;

  public BTrendVirtualParameterPollGroup()
  {
    this.parameters = new ArrayList<>();
  }

  /**
   * Must run before poll, which uses the communicator, address and logger.
   */
  public void initialise(TrendDeviceAddress address, MessageCommunicator communicator, TrendContextualisedLogger logger)
  {
    this.address = address;
    this.communicator = communicator;
    this.logger = logger;
  }

  @Override
  public void poll()
  {
    try
    {
      // Starts with no permits, so tryAcquire below blocks until the callback releases one.
      Semaphore semaphore = new Semaphore(0);

      final char STATUS_OK = '7';
      Timeouts timeout = Timeouts.DEFAULT_REQ;
      AttributeCommsRequest request;
      // Structured mode sends a StructuredTCommsRequest and parses the reply strictly; otherwise a
      // TextCommsRequest is sent and its reply is parsed leniently.
      if (isStructured())
        request = new StructuredTCommsRequest(STATUS_OK, address, (byte)5, datafield);
      else
        request = new TextCommsRequest(STATUS_OK, address, (byte)5, datafield);

      // The request is queued at normal priority, and the same timeout object also bounds how long
      // this thread waits below.
      CompletableFuture<ResponseMessage> future = communicator.requestMessage(TransactionPriority.NORMAL, request, timeout);
      future.whenComplete(
          (resp, err) -> {
            try
            {
              if (err == null)
              {
                StrategyElementParser parser = new StrategyElementParser();
                // One parse of the reply serves all parameters, each reading its own elements from
                // the shared root.
                StrategyElementTreeRoot root = parser.parseElementTree(
                    resp.getFrameAsString(),
                    isStructured() ? TextCommsProtocolType.STRUCTURED_TEXT_COMMS : TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS,
                    isStructured() ? TextCommsSpecConformanceMode.STRICT : TextCommsSpecConformanceMode.LENIENT);

                // Allow each parameter to update itself from the collated tag out
                parameters.forEach(x -> x.updateFromPollResponse(root));
              }
              else
              {
                if (logger.isLoggable(Level.INFO))
                {
                  logger.info(String.format("Failed to poll virtual parameter group (%s). Reason = %s.", datafield, err.getMessage()));
                }
                // Every parameter is told of the same error.
                parameters.forEach(x -> x.readFailed(err));
              }
            }
            catch (Exception e)
            {
              // Errors while parsing or updating are logged at FINE only; parameters processed
              // before the error keep their new values.
              if (logger.isLoggable(Level.FINE))
              {
                logger.log(Level.FINE, String.format("Unexpected error handling virtual parameter poll response (%s).", datafield), e);
              }
            }
            finally
            {
              // Released in finally so the waiting thread wakes after success, failure and parse
              // errors alike.
              semaphore.release();
            }
          }
      );

      // Wait for timeouts plus a little extra
      final int EXTRA_WAIT_MS = 250;
      // The wait is the dispatch plus request timeouts plus 250 ms; for example, 1000 ms and 2000
      // ms give 3250 ms. On expiry only a FINE message is logged, and the callback may still
      // update the parameters later.
      if (!semaphore.tryAcquire(timeout.getDispatchTimeoutMillis() + timeout.getRequestTimeoutMillis() + EXTRA_WAIT_MS, TimeUnit.MILLISECONDS))
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.fine(String.format("Error - unexpected timeout polling virtual parameters (%s)", datafield));
        }
      }
    }
    catch (Exception e)
    {
      // An InterruptedException from the wait also lands here; the interrupt flag is restored and it is logged.
      if (e instanceof InterruptedException)
      {
        Thread.currentThread().interrupt();
      }
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, String.format("Unexpected error polling virtual parameters (%s)", datafield), e);
      }
    }
  }

  public BPollFrequency getPollFrequency()
  {
    return pollFrequency;
  }

  public void setPollFrequency(BPollFrequency pollFrequency)
  {
    this.pollFrequency = pollFrequency;
  }

  public String getDatafield()
  {
    return datafield;
  }

  public void setDatafield(String datafield)
  {
    this.datafield = datafield;
  }

  public boolean isStructured()
  {
    return structured;
  }

  public void setStructured(boolean structured)
  {
    this.structured = structured;
  }

  /**
   * Each added parameter is included in every later poll.
   */
  public void addVirtualParameter(BTrendVirtualParameter parameter)
  {
    parameters.add(parameter);
  }
}
