/*
 * Discovers the points of one Trend device by enumerating module families one after another and
 * reporting the results to a PointDiscoveryTaskHost. discover builds a queue of families that
 * suits the device. Each family's enumerator then runs asynchronously, with this task as its
 * listener. Progress events add points, displays, directories and states-category facets to fields
 * shared across all families, and the next family starts only when the current one completes. When
 * the queue empties, points are emitted inside folders built from directories and displays, and
 * the rest at top level. A failed family ends the whole task.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.enumerators.ListWalkModuleEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumeratorCompleteEvent;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumeratorProgessEvent;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.baja.sys.BEnumRange;

import static com.honeywell.trend.driver.core.util.StatesCategoryUtils.statesCategoryToBEnumRange;
import static com.honeywell.trend.driver.core.util.StatesCategoryUtils.tryUpdateDeviceFacets;
import static com.honeywell.trend.driver.system.module.ModuleFamily.DIRECTORY;
import static com.honeywell.trend.driver.system.module.ModuleFamily.DISPLAY;
import static com.honeywell.trend.driver.system.module.ModuleFamily.MULTI_STATE_CATEGORY;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.WARNING;

/**
 * Collection state fills up across all families and is read once, in onAllFamiliesComplete.
 */
public class FullPointDiscoveryTask
    extends BasePointDiscoveryTask
    implements ModuleFamilyEnumerator.Listener
{
  /**
   * doDirectories queues the DIRECTORY and DISPLAY families and turns on folder building.
   * allowDuplicateDisplayItems lets one point appear in several folders.
   */
  public FullPointDiscoveryTask(
      BTrendDevice srcDevice,
      TrendSystemModelSpecs specs,
      boolean doDirectories,
      boolean allowDuplicateDisplayItems,
      PointDiscoveryTaskHost host)
  {
    super(srcDevice, specs, host);
    this.doDirectories = doDirectories;
    this.allowDuplicateDisplayItems = allowDuplicateDisplayItems;
    logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_POINT_DISCOVERY, srcDevice.getLoggerPrefix());
  }

  @Override
  public BTrendDevice getDevice()
  {
    return device;
  }

  @Override
  public void discover()
  {
    // Cleared so that a repeated call builds its family list from scratch.
    familyQueue.clear();

    // States categories are queued first, so device facets are updated from them before any point
    // family is enumerated.
    if (supportsStatesCategoryModules())
    {
      familyQueue.offer(ModuleFamily.MULTI_STATE_CATEGORY);
    }

    familyQueue.offer(ModuleFamily.SENSOR);
    familyQueue.offer(ModuleFamily.DIGITAL_INPUT);
    familyQueue.offer(ModuleFamily.KNOB);
    familyQueue.offer(ModuleFamily.SWITCH);

    // Devices in the Iql group get no DRIVER family.
    if (device.getConfiguration().getIdentification().getDeviceGroup() !=
        BPrimaryDeviceClassEnum.Iql)
    {
      familyQueue.offer(ModuleFamily.DRIVER);
    }

    if (doDirectories)
    {
      familyQueue.offer(ModuleFamily.DIRECTORY);
      familyQueue.offer(ModuleFamily.DISPLAY);
    }

    if (supportsMultiStatePoints())
    {
      familyQueue.offer(ModuleFamily.MULTI_STATE_INPUT);
      familyQueue.offer(ModuleFamily.MULTI_STATE_SELECTOR);
    }

    // Fixed here and used as the divisor for every progress figure; with nine families, each one
    // accounts for about 11 percent.
    totalModuleFamilies = familyQueue.size();

    host.updateProgress(this, 0);

    // Only the launch of the first enumeration is guarded here; later failures arrive through
    // moduleEnumerationComplete.
    try
    {
      startPointsDiscovery();
    }
    catch (Exception e)
    {
      host.taskFailed(this, e);
    }
  }

  @Override
  public void cancel()
  {
    // The flag suppresses the reports to the host and stops later families from starting; running
    // enumerators are told to stop below.
    cancelled = true;

    if (logger.isLoggable(FINE))
    {
      logger.log(FINE, "Discovery job cancelled by user.");
    }

    if (enumerators.isEmpty())
    {
      return;
    }

    for (ModuleFamilyEnumerator e : enumerators)
    {
      e.cancel();
    }
  }

  private void startPointsDiscovery()
  {
    BPrimaryDeviceClassEnum deviceClass = device.getConfiguration().getIdentification()
        .getDeviceGroup();

    logJobMsg("Trend.PointDiscovery.DiscoveryStarted", device.getDisplayName(null), deviceClass);

    if (logger.isLoggable(FINE))
    {
      logger.log(FINE, String.format(
          "Full module discovery starting. Starting to identify points in device of type %s.",
          deviceClass));
    }

    // Starts only the first family; each later family is chained from moduleEnumerationComplete.
    initEnumerationForNextModuleFamily();
  }

  private void discoveryComplete(boolean success, Exception err)
  {
    // A cancelled task reports neither success nor failure to the host.
    if (cancelled)
    {
      return;
    }

    if (logger.isLoggable(FINE))
    {
      logger.fine("Completed discovery of all points.");
    }

    // 100%
    host.updateProgress(this, (int) MAX_PROGRESS);

    if (success)
    {
      logJobMsg("Trend.PointDiscovery.FinishedAllPoints");

      host.taskSucceeded(this);
    }
    else
    {
      logJobMsg("Trend.PointDiscovery.Failed");

      // The exception is passed on when there is one; otherwise the plain failure overload is
      // used.
      if (err != null)
      {
        host.taskFailed(this, err);
      }
      else
      {
        host.taskFailed(this);
      }
    }
  }

  private void initEnumerationForNextModuleFamily()
  {
    // The queue is never empty here: discover always queues at least four families, and
    // discoverNextModuleFamilyOrComplete checks isEmpty before calling.
    currentFamily = familyQueue.poll();

    if (logger.isLoggable(FINE))
    {
      logger.log(FINE, String.format("Starting module discovery for points of type '%s'",
                                     currentFamily));
    }

    MessageCommunicator communicator = getCommunicator();

    ModuleFamilyEnumerator enumerator = makeModuleEnumerator(
        currentFamily,
        getDiscoveryParametersForModuleFamily(currentFamily),
        communicator,
        null);

    if (logger.isLoggable(FINE))
    {
      logger.fine(String.format(
          "Using %s method for module discovery.",
          enumerator instanceof ListWalkModuleEnumerator ? "list walking" : "wildcard"));
    }

    // The listener is set before enumerateAsync, so no event for this family arrives without a
    // handler, and keeping the enumerator in the list lets cancel reach it.
    enumerators.add(enumerator);
    enumerator.setEventListener(this);
    enumerator.enumerateAsync();

    logJobMsg("Trend.PointDiscovery.LookingForModules", currentFamily.getLocalisedName());
  }

  @Override
  public CompletableFuture<Void> moduleEnumerationProgress(ModuleFamilyEnumeratorProgessEvent e)
  {
    // Elements are routed by their element name, not by currentFamily; anything that is not a
    // directory, display or states category is treated as a point.
    for (ModuleElement moduleElement : e.getModules())
    {
      try
      {
        String name = moduleElement.getElementName();

        if (DIRECTORY.getFamilyTextCommsName().equals(name))
        {
          handleDirectory(moduleElement);
        }
        else if (DISPLAY.getFamilyTextCommsName().equals(name))
        {
          handleDisplay(moduleElement);
        }
        else if (MULTI_STATE_CATEGORY.getFamilyTextCommsName().equals(name))
        {
          handleStatesCategory(moduleElement);
        }
        else
        {
          handlePoint(moduleElement);
        }
      }
      catch (Exception ex)
      {
        // An exception skips only this element and is logged; the rest of the batch is still
        // handled, progress is still reported and the enumeration carries on.
        logger.log(WARNING,
                   "An unexpected error occurred while handling the discovered modules.",
                   ex);
      }
    }

    // This reduces to getProgress() / totalModuleFamilies. With 8 families and a progress of 50 it
    // gives 6, which is added to the share of the families already finished.
    int subProgress = (int) (MAX_PROGRESS / totalModuleFamilies / MAX_PROGRESS * e.getProgress());

    host.updateProgress(this, moduleFamilyProgress + subProgress);

    logJobMsg(
        "Trend.PointDiscovery.FoundMore",
        e.getModuleCount(),
        currentFamily.getLocalisedName(),
        BDiscoverPointsJob.getModuleElementsSummaryString(e.streamModules()));

    return completedFuture(null);
  }

  private void handlePoint(ModuleElement moduleElement)
  {
    BDiscoveredPoint point = makeDiscoveredPoint(moduleElement);

    if (point != null)
    {
      // Keyed by full name and item index, so a repeated element replaces the earlier point; null
      // results from makeDiscoveredPoint are dropped.
      allPoints.put(moduleElement.getFullNameAndItemIndex(), point);
    }
  }

  private void handleDisplay(ModuleElement moduleElement)
  {
    BasePointDiscoveryTask.Display display = toDisplay(moduleElement);

    displays.add(display);
  }

  private void handleDirectory(ModuleElement moduleElement)
  {
    Directory dir = toDirectory(moduleElement);

    // Indexed by instance, so a later directory with the same instance replaces the earlier one.
    dirsByInstance.put(dir.instance, dir);
  }

  private void handleStatesCategory(ModuleElement moduleElement)
  {
    String     key   = moduleElement.getFullNameAndItemIndex();
    BEnumRange range = statesCategoryToBEnumRange(moduleElement);

    // The facets are keyed by the category's full name and item index; no point is produced.
    tryUpdateDeviceFacets(device, key, range);
  }

  @Override
  public void moduleEnumerationComplete(ModuleFamilyEnumeratorCompleteEvent e)
  {
    ModuleFamilyEnumerator source = (ModuleFamilyEnumerator) e.getSource();

    // Events whose source is not an enumerator are ignored.
    if (source == null)
    {
      return;
    }

    logJobMsg("Trend.PointDiscovery.FinishedModules", currentFamily.getLocalisedName());

    // The listener is detached and the enumerator removed before anything else, so a later cancel
    // no longer reaches a finished enumerator.
    source.setEventListener(null);
    enumerators.remove(source);

    // A cancelled task reports nothing further and starts no more families.
    if (cancelled)
    {
      return;
    }

    // Discovery of the current family failed. Give up
    if (!e.isSuccess())
    {
      logJobMsg("Trend.PointDiscovery.Failed");

      host.updateProgress(this, (int) MAX_PROGRESS);

      // Families still queued are never started, and no point has reached the host yet, because
      // results are only emitted in onAllFamiliesComplete.
      host.taskFailed(this);

      return;
    }

    // The current family was already polled. After the first of 8 families, the queue holds 7,
    // giving an index of 1 and progress of 12.
    int moduleFamilyIndex = totalModuleFamilies - familyQueue.size();

    moduleFamilyProgress = (int) (moduleFamilyIndex / (float) totalModuleFamilies * MAX_PROGRESS);

    host.updateProgress(this, moduleFamilyProgress);

    if (e.isSuccess())
    {
      if (logger.isLoggable(FINE))
      {
        logger.log(FINE, String.format(
            "Successfully completed module discovery for points of type %s.", currentFamily));
      }
    }
    else
    {
      if (logger.isLoggable(FINE))
      {
        logger.log(FINE, String.format("Point discovery of %s instances completed with errors.",
                                       currentFamily));
      }
    }

    discoverNextModuleFamilyOrComplete();
  }

  private void discoverNextModuleFamilyOrComplete()
  {
    if (familyQueue.isEmpty())
    {
      if (logger.isLoggable(FINE))
      {
        logger.log(FINE, "Completed discovery of all points.");
      }

      // Reports success or failure to the host itself, through discoveryComplete.
      onAllFamiliesComplete();

      logJobMsg("Trend.PointDiscovery.FinishedAllPoints");
    }
    else
    {
      initEnumerationForNextModuleFamily();
    }
  }

  private void onAllFamiliesComplete()
  {
    try
    {
      // Without doDirectories, the DIRECTORY and DISPLAY families were not queued, so no folders
      // are built and every point goes to top level.
      if (doDirectories)
      {
        // add directories to parents
        setDirectoryParents();

        // add displays to directories
        displays.forEach(this::addDisplayToParent);

        // Sort and process directories. Use instance number as ordering discriminator.
        getRootDirectories()
            .stream()
            .sorted(Comparator.comparingInt(x -> x.instance))
            .forEach(this::processDirectory);
      }

      // add all points that weren't placed in a directory
      allPoints.values()
          .stream()
          .filter(x -> !pointsInDirectories.contains(x.getPointReference()))
          .forEach(x -> host.addResult(device, x));

      // Reached only after every folder and top-level result has been handed to the host.
      discoveryComplete(true, null);
    }
    catch (Exception e)
    {
      if (logger.isLoggable(FINE))
      {
        logger.log(FINE, "Unexpected error when adding points after module discovery. ", e);
      }

      // Results added before the exception stay with the host; only the failure is reported.
      discoveryComplete(false, e);
    }
  }

  private void processDirectory(BasePointDiscoveryTask.Directory directory)
  {
    // Each folder opened here is closed by endPointFolder only after its child directories
    // recurse, so the host sees the folders nested.
    host.startPointFolder(device, directory.label, directory.instance);

    // Sort and process directories. Use instance number as ordering discriminator.
    directory.children
        .stream()
        .sorted(Comparator.comparingInt(x -> x.instance))
        .forEach(this::processDirectory);

    // Display items are matched against the allPoints keys; items with no discovered point are
    // skipped.
    for (BasePointDiscoveryTask.Display display : directory.displays)
    {
      if (allPoints.containsKey(display.item))
      {
        // Without allowDuplicateDisplayItems, only the first display reached adds the point. The
        // traversal visits root directories in instance order and child folders before the
        // parent's own displays.
        if (!pointsInDirectories.contains(display.item) || allowDuplicateDisplayItems)
        {
          // A copy is added rather than the stored point, so the same point can be placed in
          // several folders.
          BDiscoveredPoint point = (BDiscoveredPoint) allPoints.get(display.item).newCopy(true);

          host.addResult(device, point);
        }

        // Remember the item as placed in a directory so it is not added again at top level.
        pointsInDirectories.add(display.item);
      }
    }

    host.endPointFolder(device);
  }

  private void logJobMsg(String key, Object... args)
  {
    // Resolves the key and its arguments through lex and sends the text to the host job log.
    host.logmsg(lex.getText(key, args));
  }

  protected MessageCommunicator getCommunicator()
  {
    // Uses the communicator of the Trend system that the device belongs to.
    return TrendUtil.getTrendSystem(device).getCommunicator();
  }

  /**
   * Holds the families not yet started; the head is polled each time a family starts.
   */
  private final Deque<ModuleFamily>                familyQueue       = new LinkedList<>();
  private       ModuleFamily                       currentFamily;
  private final List<ModuleFamilyEnumerator>       enumerators       = new ArrayList<>();
  /**
   * Holds every non-null discovered point, keyed by full name and item index.
   */
  private final Map<String, BDiscoveredPoint>      allPoints         = new HashMap<>();
  /**
   * Holds display items already placed in a folder; the top-level pass skips points whose
   * reference is in this set.
   */
  private final HashSet<String>                    pointsInDirectories = new HashSet<>();
  private final Set<BasePointDiscoveryTask.Display> displays          = new HashSet<>();

  private int     totalModuleFamilies;
  /**
   * Holds the progress of the finished families, from 0 to 100, used as the base for sub-progress
   * within the current family.
   */
  private int     moduleFamilyProgress;
  private final TrendContextualisedLogger logger;
  private volatile boolean cancelled;
  private final boolean doDirectories;
  private final boolean allowDuplicateDisplayItems;

  /**
   * A double, so the progress divisions are done in floating point before the int casts.
   */
  private static final double MAX_PROGRESS = 100.0D;
}
