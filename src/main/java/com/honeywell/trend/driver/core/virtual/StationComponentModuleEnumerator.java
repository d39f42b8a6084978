/*
 * Enumerates Trend modules that the station database already backs, for one module family at a
 * time, by searching station components and then querying the device for them. enumerateAsync
 * picks a builder by family: control points, Trend point folders, enabled history imports or
 * enabled schedule exports and imports. The builder fills the shared StrategyElementTreeRoot with
 * one ModuleElement per distinct module, each carrying the configured parameters.
 * createTextCommsRequests turns that tree into a queue of requests. The queue is then drained one
 * request at a time: each response's modules go to progress listeners, and the next request is
 * sent only once those listeners finish. An empty queue or a failure ends the run with the
 * completion event.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.support.AbstractStrategyCommsScanner;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.NonContinuationTextCommsGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumerator;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.point.BTrendPointDeviceExt;
import com.honeywell.trend.driver.core.point.BTrendPointFolder;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleExport;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointFolder;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.BComponent;

/**
 * An implementation of {@link ModuleFamilyEnumerator} which enumerates modules
 * that have corresponding components in the station database.
 * <p>
 * This is a special case, as all Station DB modules of the same type are enumerated at once.
 *
 */
public class StationComponentModuleEnumerator extends ModuleFamilyEnumerator
{

  /**
   * The device which the modules will be enumerated from.
   */
  private final BTrendDevice device;

  /**
   * The module family of the modules to enumerate
   */
  private final ModuleFamily moduleFamily;

  /**
   * A string array of the parameters (SVCs) which each module should be loaded with.
   */
  private final String[] moduleParameters;

  /**
   * The {@link StrategyElementTreeRoot} which filled with elements for the given modules and parameters.
   */
  private final StrategyElementTreeRoot root;

  /**
   * The queue of {@link TextCommsRequest}s to be sent to the device to
   * enumerate the selected modules
   */
  private final LinkedList<TextCommsRequest> requests = new LinkedList<>();

  /**
   * The total number of requests originally requested - this is used when updating
   * the progress percentage of the enumeration
   */
  private int totalRequests;

  /**
   * Constructor.
   *
   * @param device
   *          The device which the modules will be enumerated from.
   * @param communicator
   *          The communicator used to send the requests
   * @param moduleFamily
   *          The module family of the modules to enumerate
   * @param moduleParameters string
   *           A String containing a comma separated list of the parameters (SVCs) which each module should be loaded with.
   * @param logger
   *          The {@link TrendContextualisedLogger} to use for logging
   * @param scope
   *          An argument passed on to the {@link ModuleFamilyEnumerator} base class
   */
  public StationComponentModuleEnumerator(BTrendDevice device, MessageCommunicator communicator,
               ModuleFamily moduleFamily, String moduleParameters, TrendContextualisedLogger logger, Object scope)
  {
    // The base class receives the device's configured address; the inherited address field is
    // later used as the destination of every generated request.
    super(communicator, device.getConfiguration().getDeviceAddress(), logger, scope);
    this.device = device;
    // String.split drops trailing empty strings, so "A,B," gives ["A","B"]. Each entry becomes one
    // parameter on every module built below.
    this.moduleParameters = moduleParameters.split(",");
    this.moduleFamily = moduleFamily;
    // Every module found by the builders accumulates in this one tree, and createTextCommsRequests
    // reads it once to build the request queue.
    this.root = new StrategyElementTreeRoot();
  }

  /**
   * @see ModuleFamilyEnumerator#enumerateAsync()
   */
  @Override
  public void enumerateAsync()
  {
    try
    {
      // Only the directory branch and the point-family branch search this point extension. Plots
      // and time schedules read the device's histories and schedules instead.
      BTrendPointDeviceExt pointExt = device.getPoints();
      if (this.moduleFamily == ModuleFamily.DIRECTORY)
      {
        createModuleElementsForDirectories(pointExt);
      }
      else if (this.moduleFamily == ModuleFamily.PLOT)
      {
        createModuleElementsForPlots();
      }
      else if (this.moduleFamily == ModuleFamily.TIME_SCHEDULE)
      {
        createModuleElementsForTimeSchedules();
      }
      else
      {
        createModuleElementsForPointFamily(pointExt);
      }

      // Order matters here. The tree must be complete before requests are generated, and
      // totalRequests must be set before the first send, because progress is computed from it.
      createTextCommsRequests();
      // This starts the asynchronous chain. Later sends are triggered from completion callbacks,
      // so only one request is in flight at a time.
      trySendNextRequest();
    }
    catch (Exception e)
    {
      // A failure while building the tree or the requests is logged at FINE level and ends the
      // enumeration with failure.
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, "Unexpected error enumerating station control points.", e);
      fireEnumerationCompleteEvent(false);
    }
  }

  /**
   * Fills the {@link StrategyElementTreeRoot} with modules for the selected
   * module family which have corresponding control points. The selected modules
   * are loaded with the given parameters.
   *
   * @param pointExt The point device extension to look for control points under
   */
  private void createModuleElementsForPointFamily(BTrendPointDeviceExt pointExt)
  {
    // One set is created per top-level search and shared through the recursion, so the first
    // qualifying point for a module wins across all nested folders.
    createModuleElementsForPointFamily(pointExt, new HashSet<>());
  }

  /**
   * Fills the {@link StrategyElementTreeRoot} with modules for the selected
   * module family which have corresponding control points. The selected modules
   * are loaded with the given parameters.
   *
   * @param parent point folder under which the search has reached so far
   * @param foundModuleNames this is used to store the names of modules
   *                         which are found, as the first control point found
   *                         for each module is used.
   */
  private void createModuleElementsForPointFamily(BComponent parent, HashSet<String> foundModuleNames)
  {
    // Children are searched depth-first, in the order getChildComponents returns them.
    for (BComponent child : parent.getChildComponents())
    {
      // Only control points whose proxy is a BTrendProxyExt count. Point folders are descended
      // into, and every other child is ignored.
      if (child instanceof BControlPoint && ((BControlPoint) child).getProxyExt() instanceof BTrendProxyExt)
      {
        BControlPoint point = (BControlPoint) child;
        BTrendProxyExt proxyExt = (BTrendProxyExt) point.getProxyExt();
        // Disabled or fatally faulted proxies add nothing. A module referenced only by such points
        // is therefore not enumerated.
        if (!proxyExt.isDisabled() && !proxyExt.isFatalFault())
        {
          String moduleName = proxyExt.getTrendItemReference();
          // Everything from the first '(' onward is cut off, so a reference such as X3(7) becomes
          // X3. A reference with no '(' is kept whole.
          int bracketPos = moduleName.indexOf('(');
          if (bracketPos > -1)
          {
            moduleName = moduleName.substring(0, bracketPos);
          }

          // A module name already taken is skipped before any parsing, so later points referring
          // to the same module are not examined further.
          if (foundModuleNames.contains(moduleName))
          {
            continue;
          }

          // Parsing in STRICT mode splits the name into the family name, the module index and the
          // item index that the ModuleElement is built from.
          AbstractStrategyCommsScanner.ParsedModuleSpecifierChars moduleSpecifier = AbstractStrategyCommsScanner.parseModuleSpecifierChars(
                                                                                                             moduleName, TextCommsSpecConformanceMode.STRICT);

          // Only modules of the requested family are kept. The root.module check also stops a
          // module that is already in the tree from being added twice.
          if (moduleFamily.getFamilyTextCommsName().equals(moduleSpecifier.getName()) && root.module(moduleName) == null)
          {
            ModuleElement moduleElement = new ModuleElement(moduleSpecifier.getName(), moduleSpecifier.getIndex(),
                                                            moduleSpecifier.getItemIndex());
            for (String param : moduleParameters)
            {
              // Each configured parameter is added with -1 for both indexes and DEFAULT type. All
              // four builders shape parameters the same way.
              moduleElement.addElement(new ParameterElement(param, -1, -1, ParameterType.DEFAULT));
            }

            root.addElement(moduleElement);

            // Names are recorded only when added. References to other families are therefore
            // re-parsed each time they are met.
            foundModuleNames.add(moduleName);
          }
        }
      }
      else if (child instanceof BPointFolder)
      {
        // A nested folder shares the same set, so duplicates are suppressed across the whole tree.
        createModuleElementsForPointFamily(child, foundModuleNames);
      }
    }
  }

  /**
   * Fills the {@link StrategyElementTreeRoot} with modules for the selected module family which have corresponding point folders.
   * The selected modules are loaded with the given parameters.
   *
   * @param parent point folder under which the search has reached so far
   */
  private void createModuleElementsForDirectories(BComponent parent)
  {
    createModuleElementsForDirectories(parent, new HashSet<>());
  }
  
  /**
   * Fills the {@link StrategyElementTreeRoot} with modules for the selected module family which have corresponding point folders.
   * The selected modules are loaded with the given parameters.
   *
   * @param parent point folder under which the search has reached so far
   * @param foundDirectories this is used to store the numbers of directories
   *                         with point folders found, so duplicates aren't
   *                         loaded
   */
  private void createModuleElementsForDirectories(BComponent parent, HashSet<Integer> foundDirectories)
  {
    for (BComponent child : parent.getChildComponents())
    {
      // Only BTrendPointFolder children are considered or descended into. Plain BPointFolders and
      // everything else are ignored here.
      if (child instanceof BTrendPointFolder)
      {
        BTrendPointFolder folder = (BTrendPointFolder) child;
        // A folder needs a directory number above -1. Two folders both numbered 4 yield a single
        // directory module 4 with item index -1.
        if (folder.getDirectoryNumber() > -1 && !foundDirectories.contains(folder.getDirectoryNumber()))
        {
          ModuleElement moduleElement = new ModuleElement(ModuleFamily.DIRECTORY.getFamilyTextCommsName(),
                                                          folder.getDirectoryNumber(), -1);

          for (String param : moduleParameters)
          {
            moduleElement.addElement(new ParameterElement(param, -1, -1, ParameterType.DEFAULT));
          }

          root.addElement(moduleElement);
          foundDirectories.add(folder.getDirectoryNumber());
        }

        // The search descends into every Trend folder, including ones skipped above, so numbered
        // folders nested under unnumbered or duplicate ones are still found.
        createModuleElementsForDirectories(child, foundDirectories);
      }
    }
  }

  /**
   * Fills the {@link StrategyElementTreeRoot} with plot modules which have corresponding enabled history imports.
   * The selected modules are loaded with the given parameters.
   */
  private void createModuleElementsForPlots()
  {
    // The set removes duplicate plot numbers: two enabled imports for plot 2 produce one module.
    // Modules are added in HashSet iteration order, not in import order.
    HashSet<Integer> instances = new HashSet<>();

    for (BTrendHistoryImport imp : (BTrendHistoryImport[]) device.getHistories().getChildren(BTrendHistoryImport.class))
    {
      // Disabled history imports are ignored, so a plot whose imports are all disabled is not
      // enumerated.
      if (imp.isEnabled())
      {
        instances.add(imp.getPlotNumber());
      }
    }

    for (int instance : instances)
    {
      ModuleElement moduleElement = new ModuleElement(ModuleFamily.PLOT.getFamilyTextCommsName(), instance, -1);

      for (String param : moduleParameters)
      {
        moduleElement.addElement(new ParameterElement(param, -1, -1, ParameterType.DEFAULT));
      }

      root.addElement(moduleElement);
    }
  }

  /**
   * Fills the {@link StrategyElementTreeRoot} with time schedule modules which have corresponding enabled
   * schedule exports or imports. The selected modules are loaded with the given parameters.
   */
  private void createModuleElementsForTimeSchedules()
  {
    HashSet<Integer> instances = new HashSet<>();

    // Exports sit directly under the device schedules, while imports sit one level down under each
    // BControlSchedule. Both feed the same set of item numbers.
    for (BTrendScheduleExport exp : (BTrendScheduleExport[]) device.getSchedules().getChildren(BTrendScheduleExport.class))
    {
      if (exp.getEnabled())
      {
        instances.add(exp.getItemNumber());
      }
    }

    for (BControlSchedule schedule : (BControlSchedule[]) device.getSchedules().getChildren(BControlSchedule.class))
    {
      for (BTrendScheduleImport scheduleImport : (BTrendScheduleImport[]) schedule.getChildren(BTrendScheduleImport.class))
      {
        if (scheduleImport.getEnabled())
        {
          instances.add(scheduleImport.getItemNumber());
        }
      }
    }

    for (int instance : instances)
    {
      // IQ1/IQ2 devices always use item 1 for time schedule modules
      int itemIndex = -1;
      if (isIq1OrIq2Device())
      {
        itemIndex = 1;
      }

      ModuleElement moduleElement = new ModuleElement(ModuleFamily.TIME_SCHEDULE.getFamilyTextCommsName(), instance, itemIndex);

      for (String param : moduleParameters)
      {
        moduleElement.addElement(new ParameterElement(param, -1, -1, ParameterType.DEFAULT));
      }

      root.addElement(moduleElement);
    }
  }

  /**
   * Returns {@code true} when the specified {@code device} is a IQ 1 or IQ 2
   * series device, else {@code false} is returned.
   *
   * @return True when the device is an IQ1 or IQ2, false otherwise
   */
  private boolean isIq1OrIq2Device()
  {
    // A null device group fails both equals checks, so it counts as not IQ1 or IQ2.
    BPrimaryDeviceClassEnum devClass = device.getConfiguration().getIdentification().getDeviceGroup();
    return BPrimaryDeviceClassEnum.Iq1.equals(devClass) || BPrimaryDeviceClassEnum.Iq2.equals(devClass);
  }

  /**
   * Creates a list of {@link TextCommsRequest}s representing the requests
   * required to load the {@link ModuleElement}s in the
   * {@link StrategyElementTreeRoot} held by this context object into the
   * station.
   *
   */
  private void createTextCommsRequests()
  {

    // This is the limit handed to the generator for the length of each datafield it produces.
    final int MAX_DATAFIELD_LENGTH = 90;

    // The generator visits the whole tree and calls back once for each datafield it produces.
    root.accept(new NonContinuationTextCommsGenerator(MAX_DATAFIELD_LENGTH)
    {

      @Override
      protected void onDatafieldGenerated(String datafield, int maxDepth)
      {
        // Each datafield becomes one request to this device's address. Requests are appended in
        // generation order, which is the order they are sent.
        requests.add(new TextCommsRequest('7', address, (byte) 5, datafield));
      }

    });

    // The total is taken before any request is removed. An empty tree gives 0, and
    // trySendNextRequest then reports success at once without ever computing progress.
    totalRequests = requests.size();
  }

  /**
   * Tries to send the next request in the {@link #requests queue}. If no
   * request is found, then the {@link
   * #fireEnumerationCompleteEvent(boolean) enumeration complete event} is fired
   * with success.
   */
  private void trySendNextRequest()
  {
    try
    {
      // An empty queue is the normal end of the chain. After the last batch's listeners finish,
      // this is called again and reports success.
      if (requests.isEmpty())
      {
        fireEnumerationCompleteEvent(true);
      }
      else
      {

        // poll removes the head before sending, so requests.size() afterwards counts only the
        // requests still waiting. Each request is sent at HIGH priority with the default request
        // timeout.
        CompletableFuture<ResponseMessage> future = communicator.requestMessage(
                                                                    TransactionPriority.HIGH, requests.poll(),
                                                                    Timeouts.DEFAULT_REQ);

        handleResponse(future);
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, "Unexpected error sending module enumeration request to controller.", e);
      // A send failure ends the enumeration with failure, and no further requests are sent from
      // this chain.
      fireEnumerationCompleteEvent(false);
    }
  }

  /**
   * Handles the appropriate response message.
   * <p>
   * If a successful message was responded, then the appropriate event is fired
   * with the success result, otherwise the enumeration completed event is fired
   * with failure result.
   *
   * @param future The future about to complete with a response message
   */
  private void handleResponse(CompletableFuture<ResponseMessage> future)
  {
    final double MAX_PROGRESS = 100.0;

    try
    {
      // handleResponse returns immediately. The lambda runs whenever the future completes, which
      // may be on another thread.
      future.whenComplete((resp, err) ->
      {
        try
        {
          if (err == null)
          {
            // The value is the share of requests already answered. With 4 requests, after the first
            // response 3 remain, giving (1/4.0)*100 = 25; after the last response it is 100.
            int progress = (int) (((totalRequests - requests.size()) / (double) totalRequests) * MAX_PROGRESS);
            // The response is cast to AttributeCommsResponse, and the modules parsed from it are
            // handed to listeners. A failed cast lands in the catch below and ends the enumeration
            // with failure.
            doFireProgressEvent(((AttributeCommsResponse) resp).getSETR().modules(), progress);
          }
          else
          {
            // Any error completing the request, such as a timeout or comms failure, ends the
            // enumeration with failure.
            fireEnumerationCompleteEvent(false);
          }
        }
        catch (Exception e)
        {
          if (logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, "Unexpected error handing module enumeration response.", e);
          fireEnumerationCompleteEvent(false);
        }
      });
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, "Unexpected error setting up module enumeration response.", e);
      fireEnumerationCompleteEvent(false);
    }
  }

  /**
   * Fires the enumeration progress event to all listeners.
   *
   * @param modules The resulting module to pass to the listeners
   * @param progress The resulting progress to pass to the listeners
   */
  private void doFireProgressEvent(List<ModuleElement> modules, int progress)
  {
    // The next request waits on the future returned by the listeners, so each batch is fully
    // handled before the next query is sent.
    CompletableFuture<Void> future = fireEnumerationProgressEvent(modules, progress);

    // When the base class returns null, no further request is sent from here.
    if (future != null)
    {
      future.whenComplete((result, err) ->
      {
        if (err == null)
        {
          // Sending continues through callbacks rather than a loop. Each step starts from the
          // completion of the previous listener future.
          trySendNextRequest();
        }
        else
        {
          fireEnumerationCompleteEvent(false);
        }
      });
    }
  }
}
