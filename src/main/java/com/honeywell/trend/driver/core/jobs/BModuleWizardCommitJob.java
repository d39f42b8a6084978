/*
 * Runs as a Niagara job that reads the discovery wizard's temporary file on its own thread and
 * turns each decoded record into station components. ModuleWizardFileDecoder drives an inner
 * DocumentHandler through callbacks in document order. The order is startDevice, then point
 * folders and points, histories, time schedules and calendars, then endDevice. For each device the
 * handler first collects the items that already exist, so a repeated commit skips them. It then
 * adds proxy points, history imports and schedule imports or exports, and reorders each container.
 * Counts of added items and the current device name are kept in job properties, and the temporary
 * file is deleted whenever the job completes.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.history.BDiscoveredHistory;
import com.honeywell.trend.driver.core.history.BTrendDeviceHistoryExt;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.history.BTrendHistoryNetworkExt;
import com.honeywell.trend.driver.core.point.BDiscoveredPoint;
import com.honeywell.trend.driver.core.point.BTrendPointFolder;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.schedule.BDiscoveredCalendar;
import com.honeywell.trend.driver.core.schedule.BDiscoveredTimeSchedule;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleDeviceExt;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleExport;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.point.BPointFolder;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

/**
 * Finalises the changes made to the station via the Module Discovery Wizard.  The job supports cancellation
 */
@NiagaraType
@NiagaraProperties({
  // The schedule flags are read for each schedule or calendar record, and addPointsByLabel and
  // prefixModuleCodes shape every slot and display name the handler creates, so all of them must
  // be set before the job runs.
  @NiagaraProperty(name = "createScheduleImports", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "createScheduleExports", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "totalPointsAdded", type = "int", defaultValue = "0", flags = 9),
  @NiagaraProperty(name = "totalHistoriesAdded", type = "int", defaultValue = "0", flags = 9),
  @NiagaraProperty(name = "totalScheduleImportsAdded", type = "int", defaultValue = "0", flags = 9),
  @NiagaraProperty(name = "totalScheduleExportsAdded", type = "int", defaultValue = "0", flags = 9),
  @NiagaraProperty(name = "currentDevice", type = "BString", defaultValue = "BString.make(\"-\")",
    flags = 11),
  @NiagaraProperty(name = "addPointsByLabel", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "prefixModuleCodes", type = "boolean", defaultValue = "false")
})
public class BModuleWizardCommitJob
  extends BJob
{
  //region Properties

  /**
   * Slot for the boolean property named createScheduleImports.
   * <p>Flag indicating if the discovery wizard should create schedule imports for each module</p>
   * @see #getCreateScheduleImports
   * @see #setCreateScheduleImports
   */
  @SuppressWarnings("unused")
  public static final Property createScheduleImports = newProperty(0, false, null);

  /**
   * Get the createScheduleImports property.
   * <p>Flag indicating if the discovery wizard should create schedule imports for each module</p>
   * @see #createScheduleImports
   */
  @SuppressWarnings("unused")
  public boolean getCreateScheduleImports() { return getBoolean(createScheduleImports); }

  /**
   * Set the createScheduleImports property.
   * <p>Flag indicating if the discovery wizard should create schedule imports for each module</p>
   * @see #createScheduleImports
   */
  @SuppressWarnings("unused")
  public void setCreateScheduleImports(boolean v) { setBoolean(createScheduleImports, v, null); }

  /**
   * Slot for the boolean property named createScheduleExports.
   * <p>Flag indicating if the discovery wizard should create schedule exports for each module</p>
   * @see #getCreateScheduleExports()
   * @see #setCreateScheduleExports
   */
  @SuppressWarnings("unused")
  public static final Property createScheduleExports = newProperty(0, false, null);

  /**
   * Get the createScheduleExports property.
   * <p>Flag indicating if the discovery wizard should create schedule exports for each module</p>
   * @see #createScheduleExports
   */
  @SuppressWarnings("unused")
  public boolean getCreateScheduleExports() { return getBoolean(createScheduleExports); }

  /**
   * Set the createScheduleExports property.
   * <p>Flag indicating if the discovery wizard should create schedule exports for each module</p>
   * @see #createScheduleExports
   */
  @SuppressWarnings("unused")
  public void setCreateScheduleExports(boolean v) { setBoolean(createScheduleExports, v, null); }

  /**
   * Slot for the int property named totalPointsAdded.
   * <p>Total count of points that have been added to the station</p>
   * @see #getTotalPointsAdded()
   * @see #setTotalPointsAdded
   */
  @SuppressWarnings("unused")
  public static final Property totalPointsAdded = newProperty(9, 0, null);

  /**
   * Get the totalPointsAdded property.
   * <p>Total count of points that have been added to the station</p>
   * @see #totalPointsAdded
   */
  @SuppressWarnings("unused")
  public int getTotalPointsAdded() { return getInt(totalPointsAdded); }

  /**
   * Set the totalPointsAdded property.
   * <p>Total count of points that have been added to the station</p>
   * @see #totalPointsAdded
   */
  @SuppressWarnings("unused")
  public void setTotalPointsAdded(int v) { setInt(totalPointsAdded, v, null); }

  /**
   * Slot for the int property named totalHistoriesAdded.
   * <p>Total count of histories that have been added to the station</p>
   * @see #getTotalHistoriesAdded
   * @see #setTotalHistoriesAdded
   */
  @SuppressWarnings("unused")
  public static final Property totalHistoriesAdded = newProperty(9, 0, null);

  /**
   * Get the totalHistoriesAdded property.
   * <p>Total count of histories that have been added to the station</p>
   * @see #totalHistoriesAdded
   */
  @SuppressWarnings("unused")
  public int getTotalHistoriesAdded() { return getInt(totalHistoriesAdded); }

  /**
   * Set the totalHistoriesAdded property.
   * <p>Total count of histories that have been added to the station</p>
   * @see #totalHistoriesAdded
   */
  @SuppressWarnings("unused")
  public void setTotalHistoriesAdded(int v) { setInt(totalHistoriesAdded, v, null); }

  /**
   * Slot for the int property named totalScheduleImportsAdded.
   * <p>Total count of schedule imports that have been added</p>
   * @see #getTotalScheduleImportsAdded
   * @see #setTotalScheduleImportsAdded
   */
  @SuppressWarnings("unused")
  public static final Property totalScheduleImportsAdded = newProperty(9, 0, null);

  /**
   * Get the totalScheduleImportsAdded property.
   * <p>Total count of schedule imports that have been added</p>
   * @see #totalScheduleImportsAdded
   */
  @SuppressWarnings("unused")
  public int getTotalScheduleImportsAdded() { return getInt(totalScheduleImportsAdded); }

  /**
   * Set the totalScheduleImportsAdded property.
   * <p>Total count of schedule imports that have been added</p>
   * @see #totalScheduleImportsAdded
   */
  @SuppressWarnings("unused")
  public void setTotalScheduleImportsAdded(int v) { setInt(totalScheduleImportsAdded, v, null); }

  /**
   * Slot for the int property named totalScheduleExportsAdded.
   * <p>Total count of schedule exports that have been added</p>
   * @see #getTotalScheduleExportsAdded
   * @see #setTotalScheduleExportsAdded
   */
  @SuppressWarnings("unused")
  public static final Property totalScheduleExportsAdded = newProperty(9, 0, null);

  /**
   * Get the totalScheduleExportsAdded property.
   * <p>Total count of schedule exports that have been added</p>
   * @see #totalScheduleExportsAdded
   */
  @SuppressWarnings("unused")
  public int getTotalScheduleExportsAdded() { return getInt(totalScheduleExportsAdded); }

  /**
   * Set the totalScheduleExportsAdded property.
   * <p>Total count of schedule exports that have been added</p>
   * @see #totalScheduleExportsAdded
   */
  @SuppressWarnings("unused")
  public void setTotalScheduleExportsAdded(int v) { setInt(totalScheduleExportsAdded, v, null); }

  /**
   * Slot for the BString property named currentDevice.
   * <p>Display name of the current device being modified when the discovery wizard is being "committed"</p>
   * @see #getCurrentDevice
   * @see #setCurrentDevice
   */
  @SuppressWarnings("unused")
  public static final Property currentDevice = newProperty(11,
    BString.make("-"), null);

  /**
   * Get the currentDevice property.
   * <p>Display name of the current device being modified when the discovery wizard is being "committed"</p>
   * @see #currentDevice
   */
  @SuppressWarnings("unused")
  public String getCurrentDevice() { return getString(currentDevice); }

  /**
   * Set the currentDevice property.
   * <p>Display name of the current device being modified when the discovery wizard is being "committed"</p>
   * @see #currentDevice
   */
  @SuppressWarnings("unused")
  public void setCurrentDevice(String v) { setString(currentDevice, v, null); }

  /**
   * Slot for the boolean property named addPointsByLabel.
   * Flag indicating points should be added by label rather than module code
   * @see #getAddPointsByLabel()
   * @see #setAddPointsByLabel(boolean)
   */
  @SuppressWarnings("unused")
  public static final Property addPointsByLabel = newProperty(0, false, null);

  /**
   * Get the addPointsByLabel property.
   * Flag indicating points should be added by label rather than module code
   * @see #addPointsByLabel
   */
  @SuppressWarnings("unused")
  public boolean getAddPointsByLabel() { return getBoolean(addPointsByLabel); }

  /**
   * Set the addPointsByLabel property.
   * Flag indicating points should be added by label rather than module code
   * @see #addPointsByLabel
   */
  @SuppressWarnings("unused")
  public void setAddPointsByLabel(boolean v) { setBoolean(addPointsByLabel, v, null); }

  /**
   * Slot for the boolean property named prefixModuleCodes.
   * Flag indicating the module type and number should be added as a prefix in the display name
   * @see #getPrefixModuleCodes()
   * @see #setPrefixModuleCodes(boolean)
   */
  @SuppressWarnings("unused")
  public static final Property prefixModuleCodes = newProperty(0, false, null);

  /**
   * Get the prefixModuleCodes property.
   * Flag indicating the module type and number should be added as a prefix in the display name
   * @see #prefixModuleCodes
   */
  @SuppressWarnings("unused")
  public boolean getPrefixModuleCodes() { return getBoolean(prefixModuleCodes); }

  /**
   * Set the prefixModuleCodes property.
   * Flag indicating the module type and number should be added as a prefix in the display name
   * @see #prefixModuleCodes
   */
  @SuppressWarnings("unused")
  public void setPrefixModuleCodes(boolean v) { setBoolean(prefixModuleCodes, v, null); }

  //endregion

  //region Type

  @Override
  public Type getType() { return TYPE; }

  // Loaded once through Sys so the framework can map this class to its Niagara type; getType
  // returns this instance.
  public static final Type TYPE = Sys.loadType(BModuleWizardCommitJob.class);

  //endregion

  //region Run/Cancel Overrides

  @Override
  public void doRun(Context cx)
    throws Exception
  {
    // The commit runs on a separate thread so doRun returns at once; the job's final state is set
    // later by success or failed inside commitDiscoveredModules, not here.
    Thread thread = new Thread(this::commitDiscoveredModules);
    thread.start();
  }

  @Override
  public void doCancel(Context cx)
    throws Exception
  {
    // Cancelling only raises the flag: the commit thread keeps decoding the file, but each handler
    // callback checks cancelled and returns without touching the station, so devices committed
    // earlier stay as they are.
    setJobState(BJobState.canceling);
    cancelled = true;
    canceled();
  }

  // complete is reached on success, failure and cancellation alike, so the discovery file is
  // removed on every outcome before the superclass records the final state.
  @Override
  public void complete(BJobState state)
  {
    // Remove the temporary discovery file before the job finishes
    cleanupDiscoveryFile();
    //noinspection CallToSuperClass
    super.complete(state);
  }

  //endregion

  //region Job Implementation

  /**
   * Comits the discovered module data to the station
   */
  protected void commitDiscoveredModules()
  {
    // Any exception from opening, decoding or handling the file lands in the outer catch and marks
    // the job failed; success is reached only after the whole document has been decoded.
    try
    {
      // try-with-resources closes the stream before success or failed is called, even when
      // decoding throws.
      try (InputStream in = getDiscoveryFileInputStream())
      {
        ModuleWizardFileDecoder decoder = new ModuleWizardFileDecoder(in);
        // One handler per run: its fields carry the current device and containers from one
        // callback to the next, so it relies on receiving the callbacks in document order.
        DocumentHandler handler = new DocumentHandler();
        decoder.decodeDocument(handler);
      }
      success();
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.INFO))
      {
        logger.log(Level.INFO, "An unexpected error occurred while committing the wizard changes to the station.", e);
      }
      // The error is logged at INFO only, and failed records the exception as the job's outcome.
      failed(e);
    }
  }

  /**
   * Creates a Java InputStream from the discovery file
   */
  protected InputStream getDiscoveryFileInputStream()
    throws IOException
  {
    BFileSystem fs = BFileSystem.INSTANCE;
    // The path comes from BModuleWizardSupport, the same helper cleanupDiscoveryFile uses to
    // delete it, so reading and deleting refer to one file.
    BIFile file = fs.makeFile(BModuleWizardSupport.getDiscoveryFilePath());
    // The caller owns the returned stream and must close it, as commitDiscoveredModules does.
    return new BufferedInputStream(file.getInputStream());
  }

  /**
   * Deletes the temporary file if possible
   */
  protected void cleanupDiscoveryFile()
  {
    try
    {
      // Failures here are logged and swallowed so that a leftover file never stops complete from
      // reaching the superclass.
      BModuleWizardSupport.tryClearDiscoveryFile();
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.INFO))
      {
        logger.log(Level.INFO, "Failed to delete the module discovery wizard's temporary file.", e);
      }
    }
  }

  /**
   * Document handler for callbacks raised by ModuleWizardFileDecoder
   */
  private class DocumentHandler
    implements ModuleWizardFileDecoder.Handler
  {
    /**
     * Set by startDevice and cleared in endDevice; while it is null, endDevice skips sorting.
     */
    private BTrendDevice device;
    private BTrendScheduleDeviceExt scheduleContainer;
    private BTrendDeviceHistoryExt historyContainer;
    /**
     * Where new points go: it starts as the device's points container, moves into a folder in
     * startPointFolder and back to the parent in endPointFolder.
     */
    private BComponent pointContainer;

    /**
     * Stack of point references already present, one set per open container. startDevice pushes
     * the set for the device's points, each startPointFolder pushes one for its folder and
     * endPointFolder pops it, so point checks only the innermost container.
     */
    private final Deque<HashSet<String>> existingPoints = new LinkedList<>();
    /**
     * The history, import and export sets are flat for each device; they are filled once in
     * startDevice and emptied in endDevice.
     */
    private final HashSet<String> existingHistories = new HashSet<>();
    private final HashSet<String> existingScheduleImports = new HashSet<>();
    private final HashSet<String> existingScheduleExports = new HashSet<>();

    @Override
    public void startDevice(BOrd ord)
    {
      if (cancelled)
      {
        return;
      }

      try
      {
        // The ord from the file is resolved relative to the local station, so it must be a path
        // inside this station.
        BOrd deviceOrd = BOrd.make(BOrd.make("local:|station:"), ord);
        device = (BTrendDevice) deviceOrd.resolve().get();
        if (device != null)
        {
          pointContainer = device.getPoints();
          historyContainer = device.getHistories();
          scheduleContainer = device.getSchedules();
          // Publishes the device name so anyone watching the job sees which device is being
          // committed.
          setCurrentDevice(device.getDisplayName(null));
          // The queries run after the containers are assigned, because queryExistingPoints reads
          // pointContainer and pushes the first set onto the stack.
          queryExistingPoints();
          queryExistingHistories();
          queryExistingSchedules();
        }
      }
      catch (UnresolvedException e)
      {
        if (logger.isLoggable(Level.INFO))
        {
          // Only an unresolved ord is handled here; the message includes the ord so the missing
          // device can be traced. The device stays null, so its items are skipped.
          logger.info(String.format("Could not commit discovery wizard changes for device with the ord " +
            "\"%s\". The device was not found in this station.", ord.toDebugString()));
        }
      }
    }

    /**
     * Enters a point folder by slot name, reusing a point folder that already sits under that
     * slot, so a second commit adds into the same folder instead of a new one.
     */
    @Override
    public void startPointFolder(String name, int instance)
    {
      if (cancelled || device == null)
      {
        return;
      }

      // escape the slot name since display names may contain characters that aren't valid within slots
      String slot = SlotPath.escape(name);
      BValue val = pointContainer.get(slot);
      if (val instanceof BPointFolder)
      {
        pointContainer = (BComponent) val;
      }
      else
      {
        // A new folder records the directory number from the file and shows the unescaped name as
        // its display name.
        BTrendPointFolder folder = new BTrendPointFolder();
        folder.setDirectoryNumber(instance);
        Property prop = pointContainer.add(slot, folder);
        pointContainer.setDisplayName(prop, BFormat.make(name), null);
        pointContainer = folder;
      }
      // Pushed after pointContainer has moved, so the top of the stack describes this folder; a
      // brand-new folder yields an empty set.
      queryExistingPoints();
    }

    @Override
    public void point(BDiscoveredPoint discovery)
    {
      if (cancelled || device == null)
      {
        return;
      }

      // Points are matched by trend item reference, not by slot or display name, so renaming a
      // point in the station does not make it be added again.
      if (!existingPoints.peek().contains(discovery.getPointReference()))
      {
        addPoint(discovery);
      }
    }

    @Override
    public void endPointFolder()
    {
      // Climbs only from a folder, so it never moves above the device's points container. Nothing
      // is popped when cancelled, matching startPointFolder, which pushes nothing then.
      if (cancelled || device == null)
      {
        return;
      }
      if (pointContainer instanceof BPointFolder)
      {
        pointContainer = (BComponent) pointContainer.getParent();
      }
      existingPoints.pop();
    }

    @Override
    public void history(BDiscoveredHistory discovery)
    {
      if (cancelled || device == null)
      {
        return;
      }

      // Compares the module name with keys built in queryExistingHistories as "P" followed by the
      // plot number; plot 5 gives "P5", and only an exact match skips the history.
      if (!existingHistories.contains(discovery.getModuleName()))
      {
        addHistory(discovery);
      }
    }

    @Override
    public void schedule(BDiscoveredTimeSchedule discovery)
    {
      if (cancelled || device == null)
      {
        return;
      }

      // Duplicate checks for schedules happen per flag inside addSchedule, since an import and an
      // export may each exist without the other.
      addSchedule(discovery);
    }

    @Override
    public void calendar(BDiscoveredCalendar calendar)
    {
      if (cancelled || device == null)
      {
        return;
      }

      addCalendar(calendar);
    }

    @Override
    public void endDevice()
    {
      if (cancelled)
      {
        return;
      }

      try
      {
        // Sorting runs only when startDevice resolved a device; the finally block resets all
        // per-device state either way, so nothing carries into the next device.
        if (device != null)
        {
          sortPoints();
          sortHistories();
          sortSchedules();
        }
      }
      catch (Exception e)
      {
        if (logger.isLoggable(Level.INFO))
        {
          // Errors while sorting are logged and not rethrown, so a problem with one device does
          // not fail the whole job.
          logger.log(Level.INFO, String.format("Unexpected error when trying to add new components " +
            "for device \"%s\".", device.getName()), e);
        }
      }
      finally
      {
        device = null;
        pointContainer = null;
        scheduleContainer = null;
        historyContainer = null;
        existingPoints.clear();
        existingHistories.clear();
        existingScheduleImports.clear();
        existingScheduleExports.clear();
      }

      // Called once per device so the job framework sees progress during a long commit.
      heartbeat();
    }

    private void addPoint(BDiscoveredPoint discovery)
    {
      // The proxy ext ties the new point to the device item by its reference, the same value
      // queryExistingPoints reads back to detect duplicates.
      BTrendProxyExt ext = new BTrendProxyExt();
      ext.setTrendItemReference(discovery.getPointReference());

      BControlPoint point = makePoint(discovery);
      point.setFacets(discovery.getFacets());
      point.setProxyExt(ext);
      // A copy is added because a Niagara value can have only one parent.
      point.add("icon", discovery.getIcon().newCopy(true), 5);

      // The trailing '?' asks Niagara to make the slot name unique, so two points with the same
      // label or code are both added.
      Property prop = pointContainer.add(getPointSlotName(discovery), point);
      pointContainer.setDisplayName(prop, getDisplayNameForModule(discovery), null);
      increment(totalPointsAdded);
    }

    private String getPointSlotName(BDiscoveredPoint discovery)
    {
      if (getAddPointsByLabel())
      {
        // By label, the label is escaped into a valid slot name and '?' is appended.
        return SlotPath.escape(discovery.getLabel()) + '?';
      }
      else
      {
        // By module code, the number is padded to four digits: type "S" and number 12 give
        // "S0012?".
        return String.format("%s%04d?", discovery.getModuleType(), discovery.getModuleNumber());
      }
    }

    private BControlPoint makePoint(BDiscoveredPoint discovery)
    {
      // DOUBLE gives a numeric point, LONG_INT an enum point, a 1-bit bit string a boolean point
      // and any other type a string point, each in its writable form when the discovery marks the
      // item writable.
      if (discovery.getValueDataType() == ParameterValueType.DOUBLE.getOrdinal())
      {
        return discovery.getIsWritable() ? new BNumericWritable() : new BNumericPoint();
      }
      else if (discovery.getValueDataType() == ParameterValueType.LONG_INT.getOrdinal())
      {
        return discovery.getIsWritable() ? new BEnumWritable() : new BEnumPoint();
      }
      else if (discovery.getValueDataType() == ParameterValueType.BIT_STRING_1_BIT.getOrdinal())
      {
        return discovery.getIsWritable() ? new BBooleanWritable() : new BBooleanPoint();
      }
      else
      {
        return discovery.getIsWritable() ? new BStringWritable() : new BStringPoint();
      }
    }

    private void addHistory(BDiscoveredHistory discovery)
    {
      BTrendHistoryImport history = new BTrendHistoryImport();
      // The history id pairs the device's formatted name with the discovery's formatted name,
      // keeping it distinct per device and module.
      history.setHistoryId(BHistoryId.make(
        BDiscoveredHistory.formatDeviceNameForHistoryId(device),
        discovery.getFormatedName()));
      history.setPlotNumber(discovery.getModuleNumber());
      history.setPointFacets(discovery.getFacets());
      history.setPrecision(discovery.getPrecision());
      history.setPlotCapacity(discovery.getPlotCapacity());
      history.setPlotInterval(discovery.getPlotInterval());
      history.setPlotSource(discovery.getSourceModule());

      // Only configure the trigger interval when the discovered history asks for it
      if (discovery.shouldConfigureTriggerInterval())
      {
        // The network's history extension is passed to getSuggestedIntervalTrigger to work out the
        // trigger interval.
        BTrendNetwork network = TrendUtil.getTrendNetwork(device);
        BTrendHistoryNetworkExt networkExt = (BTrendHistoryNetworkExt) network.getHistoryNetworkExt();
        history.setExecutionTime(new BTimeTrigger(discovery.getSuggestedIntervalTrigger(networkExt)));
      }
      // Called after all configuration setters so the overrides reflect the values just set.
      history.updateConfigOverrides();
      // Enable the history
      history.setEnabled(true);

      // Spaces are removed before escaping, so "Zone Temp" becomes "ZoneTemp?".
      Property prop = historyContainer.add(SlotPath.escape(discovery.getLabel()
        .replace(" ", "")) + '?', history);
      historyContainer.setDisplayName(prop, getDisplayNameForModule(discovery), null);
      increment(totalHistoriesAdded);
    }

    private void addSchedule(BDiscoveredTimeSchedule discovery)
    {
      BTrendScheduleDeviceExt deviceExt = scheduleContainer;
      BTrendScheduleImport importExt = null;
      // Import and export are checked against separate sets keyed by item type plus item number:
      // an existing import of type "Z" and number 4 gives "Z4", which blocks a new import only
      // when the module name is exactly "Z4".
      if (getCreateScheduleImports() && !existingScheduleImports.contains(discovery.getModuleName()))
      {
        importExt = createScheduleImport(discovery, deviceExt);
        increment(totalScheduleImportsAdded);
      }

      if (getCreateScheduleExports() && !existingScheduleExports.contains(discovery.getModuleName()))
      {
        // The import just created, or null, decides whether the export is linked to an import.
        createScheduleExport(discovery, importExt, deviceExt);
        increment(totalScheduleExportsAdded);
      }
    }

    private void addCalendar(BDiscoveredCalendar discovery)
    {
      BTrendScheduleDeviceExt deviceExt = scheduleContainer;
      BTrendScheduleImport importExt = null;
      // Same logic as addSchedule; createScheduleImport tells calendars apart by their type.
      if (getCreateScheduleImports() && !existingScheduleImports.contains(discovery.getModuleName()))
      {
        importExt = createScheduleImport(discovery, deviceExt);
        increment(totalScheduleImportsAdded);
      }

      if (getCreateScheduleExports() && !existingScheduleExports.contains(discovery.getModuleName()))
      {
        createScheduleExport(discovery, importExt, deviceExt);
        increment(totalScheduleExportsAdded);
      }
    }

    private String getScheduleSlotName(BDiscoveredModule discovery, boolean export)
    {
      // Label mode falls back to the module code when the label is empty: type "A", number 7,
      // import side gives "A0007_IMP?"; label "Hall" on the export side gives "Hall_EXP?".
      if (getAddPointsByLabel() && !discovery.getLabel().isEmpty())
      {
        return SlotPath.escape(discovery.getLabel()) + '_' + (export ? "EXP" : "IMP") + '?';
      }
      else
      {
        return String.format("%s%04d_%s?", discovery.getModuleType(), discovery.getModuleNumber(), export ?
          "EXP" : "IMP");
      }
    }

    private BTrendScheduleImport createScheduleImport(BDiscoveredModule discovery,
       BTrendScheduleDeviceExt deviceExt)
    {
      BTrendScheduleImport ext = new BTrendScheduleImport();
      ext.setItemNumber(discovery.getModuleNumber());
      ext.setEnabled(true);

      BAbstractSchedule schedule;
      if (discovery instanceof BDiscoveredCalendar)
      {
        // Calendars get item type "E" and time schedules "Z"; queryExistingSchedules builds its
        // duplicate keys from this tag plus the item number.
        ext.setItemType("E");
        schedule = new BCalendarSchedule();
      }
      else
      {
        ext.setItemType("Z");
        schedule = makeSchedule((BDiscoveredTimeSchedule) discovery);
      }
      ((BControlSchedule) schedule).add("ext", ext);

      // Enum schedules take their range from the device configuration's facets under "y" plus the
      // state category, so category 3 reads "y3"; any failure is logged at FINE and the schedule
      // keeps its default facets.
      if (schedule instanceof BEnumSchedule)
      {
        try
        {
          BTrendDeviceConfiguration config = device.getConfiguration();
          BFacets deviceFacets = config.getDeviceFacets();
          BEnumRange testme = (BEnumRange) deviceFacets.get(
            String.format("y%d", ((BDiscoveredTimeSchedule) discovery).getStateCategory()), null);
          ((BEnumSchedule) schedule).setFacets(BFacets.makeEnum(testme));
        }
        catch (Exception e)
        {
          if (logger.isLoggable(Level.FINE))
          {
            logger.log(Level.FINE, "Unexpected error setting facets for enum time schedule import", e);
          }
        }
      }

      String slot = getScheduleSlotName(discovery, false);
      Property prop = deviceExt.add(String.format(slot, discovery.getModuleNumber()), schedule);
      deviceExt.setDisplayName(prop, getDisplayNameForModule(discovery), null);
      // The ext is returned rather than the schedule so createScheduleExport can reach the
      // schedule through getSchedule.
      return ext;
    }

    private BControlSchedule makeSchedule(BDiscoveredTimeSchedule discovery)
    {
      // Data type 1 maps to an enum schedule, 2 to numeric, and every other value to boolean.
      switch (discovery.getDataType())
      {
        case 1:
          return new BEnumSchedule();
        case 2:
          return new BNumericSchedule();
        default:
          return new BBooleanSchedule();
      }
    }

    private void createScheduleExport(BDiscoveredModule discovery,
      BTrendScheduleImport importExt, BTrendScheduleDeviceExt deviceExt)
    {
      BTrendScheduleExport export = new BTrendScheduleExport();
      export.setItemType(discovery.getModuleType());
      export.setItemNumber(discovery.getModuleNumber());
      // importExt is non-null only when an import was created in this same call, so an export
      // whose import already existed is created disabled and unmatched.
      if (getCreateScheduleImports() && importExt != null)
      {
        //noinspection UseOfPropertyAccessorsInsteadOfProperty
        export.setMatchScheduleImport(true);
        // The supervisor ord is the slot path of the schedule that holds the new import.
        export.setSupervisorOrd(importExt.getSchedule().getSlotPathOrd());
        export.setEnabled(true);
      }
      else
      {
        //noinspection UseOfPropertyAccessorsInsteadOfProperty
        export.setMatchScheduleImport(false);
        export.setEnabled(false);
      }

      String slot = getScheduleSlotName(discovery, true);
      Property prop = deviceExt.add(String.format(slot, discovery.getModuleNumber()), export);
      deviceExt.setDisplayName(prop, getDisplayNameForModule(discovery), null);
    }

    private void increment(Property prop)
    {
      // Reads and rewrites the job's counter property; every call comes from the commit thread.
      setInt(prop, getInt(prop) + 1);
    }

    private void queryExistingPoints()
    {
      HashSet<String> existing = new HashSet<>();
      // Only control points with a trend proxy ext count, and their item reference becomes the key
      // that point checks.
      Consumer<BValue> consumer = value -> {
        if (value instanceof BControlPoint)
        {
          BAbstractProxyExt ext = ((BControlPoint) value).getProxyExt();
          if (ext instanceof BTrendProxyExt)
          {
            existing.add(((BTrendProxyExt) ext).getTrendItemReference());
          }
        }
      };
      enumerateExistingItems(pointContainer, consumer);
      // Pushed rather than stored so each nested folder gets its own set on the stack.
      existingPoints.push(existing);
    }

    private void queryExistingHistories()
    {
      // Reads the device's history container directly and non-recursively.
      BComponent base = device.getHistories();
      Consumer<BValue> consumer = value -> {
        if (value instanceof BTrendHistoryImport)
        {
          existingHistories.add("P" + ((BTrendHistoryImport) value).getPlotNumber());
        }
      };
      enumerateExistingItems(base, consumer);
    }

    private void queryExistingSchedules()
    {
      BComponent base = device.getSchedules();
      Consumer<BValue> consumer = value -> {
        // A schedule counts through its "ext" child import; an export is itself a dynamic child of
        // the container.
        if ((value instanceof BControlSchedule) || (value instanceof BCalendarSchedule))
        {
          BValue ext = ((BControlSchedule) value).get("ext");
          if (ext instanceof BTrendScheduleImport)
          {
            BTrendScheduleImport scheduleImport = (BTrendScheduleImport) ext;
            existingScheduleImports.add(scheduleImport.getItemType() + scheduleImport.getItemNumber());
          }
        }
        else if (value instanceof BTrendScheduleExport)
        {
          BTrendScheduleExport scheduleExport = (BTrendScheduleExport) value;
          existingScheduleExports.add(scheduleExport.getItemType() + scheduleExport.getItemNumber());
        }
      };
      enumerateExistingItems(base, consumer);
    }

    private void enumerateExistingItems(BComponent base, Consumer<BValue> consumer)
    {
      // With recurse false, only the container's own dynamic children are visited and nested
      // folders are not entered.
      enumerateExistingItems(base, consumer, false);
    }

    private void enumerateExistingItems(BComponent base, Consumer<BValue> consumer, boolean recurse)
    {
      try
      {
        // Only dynamic properties are visited, so frozen slots of the container never add keys.
        for (Property prop : base.getDynamicPropertiesArray())
        {
          BValue value = base.get(prop);
          consumer.accept(value);
          if ((value instanceof BFolder) && recurse)
          {
            enumerateExistingItems(value.asComponent(), consumer, recurse);
          }
        }
      }
      catch (Exception e)
      {
        // Failures are logged at FINE and swallowed, leaving a partial set, so items in this
        // container may be added again.
        if (logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, String.format("Failed to query exsiting items for component %s.",
            base.getOrdInSession()), e);
        }
      }
    }

    private void sortPoints()
    {
      sortPoints(device.getPoints());
    }

    private void sortPoints(BComponent parent)
    {
      // Each level is sorted and reordered, then each child point folder is sorted the same way;
      // an empty container ends the recursion.
      Property[] props = parent.getDynamicPropertiesArray();
      if (props.length > 0)
      {
        Arrays.sort(props, ModuleSorterFactory.makePointComparator(parent));
        // The whole sorted array of dynamic properties is passed back, so every slot gets its new
        // position.
        parent.reorder(props);
        for (BPointFolder folder : parent.getChildren(BPointFolder.class))
        {
          sortPoints(folder);
        }
      }
    }

    private void sortHistories()
    {
      Property[] props = historyContainer.getDynamicPropertiesArray();
      if (props.length > 0)
      {
        // Histories are flat, so one sort of the container is enough; schedules below are handled
        // the same way.
        Arrays.sort(props, ModuleSorterFactory.makeHistoryComparator(historyContainer));
        historyContainer.reorder(props);
      }
    }

    private void sortSchedules()
    {
      Property[] props = scheduleContainer.getDynamicPropertiesArray();
      if (props.length > 0)
      {
        Arrays.sort(props, ModuleSorterFactory.makeScheduleComparator(scheduleContainer));
        scheduleContainer.reorder(props);
      }
    }

    private BFormat getDisplayNameForModule(BDiscoveredModule discovery)
    {
      String displayName = discovery.getLabel();
      if (getPrefixModuleCodes())
      {
        // With the prefix on, reference "S12" and label "Flow" give "S12 Flow"; a label already
        // starting with "S12 " is left alone, so the prefix is never doubled.
        String prefix = discovery.getPointReference() + ' ';
        if (!displayName.startsWith(prefix))
        {
          displayName = prefix + displayName;
        }
      }
      // Escaped after prefixing so the prefix is escaped along with the label.
      displayName = DisplayNameUtils.getEscapedDisplayName(displayName, false);
      return BFormat.make(displayName);
    }
  }

  //endregion

  //region Fields

  private volatile boolean cancelled;

  //endregion

  //region Logging

  private static final TrendContextualisedLogger logger =
    TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);

  //endregion

}
