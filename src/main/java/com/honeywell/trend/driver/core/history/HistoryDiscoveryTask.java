/*
 * Discovers the plot modules of one Trend device and turns each into a BDiscoveredHistory that is
 * handed to a HistoryDiscoveryTaskHost. discover() builds a plot enumerator chosen from the device
 * specification and registers this object as its listener. Each progress batch of plots is turned
 * into histories, and further plot and source-module parameters are gathered into one request tree
 * that is split into frames and sent strictly one after another. Responses fill in precision,
 * interval, label, units and boolean or enum-range facets, and some plots trigger an extra
 * states-category request whose result is cached by instance. Histories are published only after
 * the whole chain for a batch succeeds, the per-batch maps are cleared when the next batch starts,
 * and cancel() stops responses still in flight from being applied.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ModuleSplittingFrameGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.enumerators.ListWalkModuleEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumeratorCompleteEvent;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumeratorProgessEvent;
import com.honeywell.trend.driver.comm.support.enumerators.WildcardModuleEnumerator;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.jobs.DiscoverySupport;
import com.honeywell.trend.driver.core.jobs.ModuleDiscoveryTask;
import com.honeywell.trend.driver.core.util.StatesCategoryUtils;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.specs.tsom.TrendUnitsLookup;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.InvalidEnumException;
import javax.baja.units.BUnit;
import javax.baja.units.UnitException;

public class HistoryDiscoveryTask implements ModuleDiscoveryTask, DiscoverySupport,
                                             ModuleFamilyEnumerator.Listener
{

/*
* private help
*/

  private final TrendContextualisedLogger logger;
  /**
   * Device under discovery; it also supplies the logger prefix, the identity used to find the
   * specification, and the address for every request.
   */
  private final BTrendDevice              device;
  /**
   * Receives results, progress, job-log messages and the final success or failure of this task.
   */
  private final HistoryDiscoveryTaskHost  host;
  /**
   * Shared by the enumerator and every follow-up request, so all traffic for this task goes
   * through one communicator.
   */
  private final MessageCommunicator       comm;

/*
* constructor
*/

  /**
   * Constructor for a {@link HistoryDiscoveryTask} instance.
   *
   * @param device Device being discovered.
   * @param comm   {@link MessageCommunicator} used for requests and responses during discovery.
   * @param host   {@link HistoryDiscoveryTaskHost} that history results will be sent to.
   */
  public HistoryDiscoveryTask(
    BTrendDevice             device,
    MessageCommunicator      comm,
    HistoryDiscoveryTaskHost host)
  {
    this.device = device;
    this.comm   = comm;
    this.host   = host;

    // Created before the specification lookup so that a failure in that lookup can be logged.
    logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY_DISCOVERY,
                                    device.getLoggerPrefix());

    // Get the DeviceSpec for the device being discovered.
    try
    {
      // If any step of this lookup throws, deviceSpec stays null and the error is only logged at
      // FINEST; the supports* checks and useListWalkEnumerator then treat the device as supporting
      // nothing.
      BConstraintsDbService constraintsDbService = TrendUtil.getTrendNetwork(device).getConstraintsDbService();
      TrendSystemModelSpecs specs                = constraintsDbService.getTsomSpecs();
      BTrendDeviceIdentity  identity             = device.getConfiguration().getIdentification();
      // The only place deviceSpec is assigned, so it is fixed for the lifetime of the task.
      deviceSpec = identity.getDeviceSpecification(specs);
    }
    catch(Exception e)
    {
      if(logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, "An unexpected error occurred while getting spec information for history discovery.", e);
      }
    }
  }

/*
* basic info invoked by framework
*/

  @Override
  public BTrendDevice getDevice()
  {
    return device;
  }

  @Override
  public String getName()
  {
    return "Histories";
  }

/*
* methods invoked by discovery process
*/

  @Override
  public void discover()
  {
    // A new enumerator is built on every call, and this object is set as its listener so that the
    // progress and complete callbacks below receive the results.
    plotEnumerator = makePlotEnumerator();
    plotEnumerator.setEventListener(this);
    if(logger.isLoggable(Level.FINEST))
    {
      logger.log(Level.FINEST, "Starting enumeration of available plot instances...");
    }
    BPrimaryDeviceClassEnum deviceClass = device.getConfiguration().getIdentification().getDeviceGroup();
    logJobMsg("PlotDiscovery.DiscoveryStarted", device.getDisplayName(null), deviceClass);
    // Returns at once; plots arrive later in batches through moduleEnumerationProgress.
    plotEnumerator.enumerateAsync();
  }

  @Override
  public void cancel()
  {
    // The null check covers cancel() arriving before discover(). The listener is detached first so
    // the enumerator can deliver no more callbacks after cancelling.
    if(plotEnumerator != null)
    {
      plotEnumerator.setEventListener(null);
      plotEnumerator.cancel();
    }
    // Never reset, so a cancelled task ignores every later response, including those of requests
    // already sent.
    cancelled = true;
  }

/*
* methods invoked by ModuleFamilyEnumerator
*/

  @Override
  public DeviceSpecification getDeviceSpec()
  {
    // May be null when the specification lookup in the constructor failed.
    return deviceSpec;
  }

  /**
   * Called once per enumerated batch. The returned future completes only after every extra request
   * for the batch has been answered, and its result or error reaches the enumerator.
   */
  @Override
  public CompletableFuture<Void> moduleEnumerationProgress(ModuleFamilyEnumeratorProgessEvent e)
  {
    // Starts as a completed future so that each thenCompose below adds one more step to a strictly
    // sequential chain.
    CompletableFuture<Void> future = CompletableFuture.completedFuture(null);

    logJobMsg("PlotDiscovery.FoundInstances", e.getModuleCount());

    // Clear caches from last query.
    historiesBySource.clear();
    historyByIndex.clear();
    addedSources.clear();

    // Create one tree for all remaining data fields. We'll break it up only when the frame gets too long.
    StrategyElementTreeRoot root = new StrategyElementTreeRoot();

    // Loop through all returned modules, and build a SETR to request module-specific parameters
    // from the device (e.g. units/facets).
    for(ModuleElement plot : e.getModules())
    {
      try
      {
        // Create a plot instance to represent the provided module.
        BDiscoveredHistory history = new BDiscoveredHistory();
        // Reads only the parameters returned by the enumerator; the additional fields are
        // requested further down.
        setBasicHistoryProperties(plot, history);

        // If no plot source, the discovered history is unusable. No point
        // sending any more requests to the device if it has no source.
        if(history.getPlotSource().isEmpty())
        {
          // The history is only logged and never enters historyByIndex, so it is never published.
          handleHistoryWithoutSource(history);
          continue;
        }

        // Keep the first history if a module number is returned more than once.
        historyByIndex.putIfAbsent(history.getModuleNumber(), history);

        // Clone the plot element before adding further parameters to it.
        ModuleElement p = (ModuleElement)plot.cloneSelf();

        // Adds the interval field (I) for periodic plots and the precision field (D) on IQ4/IQ5
        // specifications; only an element that ends up non-empty is added to the tree.
        addAdditionalPlotParametersToTree(history, p);
        if(!p.isEmpty())
        {
          root.addElement(p);
        }

        // Get any more history properties from the plot source.
        addHistorySourceParametersToTree(root, history);

      }
      catch(Exception ex)
      {
        // A failure affects only this plot. If it happened after the putIfAbsent, the history
        // stays in historyByIndex and is still published, possibly with fewer properties set.
        if(logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, "Unexpected error when querying plot modules from device.", ex);
        }
      }
    }

    // Make a request for all remaining results, splitting into multiple frames as needed.
    int MAX_MODULES_PER_FRAME = 6;
    // At most six module elements go into one frame, so a tree holding 13 modules (plots plus
    // sources) needs at least three requests.
    ModuleSplittingFrameGenerator generator = new ModuleSplittingFrameGenerator(getDeviceAddress(), MAX_MODULES_PER_FRAME);
    // The generator visits the tree and produces the request frames.
    root.accept(generator);
    for(TextCommsRequest request : generator.getRequests())
    {
      // Each frame is sent only after the previous response, and any states-category requests it
      // triggered, have finished. This keeps one request to the device outstanding at a time.
      future = future.thenCompose(x -> requestMorePlotAndSourceParams(request));
    }
    // Results are published only on success. On error the whole batch is dropped and logged at
    // FINE, and the error is still carried by the returned future.
    future.whenComplete((result, err) -> {
      if(err == null)
      {
        // The batch's progress value is taken from the enumerator event and passed on to the host.
        handleCompletedPlotBatch(e.getProgress());
      }
      else if(logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "Unexpected error when querying plot modules from device.", err);
      }
    });

    return future;
  }

  @Override
  public void moduleEnumerationComplete(ModuleFamilyEnumeratorCompleteEvent e)
  {
    // On success progress is forced to 100 before the host is told the task succeeded. On failure
    // the enumerator's exception is passed to the host.
    if(e.isSuccess())
    {
      logJobMsg("PlotDiscovery.FinishedAllHistories");
      host.updateProgress(this, 100);
      host.taskSucceeded(this);
    }
    else
    {
      logJobMsg("PlotDiscovery.Completed.WithErrors");
      host.taskFailed(this, e.getException());
    }
  }

  /**
   * Timing type must be set before the interval, because setHistoryInterval switches on it. The
   * source must be set before addHistorySourceParametersToTree reads the source connection.
   */
  private void setBasicHistoryProperties(ModuleElement plot, BDiscoveredHistory history)
  {
    history.setModuleType(plot.getElementName());
    history.setModuleNumber(plot.getElementIndex());
    history.setPointReference(plot.getFullNameAndItemIndex());

    setHistoryName(plot, history);
    setHistoryCapacity(plot, history);
    setHistorySource(plot, history);
    setHistoryTimingType(plot, history);
    setHistoryInterval(plot, history);
  }

  private void addAdditionalPlotParametersToTree(BDiscoveredHistory history, ModuleElement p)
  {
    // Interval field is requested for periodic plots.
    if(history.getTimingType().equals(BTimingType.periodic))
    {
      // Interval is only needed for periodic plots, which is why it is requested here instead of
      // during enumeration.
      p.addElement(new ParameterElement("I", -1, -1, ParameterType.DEFAULT));
    }

    // Precision (single 32/double 64 bit), if supported by the device.
    if(supports64bitPrecision())
    {
      // The response is later read by setHistoryPrecision, which checks the same capability.
      p.addElement(new ParameterElement("D", -1, -1, ParameterType.DEFAULT));
    }
  }

  /**
   * Each source module is requested only once per batch (tracked by addedSources), but every
   * history that uses it is registered in historiesBySource. The key must match the module's full
   * name and item index in the response, because that is how
   * updateHistoryFromSourceModuleParameters finds the histories.
   */
  private void addHistorySourceParametersToTree(StrategyElementTreeRoot root, BDiscoveredHistory history)
  {
    BDiscoveredHistory.PlotSourceConnection conn = history.getSourceConnection();
    // A null connection means the source could not be resolved to a module. The history is still
    // published, but it never receives a label or facets from a source.
    if(conn != null)
    {
      String moduleName = conn.getModuleName();
      if(!addedSources.contains(moduleName))
      {
        // The family decides which optional label-text parameters are added below.
        ModuleFamily  family       = ModuleFamily.moduleFamilyFromTextCommsName(conn.getModuleType());
        ModuleElement sourceModule = new ModuleElement(conn.getModuleType(),
                                                       conn.getModuleIndex(),
                                                       -1);

        // Request Label ($), Units (%), Value (Y).
        sourceModule.addElement(new ParameterElement("$", -1, -1, ParameterType.DEFAULT));
        // Units are turned into facets by getBasicPointFacets.
        sourceModule.addElement(new ParameterElement("%", -1, -1, ParameterType.DEFAULT));
        // Y is the source subtype, read by getSubTypeForModule to choose the driver and
        // time-schedule cases.
        sourceModule.addElement(new ParameterElement("Y", -1, -1, ParameterType.DEFAULT));

        // Add additional parameters for the label text if applicable.
        if(shouldRequestStatesCategoryParam(family))
        {
          // State Category instance: only for Multi State modules and some analogs.
          sourceModule.addElement(new ParameterElement("g", -1, -1, ParameterType.DEFAULT));
        }
        // The same gate is checked again when the response is handled, so the parameters are both
        // requested and applied only on devices that support digital state text.
        if(shouldRequestDigitalStateTextParams(family))
        {
          // Digital state text params: only for digital binary or some digital analogs.
          sourceModule.addElement(new ParameterElement("J", -1, -1, ParameterType.DEFAULT)); // false text
          sourceModule.addElement(new ParameterElement("K", -1, -1, ParameterType.DEFAULT)); // true text
        }

        // Added to the same root as the plot elements, so plot and source parameters can travel in
        // the same frames.
        root.addElement(sourceModule);
        // Marked only after the element is added, so a second plot with the same source in this
        // batch skips straight to registration.
        addedSources.add(moduleName);
      }

      // Create a reference between source module and all the plots that use it as a source,
      // so that the necessary facets can be set later when the source params are returned.
      List<BDiscoveredHistory> histories = historiesBySource.computeIfAbsent(moduleName, k -> new ArrayList<>());
      // Registration happens for every history, including those whose source was already
      // requested.
      histories.add(history);
    }
  }

  /**
   * Only logs; the caller skips the history so it is never published.
   */
  private void handleHistoryWithoutSource(BDiscoveredHistory history)
  {
    if(logger.isLoggable(Level.INFO))
    {
      logger.log(Level.INFO,
        String.format("Plot %s has no source connection. It will be not be added as a history.", history.getModuleName()));
    }
  }

  private CompletableFuture<Void> requestMorePlotAndSourceParams(TextCommsRequest request)
  {
    // Sent at normal priority with the default timeout. A failed or timed-out request fails the
    // chain and so the whole batch.
    CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.NORMAL,
      request,
      Timeouts.DEFAULT_REQ);

    return future.thenCompose(response -> {
      // After cancel the response is dropped and this step completes normally, so the chain
      // finishes without applying anything.
      if(cancelled)
      {
        return CompletableFuture.completedFuture(null);
      }
      return handlePlotAndSourceParamsResponse(response);
    });
  }

  private CompletableFuture<Void> handlePlotAndSourceParamsResponse(ResponseMessage response)
  {
    CompletableFuture<Void> future = CompletableFuture.completedFuture(null);

    // A NAK or SYN yields no data for this frame; the affected histories keep whatever properties
    // they already have.
    if(response.isNAK() || response.isSYN())
    {
      // Ignore -- we'll just not set the facets and state text.
    }
    else
    {
      // Any response that is neither NAK nor SYN is treated as an attribute response carrying a
      // parameter tree.
      StrategyElementTreeRoot respRoot = ((AttributeCommsResponse)response).getSETR();
      for(ModuleElement module : respRoot.modules())
      {
        // Plot modules are recognised by the element name P; every other module in the response is
        // treated as a plot source.
        if("P".equals(module.getElementName()))
        {
          // Plot module: update precision and interval of the matching history, if known.
          BDiscoveredHistory history = historyByIndex.get(module.getElementIndex());
          // Null when the index is not part of the current batch, for example after the maps were
          // cleared.
          if(history != null)
          {
            setHistoryPrecision(module, history);
            setHistoryInterval(module, history);
          }
        }
        else
        {
          // The running future is passed in and returned so that states-category requests
          // triggered by several source modules stay chained one after another.
          future = updateHistoryFromSourceModuleParameters(future, module);
        }
      }
    }

    return future;
  }

  private CompletableFuture<Void> updateHistoryFromSourceModuleParameters(CompletableFuture<Void> future,
                                                                          ModuleElement           sourceModule)
  {
    // Derived from the element name, mirroring how the family was derived from the connection's
    // module type when the request was built.
    ModuleFamily family = ModuleFamily.moduleFamilyFromTextCommsName(sourceModule.getElementName());

    // Null when no history in this batch registered this source.
    List<BDiscoveredHistory> histories = historiesBySource.get(sourceModule.getFullNameAndItemIndex());
    if(histories != null)
    {
      for(BDiscoveredHistory history : histories)
      {
        // The plot's own name takes priority over the source's label.
        String label = getLabelForHistory(history, sourceModule);
        history.setLabel(label);

        // Basic facets replace any earlier facets. The digital text and states-category steps
        // below may overwrite them again.
        BFacets pointFacets = getBasicPointFacets(history, sourceModule);
        history.setFacets(pointFacets);

        // -1 when the source returned no valid Y.
        int subType = getSubTypeForModule(sourceModule);

        // trySetFacetsFromDigitalStateText checks this capability again itself, so this outer
        // check only avoids the call.
        if(supportsDigitalStateText())
        {
          trySetFacetsFromDigitalStateText(history, sourceModule, family, subType);
        }

        // Either capability allows the attempt. trySetFacetsFromStatesCategories then decides by
        // family and subtype, and completes at once when no request is needed.
        if(supportsMultiStatePoints() || supportsMultiStateSchedules())
        {
          // NOTE: This is the only method in this chain that may send a further request
          // (requesting additional state text). The requests are chained so that they
          // are sent one after another.
          future = future.thenCompose(
            x -> trySetFacetsFromStatesCategories(history, sourceModule, family, subType));
        }
      }
    }

    return future;
  }

  /**
   * Publishes every history of the batch, including those whose source gave no data, then reports
   * the batch progress.
   */
  private void handleCompletedPlotBatch(int progress)
  {
    for(BDiscoveredHistory history : historyByIndex.values())
    {
      host.addResult(device, history);

      if(logger.isLoggable(Level.INFO))
      {
        logger.info(String.format(
          "Discovered plot P%d (\"%s\"). Source = %s. Type = %s. Capacity = %d.",
          history.getModuleNumber(),
          history.getLabel(),
          history.getPlotSource(),
          history.getTimingType().getTag().toLowerCase(),
          history.getPlotCapacity()));
      }
    }
    host.updateProgress(this, progress);
  }

  /**
   * Only switches, digital inputs and drivers of subtype 1 use the J and K texts. Any failure is
   * logged at FINEST and leaves the basic facets in place.
   */
  private void trySetFacetsFromDigitalStateText(BDiscoveredHistory discoveredHistory,
                                                ModuleElement      sourceModule,
                                                ModuleFamily       family,
                                                int                subType)
  {
    if(!supportsDigitalStateText())
    {
      return;
    }
    try
    {
      // Generic modules may or may not have the requested text parameters.
      // Only set the state text if values were actually returned.
      if(family == ModuleFamily.SWITCH ||
         family == ModuleFamily.DIGITAL_INPUT ||
         (family == ModuleFamily.DRIVER && subType == 1))
      {
        // J holds the false text and K the true text, as requested in
        // addHistorySourceParametersToTree.
        ParameterElement falseTextParam = sourceModule.parameter("J");
        ParameterElement trueTextParam  = sourceModule.parameter("K");

        // Both texts must be present and valid; a single text is ignored.
        if(falseTextParam != null && !falseTextParam.getParameterValue().isInvalid() &&
           trueTextParam != null && !trueTextParam.getParameterValue().isInvalid())
        {
          String falseText = ParameterValue.toString(falseTextParam.getParameterValue());
          String trueText  = ParameterValue.toString(trueTextParam.getParameterValue());
          if(!trueText.isEmpty() && !falseText.isEmpty()) // boolean facets cannot have empty text
          {
            // The order is true text first, then false text.
            BFacets facets = BFacets.makeBoolean(trueText, falseText);
            discoveredHistory.setFacets(facets);
          }
        }
      }
    }
    catch(Exception e)
    {
      if(logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, "Error processing digital states text for discovered history source.", e);
      }
    }
  }

  /**
   * Returns a future that completes after the extra request when one is sent, or an already
   * completed future when the range is cached or not applicable.
   */
  private CompletableFuture<Void> trySetFacetsFromStatesCategories(BDiscoveredHistory history,
                                                                   ModuleElement      sourceModule,
                                                                   ModuleFamily       family,
                                                                   int                subType)
  {
    // Multi-state inputs and selectors always qualify; drivers only with subtype 9 and time
    // schedules only with subtype 1. For any other source, or a source with subtype -1, no states
    // facets are set.
    if(family == ModuleFamily.MULTI_STATE_INPUT ||
       family == ModuleFamily.MULTI_STATE_SELECTOR ||
       (family == ModuleFamily.DRIVER && subType == 9) ||
       (family == ModuleFamily.TIME_SCHEDULE && subType == 1))
    {
      if(logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE,
                   String.format("Plot source is %s, subtype %d, supports states categories.", family, subType));
      }

      ParameterElement statesCategoryParam = sourceModule.parameter("g");
      if(statesCategoryParam != null && !statesCategoryParam.getParameterValue().isInvalid())
      {
        // g holds the states category instance. Zero or a negative value means no category is
        // linked and nothing is set.
        int statesInstance = ParameterValue.toInt(statesCategoryParam.getParameterValue());
        if(statesInstance > 0)
        {
          // Because each call runs only after the previous chain step finished, a second plot with
          // the same instance finds the range cached here and sends no request.
          if(enumRangeCache.containsKey(statesInstance))
          {
            // Use cached range.
            BEnumRange range = enumRangeCache.get(statesInstance);
            BFacets    facets = BFacets.make(BFacets.RANGE, range);
            history.setFacets(facets);
            return CompletableFuture.completedFuture(null);
          }
          else
          {
            logJobMsg("PlotDiscovery.RequestingStates", statesInstance, history.getPointReference());

            // For example, instance 3 gives the module name y3 and the datafield y3(T). The same
            // name is used to find the module in the response.
            String statesCategoryModule = "y" + statesInstance;
            String datafield            = statesCategoryModule + "(T)";
            TextCommsRequest request = new TextCommsRequest('7',
                                                            getDeviceAddress(),
                                                            (byte)5,
                                                            datafield);

            // Ask device for state category text for this plot source if not in cache.
            return comm.requestMessage(TransactionPriority.NORMAL, request, Timeouts.DEFAULT_REQ).thenApply(response -> {

              // After cancel the response is dropped; the future still completes normally.
              if(!cancelled)
              {
                handleStatesCategoryResponse(response, statesCategoryModule, history);
              }
              // The future carries Void, so null is its only result.
              return null;

            });
          }
        }
      }
    }
    return CompletableFuture.completedFuture(null);
  }

  private void handleStatesCategoryResponse(ResponseMessage response,
                                            String          statesCategoryModule,
                                            BDiscoveredHistory history)
  {
    // A refused request only skips the range; the history keeps its basic or digital facets and
    // the chain continues.
    if(response.isNAK() || response.isSYN())
    {
      logJobMsg("PlotDiscovery.NAK.OR.SYN");
      if(logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE,
          String.format("Got a NAK/SYN response when requesting the state text of plot P%d.", history.getModuleNumber()));
      }
      // Otherwise ignored -- we'll just not set the facets and state text.
    }
    else
    {
      // Create the BEnumRange, update the device facets, set the history facets and cache the range.
      AttributeCommsResponse textCommsResponse = (AttributeCommsResponse)response;
      // Null when the response does not contain the requested module, in which case nothing is set
      // or cached.
      ModuleElement          statesCategory    = textCommsResponse.getSETR().module(statesCategoryModule);
      if(statesCategory != null)
      {
        BEnumRange range = StatesCategoryUtils.statesCategoryToBEnumRange(statesCategory);
        // The range is also offered to the device's own facets for this states module.
        StatesCategoryUtils.tryUpdateDeviceFacets(device, statesCategoryModule, range);
        BFacets facets = BFacets.make(BFacets.RANGE, range);
        history.setFacets(facets);
        // Keyed by the element index of the returned module, which must equal the requested
        // instance for the lookup in trySetFacetsFromStatesCategories to hit.
        enumRangeCache.put(statesCategory.getElementIndex(), range);
      }
    }
  }

/*
* Static helpers
*/

  private static String getLabelForHistory(BDiscoveredHistory history, ModuleElement sourceModule)
  {
    // Label order: plot name, then the source's $ label, then a lexicon text followed by the
    // module number.
    String label = "";
    if(!history.getPlotName().isEmpty())
    {
      label = history.getPlotName().trim(); // prefer plot label if it's populated.
    }
    else if(sourceModule != null)
    {
      // Only reached when the plot has no name; an invalid or missing $ leaves the label empty for
      // the fallback.
      ParameterElement labelParam = sourceModule.parameter("$");
      if(labelParam != null && !labelParam.getParameterValue().isInvalid())
      {
        label = ParameterValue.toString(labelParam.getParameterValue()).trim();
      }
    }

    // Put a friendly plot name if none was found. Examples: "Plot 45", "Plot 111".
    if(label.isEmpty())
    {
      label = TrendUtil.lex.getText("PlotDiscovery.Plot") + ' ' + history.getModuleNumber();
    }

    return label;
  }

  /**
   * Starts from defaultFacets (unbounded min and max, precision 1) and merges in units only when
   * the source returns a recognised unit string; any lookup failure keeps the defaults.
   */
  private BFacets getBasicPointFacets(BDiscoveredHistory history, ModuleElement sourceModule)
  {
    // Plot instances don't have any units or range, but their source module may set these, which
    // is then shared by the plot instance. The '%' field contains units if applicable.
    BFacets facets = defaultFacets;
    ParameterElement unitsParam = sourceModule.parameter("%");
    if(unitsParam != null && !unitsParam.getParameterValue().isInvalid())
    {
      String sourceUnits = ParameterValue.toString(unitsParam.getParameterValue()).trim();
      if(!sourceUnits.isEmpty())
      {
        try
        {
          // A null result or an exception both leave the facets without units.
          BUnit actualUnit = TrendUnitsLookup.getInstance().getBUnitsFromString(sourceUnits);
          if(actualUnit != null)
          {
            // Merges units into the defaults, so min, max and precision are kept.
            facets = BFacets.make(facets, BFacets.make(BFacets.UNITS, actualUnit));
          }
        }
        catch(UnitException e)
        {
          if(logger.isLoggable(Level.FINEST))
          {
            logger.log(Level.FINEST,
                       "Invalid units received from "+history.getPlotSource()+" -> "+sourceUnits, e);
          }
        }
        catch(Exception e)
        {
          if(logger.isLoggable(Level.FINEST))
          {
            logger.log(Level.FINEST,
                       "Unexpected error while preparing units from "+history.getPlotSource()+" -> "+sourceUnits, e);
          }
        }
      }
    }
    return facets;
  }

  // Indicates whether we should request the State Category parameter for the given
  // plot source type: time schedules, multi state modules and drivers.
  private boolean shouldRequestStatesCategoryParam(ModuleFamily family)
  {
    // Checked before the multi-state point capability, so time schedules can still request g on a
    // device without multi-state points.
    if(family == ModuleFamily.TIME_SCHEDULE && supportsMultiStateSchedules())
    {
      return true;
    }

    if(!supportsMultiStatePoints())
    {
      return false;
    }

    // Drivers are included for every subtype here; the subtype is filtered only when the response
    // is handled.
    return family == ModuleFamily.MULTI_STATE_INPUT ||
           family == ModuleFamily.MULTI_STATE_SELECTOR ||
           family == ModuleFamily.DRIVER;
  }

  // Indicates whether we should request digital state text parameters for the
  // given plot source type. We request this for digital inputs, switches and drivers.
  private boolean shouldRequestDigitalStateTextParams(ModuleFamily family)
  {
    // Without this capability J and K are never requested, and trySetFacetsFromDigitalStateText
    // returns early.
    if(!supportsDigitalStateText())
    {
      return false;
    }
    return family == ModuleFamily.SWITCH ||
           family == ModuleFamily.DIGITAL_INPUT ||
           family == ModuleFamily.DRIVER;
  }

  private void setHistoryName(ModuleElement plot, BDiscoveredHistory history)
  {
    // An empty or invalid $ leaves the plot name unset, so getLabelForHistory falls back to the
    // source label.
    ParameterElement labelParam = plot.parameter("$");
    if(labelParam != null && !labelParam.getParameterValue().isInvalid())
    {
      String label = ParameterValue.toString(labelParam.getParameterValue()).trim();
      if(!label.isEmpty())
      {
        history.setPlotName(label);
      }
    }
  }

  private void setHistoryCapacity(ModuleElement plot, BDiscoveredHistory history)
  {
    // IQL has a fixed capacity.
    int IQL_PLOT_CAPACITY = 80;
    // IQ1 devices have a fixed capacity.
    int IQ_NON_EXTENDED_PLOT_CAPACITY = 96;
    // IQ2 devices, and the fallback when the capacity is not returned.
    int IQ_EXTENDED_PLOT_CAPACITY = 1000;

    // Fixed capacities win in the order IQL, IQ1, IQ2. For other devices the N parameter is used,
    // or 1000 when N is missing or invalid.
    if(deviceSpec != null && deviceSpec.getAnyIql())
    {
      history.setPlotCapacity(IQL_PLOT_CAPACITY);
    }
    else if(deviceSpec != null && deviceSpec.getIq1())
    {
      history.setPlotCapacity(IQ_NON_EXTENDED_PLOT_CAPACITY);
    }
    else if(deviceSpec != null && deviceSpec.getIq2())
    {
      history.setPlotCapacity(IQ_EXTENDED_PLOT_CAPACITY);
    }
    else
    {
      // Otherwise, query the capacity from the device.
      ParameterElement capacityParam = plot.parameter("N");
      if(capacityParam != null && !capacityParam.getParameterValue().isInvalid())
      {
        // Taken as returned by the device, with no range check.
        history.setPlotCapacity(ParameterValue.toInt(capacityParam.getParameterValue()));
      }
      else
      {
        history.setPlotCapacity(IQ_EXTENDED_PLOT_CAPACITY);
      }
    }
  }

  /**
   * Sets the source only when one can be read. Otherwise the plot source stays as it was, and the
   * caller discards the history when that source is empty.
   */
  private void setHistorySource(ModuleElement plot, BDiscoveredHistory history)
  {
    // The source connection is the record id of the module where the input to plot comes from.
    // Once we have this, we can request label, facet and state text params from the plot source.

    if(supportsSourceConnection())
    {
      // Check if supplied Sc was valid, and not a quoted or NULL string. We only care about
      // plots with input connected to the source module (Sc[0]).
      ParameterElement sourceParam = plot.parameter("Sc");
      // Sc must be an array; quoted strings and other types inside it are ignored.
      if(sourceParam != null && !sourceParam.getParameterValue().isInvalid() &&
         sourceParam.getParameterValue().getType() == ParameterValueType.ARRAY)
      {
        ParameterValue[] connectionArray = ParameterValue.toParameterValueArray(sourceParam.getParameterValue());
        if(connectionArray.length > 0 && connectionArray[0] != null && // only care about first result
           connectionArray[0].getType() == ParameterValueType.UNQUOTED_STRING)
        {
          // Only the first connection is used; any further entries are ignored.
          history.setPlotSource(ParameterValue.toString(connectionArray[0]));
        }
      }
    }
    else
    {
      // Without a source connection, S gives the sensor the plot is connected to.
      ParameterElement sensorNumberParam = plot.parameter("S");
      if(sensorNumberParam != null && !sensorNumberParam.getParameterValue().isInvalid())
      {
        // A sensor number of zero or less gives no source. For example, 12 gives the source S12V.
        int sensorIndex = ParameterValue.toInt(sensorNumberParam.getParameterValue());
        if(sensorIndex > 0)
        {
          history.setPlotSource("S"+sensorIndex+'V');
        }
      }
    }
  }

  /**
   * False for a null specification, so the sensor-number path in setHistorySource is used.
   */
  private boolean supportsSourceConnection()
  {
    if(deviceSpec == null)
    {
      return false;
    }

    // IQ1, IQ2, IQL and FNC devices do not support source connections.
    if(deviceSpec.getIq1() ||
       deviceSpec.getIq2() ||
       deviceSpec.getAnyIql() ||
       deviceSpec.getFnc())
    {
      return false;
    }

    return true;
  }

  private void setHistoryTimingType(ModuleElement plot, BDiscoveredHistory history)
  {
    // If not provided, assume synchronised history.
    ParameterElement subTypeParam = plot.parameter("Y");
    // Y on a plot is the timing-type ordinal. A missing or invalid value, or an ordinal
    // BTimingType does not accept, falls back to synchronised.
    if(subTypeParam != null && !subTypeParam.getParameterValue().isInvalid())
    {
      try
      {
        // BTimingType.make throws InvalidEnumException for an ordinal outside the range, which is
        // handled by the catch below.
        BTimingType timingType = BTimingType.make(ParameterValue.toInt(subTypeParam.getParameterValue()));
        history.setTimingType(timingType);
      }
      catch(InvalidEnumException e)
      {
        if(logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, String.format("Unexpected plot subtype discovered: %s.", subTypeParam), e);
        }
        history.setTimingType(BTimingType.synchronised);
      }
    }
    else
    {
      history.setTimingType(BTimingType.synchronised);
    }
  }

  /**
   * Only the value 1 changes the precision (to 64); any other value leaves the history's existing
   * precision untouched.
   */
  private void setHistoryPrecision(ModuleElement plot, BDiscoveredHistory history)
  {
    // The precision field specifies whether plot has single (32bit) or double (64bit) precision.
    int DOUBLE_PRECISION_PARAM_ENUM  = 1;
    int DOUBLE_PRECISION_RECORD_SIZE = 64;

    // Only set double precision if supported and reported by the device.
    if(supports64bitPrecision())
    {
      ParameterElement precisionParam = plot.parameter("D");
      // The value must be a LONG_INT; other types are ignored.
      if(precisionParam != null && !precisionParam.getParameterValue().isInvalid() &&
         precisionParam.getParameterValue().getType() == ParameterValueType.LONG_INT)
      {
        int precision = ParameterValue.toInt(precisionParam.getParameterValue());
        if(precision == DOUBLE_PRECISION_PARAM_ENUM)
        {
          history.setPrecision(DOUBLE_PRECISION_RECORD_SIZE);
        }
      }
    }
  }

  /**
   * False for a null specification, so D is neither requested nor applied.
   */
  private boolean supports64bitPrecision()
  {
    if(deviceSpec == null)
    {
      return false;
    }
    return deviceSpec.getAnyIq4() || deviceSpec.getAnyIq5();
  }

  private static void setHistoryInterval(ModuleElement plot, BDiscoveredHistory history)
  {
    switch(history.getTimingType().getOrdinal())
    {
      case 1:
        ParameterElement synchPeriodParam = plot.parameter("P");
        if(synchPeriodParam != null && !synchPeriodParam.getParameterValue().isInvalid())
        {
          // The timing value is an enum index of one of the standard time-based values.
          int periodEnum = ParameterValue.toInt(synchPeriodParam.getParameterValue());
          // Unknown period values become zero seconds inside makeSynchronisedPlotInterval.
          history.setPlotInterval(makeSynchronisedPlotInterval(periodEnum));
        }
        break;
      case 2:
      case 4:
        // Use default plot interval value (0).
        history.setPlotInterval(BRelTime.make(0L));
        break;
      case 3:
        ParameterElement intervalParam = plot.parameter("I");
        if(intervalParam != null && !intervalParam.getParameterValue().isInvalid())
        {
          // An integer containing the interval in seconds.
          int intervalSeconds = ParameterValue.toInt(intervalParam.getParameterValue());
          // For example, I = 900 gives an interval of 15 minutes.
          history.setPlotInterval(BRelTime.makeSeconds(intervalSeconds));
        }
        break;
      default:
        break;
    }
  }

  // Convert an integer describing one of the standard time-based periods into a BRelTime.
  // Handles parameter P for history plots with Period synchronisation.
  private static BRelTime makeSynchronisedPlotInterval(int periodEnum)
  {
    final int ONE_HOUR_SYNC_PERIOD         = 0;
    final int FIFTEEN_MINUTE_SYNC_PERIOD   = 1;
    final int TWENTY_FOUR_HOUR_SYNC_PERIOD = 2;
    final int ONE_MINUTE_SYNC_PERIOD       = 3;
    final int FIVE_MINUTE_SYNC_PERIOD      = 4;
    final int TEN_MINUTE_SYNC_PERIOD       = 5;
    final int TWENTY_MINUTE_SYNC_PERIOD    = 6;
    final int THIRTY_MINUTE_SYNC_PERIOD    = 7;
    final int SIX_HOUR_SYNC_PERIOD         = 8;
    final int ONE_SECOND_SYNC_PERIOD       = 9;

    // For example, periodEnum 4 gives 5 minutes and 8 gives 6 hours; any value outside 0..9 gives
    // zero seconds.
    switch(periodEnum)
    {
      case ONE_HOUR_SYNC_PERIOD:         return BRelTime.makeHours(1);
      case FIFTEEN_MINUTE_SYNC_PERIOD:   return BRelTime.makeMinutes(15);
      case TWENTY_FOUR_HOUR_SYNC_PERIOD: return BRelTime.makeHours(24);
      case ONE_MINUTE_SYNC_PERIOD:       return BRelTime.makeMinutes(1);
      case FIVE_MINUTE_SYNC_PERIOD:      return BRelTime.makeMinutes(5);
      case TEN_MINUTE_SYNC_PERIOD:       return BRelTime.makeMinutes(10);
      case TWENTY_MINUTE_SYNC_PERIOD:    return BRelTime.makeMinutes(20);
      case THIRTY_MINUTE_SYNC_PERIOD:    return BRelTime.makeMinutes(30);
      case SIX_HOUR_SYNC_PERIOD:         return BRelTime.makeHours(6);
      case ONE_SECOND_SYNC_PERIOD:       return BRelTime.makeSeconds(1);
      default:                           return BRelTime.makeSeconds(0);
    }
  }

  /**
   * False for a null specification, so a wildcard enumerator is chosen.
   */
  protected boolean useListWalkEnumerator()
  {
    if(deviceSpec == null)
    {
      return false;
    }

    // IQ3, IQ4 and IQ5 devices use a list walk to obtain plot instances.
    return deviceSpec.getAnyIq3() || deviceSpec.getAnyIq4() || deviceSpec.getAnyIq5();
  }

  /**
   * The parameter list given to each enumerator is what the set* methods read. The IqEco variant
   * omits P, and the fallback requests only S and P and keeps only plots with S>0.
   */
  protected ModuleFamilyEnumerator makePlotEnumerator()
  {
    TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();

    if(useListWalkEnumerator())
    {
      return new ListWalkModuleEnumerator(comm,
                                          address,
                                          ModuleFamily.PLOT,
                                          "$,Sc,Y,N,P",
                                          logger,
                                          null);
    }
    else if(deviceSpec != null && deviceSpec.getIqEco())
    {
      return new WildcardModuleEnumerator(comm,
                                          address,
                                          ModuleFamily.PLOT,
                                          "$,Sc,Y,N",
                                          logger,
                                          null);
    }
    else
    {
      // Request the S and P parameters; S (sensor number) identifies the plot source
      // on devices without source connections.
      WildcardModuleEnumerator enumerator = new WildcardModuleEnumerator(comm,
                                                                         address,
                                                                         ModuleFamily.PLOT,
                                                                         "S,P",
                                                                         logger,
                                                                         null);

      // Plots without a sensor are filtered out by the device, so they never reach
      // setHistorySource.
      enumerator.setCondition("S>0"); // get only plots linked to a sensor

      return enumerator;
    }
  }

  private TrendDeviceAddress getDeviceAddress()
  {
    return device.getConfiguration().getDeviceAddress();
  }

  /**
   * Returns -1 when Y is missing or invalid; -1 matches none of the subtype tests.
   */
  private static int getSubTypeForModule(ModuleElement module)
  {
    int          subType      = -1;
    ParameterElement subTypeParam = module.parameter("Y");
    if(subTypeParam != null && !subTypeParam.getParameterValue().isInvalid())
    {
      subType = ParameterValue.toInt(subTypeParam.getParameterValue());
    }
    return subType;
  }

  // Writes a lexicon message to the job log.
  private void logJobMsg(String key, Object... args)
  {
    // Arguments are formatted into the lexicon text for the key before it is sent to the host's
    // job log.
    host.logmsg(TrendUtil.lex.getText(key, args));
  }

/*
* private help
*/

  // Map history indexes to their plot configuration. Used to populate Histories once
  // the source connection is known. Result objects cannot be published to the discovery 
  // host until all of the facet/state parameters are requested from the device, thus
  // all requested objects are temporarily cached in this map between batches.
  private final Map<Integer, BDiscoveredHistory> historyByIndex = new HashMap<>();

  // Maps plot source references (moduleName) to a list of plot that use that source. 
  // Allows source to be requested only once per batch, then reused for all plot. 
  // Also makes setting facet/state properties faster for result.
  private final Map<String, List<BDiscoveredHistory>> historiesBySource = new HashMap<>();

  // Module links that have been seen this cycle. Allows reuse and reduction of requests.
  private final HashSet<String> addedSources = new HashSet<>();

  /**
   * Set only by cancel() and checked in response callbacks, so work already in flight ends without
   * changing any history.
   */
  private boolean cancelled;

  /**
   * Null until discover() runs, which is why cancel() checks it.
   */
  private ModuleFamilyEnumerator plotEnumerator;
  /**
   * Null when the specification lookup in the constructor failed.
   */
  private DeviceSpecification    deviceSpec;

  /**
   * States category ranges keyed by instance. It is not cleared between batches, so a category is
   * requested at most once per task when its response succeeds.
   */
  private final Map<Integer, BEnumRange> enumRangeCache = new HashMap<>();

  /**
   * Shared starting facets for every history: unbounded min and max with precision 1, before units
   * or ranges are merged in.
   */
  private static final BFacets defaultFacets =
    BFacets.make(new String[] {
                     BFacets.MIN, BFacets.MAX, BFacets.PRECISION},
                 new BIDataValue[] {
                     BDouble.NEGATIVE_INFINITY, BDouble.POSITIVE_INFINITY,
                     BInteger.make(1)});

}
