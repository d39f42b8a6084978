/*
 * Enumerates the modules of one family on a device in two phases over TEXTComms. An initial
 * request, optionally filtered by a condition, lists the matching modules. The reply is then
 * filtered to that family, each module is given the configured parameters, and a frame generator
 * splits the result into a queue of batch requests. The batches are sent strictly one at a time:
 * each reply fires a progress event, and the next request is polled only when that event's future
 * completes, until the queue empties and a completion event fires. Any failed request or event
 * future goes to handleFailure and ends the chain.
 */
package com.honeywell.trend.driver.comm.support.enumerators;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsResponse;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ModuleSplittingFrameGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * <p>
 * {@link ModuleFamilyEnumerator} implementation designed to enumerate modules using wildcard TEXTComms messages. These messages
 * allow the retrieval of module information using a condition-driven API. Each batch of retrieved modules
 * will cause a separate progress event to be published.
 * </p>
 * <p>
 * Only modules of the given {@link ModuleFamily} will be translated into {@link ModuleElement}s. The {@link ModuleElement}s
 * will be pruned to contain only the configured parameters.
 * </p>
 */
public class WildcardModuleEnumerator extends ModuleFamilyEnumerator
{
  /**
   * Percentage value for the maximum progress.
   */
  private static final double MAX_PROGRESS = 100.0;

  /**
   * The value used when splitting module requests for the message generator.
   */
  private static final int MAX_MODULES_PER_REQUEST = 6;

  /**
   * The internal Module Family to enumerate.
   */
  protected final ModuleFamily moduleFamily;

  /**
   * The parameters required from the enumerated modules.
   */
  private final Collection<ParameterElement> parameters;

  /**
   * The condition attached to the request.
   */
  private String condition;

  /**
   * The queue of requests to be sent.
   */
  private final Queue<TextCommsRequest> requests;

  /**
   * The total number of requests.
   */
  private int totalRequests;

  /**
   * @param communicator        the communicator used to submit the enumeration requests.
   * @param address             the device address.
   * @param moduleFamily        the module family to be enumerated.
   * @param parameters          the tag list of parameters to be retrieved. The string should be a comma-separated sequence of tag names.
   *                            No length specification will be given for the parameter.
   * @param logger              the logger.
   * @param arg                 an optional arbitrary object attached to the enumerator's events.
   */
  public WildcardModuleEnumerator(final MessageCommunicator communicator,
                                  final TrendDeviceAddress address,
                                  final ModuleFamily moduleFamily,
                                  final String parameters,
                                  final TrendContextualisedLogger logger,
                                  final Object arg)
  {
    super(communicator, address, logger, arg);

    this.moduleFamily = moduleFamily;
    // Each comma-separated tag becomes a parameter with -1 for both numeric arguments and the
    // default type, so "a, b" yields parameters named a and b after trimming; a null string throws
    // here.
    this.parameters = Arrays.stream(parameters.split(","))
                            .map(x -> new ParameterElement(x.trim(), -1, -1, ParameterType.DEFAULT))
                            .collect(Collectors.toList());
    this.requests = new LinkedList<>();
  }

  /**
   * <p>
   * Set a condition for the enumeration request.
   * </p>
   * <p>
   * Should be called before the enumeration begins.
   * </p>
   *
   * @param condition the condition string.
   */
  public void setCondition(final String condition)
  {
      // Read only when the initial request is built, so a value set after enumerateAsync has sent
      // that request has no effect on this enumeration.
      this.condition = condition;
  }

  /**
   * Returns as soon as the first request is submitted; all later work runs in completion callbacks
   * on the communicator's futures.
   */
  @Override
  public void enumerateAsync()
  {
      // Send the first request to find the total amount of matching modules. The response
      // will be split into multiple requests later.

      sendInitialAttributeRequest();
  }

  /**
   * Send the initial {@link TextCommsRequest} to acquire all matching modules.
   */
  protected void sendInitialAttributeRequest()
   {
     final String datafield = getInitialRequestDatafield();
     final TextCommsRequest request = makeTextCommsRequest(datafield);

     final CompletableFuture<TextCommsResponse> future = communicator.requestMessage(TransactionPriority.NORMAL, request, Timeouts.DEFAULT_REQ);

    future.whenComplete((resp, err) -> {
      if (err == null)
      {
        try
        {
          handleInitialResponse(resp.getSETR());
        }
        catch (Exception e)
        {
          this.handleFailure(e);
        }
      }
      else
      {
        this.handleFailure(err);
      }
    });
  }

  protected String getInitialRequestDatafield()
  {
    // For family name F the result is F(p),T(H) without a condition and F{C}(p),T(H) with
    // condition C.
    final StringBuilder sb = new StringBuilder(moduleFamily.getFamilyTextCommsName());
    if (condition != null)
    {
      sb.append('{').append(condition).append('}');
    }
    sb.append("(p),T(H)");
    return sb.toString();
  }

  /**
   * Split the response into groups for further requests.
   *
   * @param initialResponseTree the tree of modules returned by the initial request
   */
  private void handleInitialResponse(final StrategyElementTreeRoot initialResponseTree)
  {
    // Builds a fresh tree holding only modules whose element name equals the family name, adding
    // cloneSelf results rather than the response tree's own elements.
    final StrategyElementTreeRoot root = new StrategyElementTreeRoot();
    initialResponseTree.modules().forEach(m -> {
      if (moduleFamily.getFamilyTextCommsName().equals(m.getElementName()))
      {
        final ModuleElement moduleElement = (ModuleElement)m.cloneSelf();
        // cloneSelf is called once per module, so each module receives its own parameter elements
        // rather than the shared ones held in parameters.
        parameters.forEach(p -> moduleElement.addElement(p.cloneSelf()));
        root.addElement(moduleElement);
      }
    });

    // This will split into groups of max 6 modules.
    final ModuleSplittingFrameGenerator generator = new ModuleSplittingFrameGenerator(address, MAX_MODULES_PER_REQUEST);

    // The generator visits the tree and accumulates the batch requests that getRequests returns.
    root.accept(generator);

    this.requests.addAll(generator.getRequests());

    if (requests.isEmpty())
    {
      // No matching modules means no batch traffic and no progress events, just a successful
      // completion.
      fireEnumerationCompleteEvent(true);
    }
    else
    {
      // Set once, before the first poll, as the progress denominator; this branch guarantees it is
      // at least one.
      totalRequests = requests.size();

      sendNextRequest();
    }
  }

  /**
   * Send the next request.
   */
  private void sendNextRequest()
  {
    // poll removes the request before it is sent, so when the reply arrives requests.size()
    // already excludes it. A new request is sent only from the previous one's callbacks, so at
    // most one is in flight.
    final CompletableFuture<TextCommsResponse> future = communicator.requestMessage(TransactionPriority.NORMAL, requests.poll(), Timeouts.DEFAULT_REQ);
    future.whenComplete((resp, err) -> {
      if (err == null)
      {
        try
        {
          handleResponseBatch(resp.getSETR());
        }
        catch (Exception e)
        {
          this.handleFailure(e);
        }
      }
      else
      {
        this.handleFailure(err);
      }
    });
  }

  /**
   * Handle the successful response of a batch of modules.
   *
   * @param root the tree of modules returned for the batch
   */
  private void handleResponseBatch(final StrategyElementTreeRoot root)
  {
    // Counts the batches already received. With 4 requests, the first reply sees 3 left, giving (4
    // - 3) / 4 * 100 = 25, and the last reply gives 100. The cast truncates, so 3 requests give
    // 33, 66 and 100.
    final int progress = (int)(((double)totalRequests - (double)requests.size()) / (double)totalRequests * MAX_PROGRESS);
    // The batch tree is filtered again by family name before its modules are handed to listeners.
    final CompletableFuture<Void> future = this.fireEnumerationProgressEvent(root.modules(moduleFamily.getFamilyTextCommsName()), progress);
    // The next request waits on this future, so listeners pace the enumeration; if the future is
    // null, this method sends nothing further and fires no completion event.
    if (future != null)
    {
      future.whenComplete((result, err) -> {
        if (err == null)
        {
          sendNextRequestOrComplete();
        }
        else
        {
          this.handleFailure(err);
        }
      });
    }
  }

  /**
   * Send the next request or complete the enumeration.
   */
  private void sendNextRequestOrComplete()
  {
    if (requests.isEmpty())
    {
      fireEnumerationCompleteEvent(true);
    }
    else
    {
      sendNextRequest();
    }
  }

  /**
   * @param datafield the text comms datafield
   *
   * @return a text comms request for the datafield
   */
  private TextCommsRequest makeTextCommsRequest(final String datafield)
  {
    // Used only for the initial request; batch requests come ready-built from the generator.
    return new TextCommsRequest('7',
                                address,
                                (byte)5,
                                datafield);
  }

}
