/*
 * Holds a Trend device's schedule import and runs it on a background thread, reporting the outcome
 * through execute status and a progress string. started makes the child schedule match the parent
 * schedule's type, then sets the logger prefix and the Px views; later edits to itemNumber or
 * itemType refresh those two. doExecute builds an import task from TrendScheduleFactory, hands it
 * the schedule to import into, and turns its started, progressed, completed and cancelled events
 * into executeInProgress, executeOk or executeFail plus progress text. doWriteSchedules finds the
 * device's export whose supervisor ord matches this schedule and invokes it. getNavOrd sends
 * navigation to whichever Px view property suits the current runtime.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.AbstractAsyncCommsTask;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.IContextualLoggable;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.logging.Level;

import javax.baja.agent.BPxView;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.security.BPermissions;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
  // itemType defaults to "Z"; updatePxViews switches to the calendar views only when it equals
  // "E", and every other value gets the schedule views.
  @NiagaraProperty(
    name = "itemType",
    type = "BString",
    defaultValue = "BString.make(\"Z\")"
  ),
  @NiagaraProperty(
    name = "itemNumber",
    type = "int",
    defaultValue = "1"
  ),
  @NiagaraProperty(
    name = "schedule",
    type = "BAbstractSchedule",
    defaultValue = "new BBooleanSchedule()"
  ),
  @NiagaraProperty(
    name = "executionTime",
    type = "BTimeTrigger",
    defaultValue = "new BTimeTrigger(BManualTriggerMode.make())"
  ),
  @NiagaraProperty(
    name = "stateCategory",
    type = "int",
    defaultValue = "-1"
  ),
  @NiagaraProperty(
    name = "progress",
    type = "String",
    defaultValue = " ",
    flags = 4
  ),
  @NiagaraProperty(
    name = "scheduleHome",
    type = "BPxView",
    defaultValue = "makeSchedulePxView()",
    flags = 4
  ),
  @NiagaraProperty(
    name = "wbScheduleHome",
    type = "BPxView",
    defaultValue = "makeScheduleWbPxView()",
    flags = 4
  )
})
@NiagaraAction(
  name = "writeSchedules"
)
public class BTrendScheduleImport extends BScheduleImportExt implements IContextualLoggable {
  // One logger per instance; updateContextLogger rewrites its prefix, and getContextLogger hands
  // this same object to collaborators.
  private final TrendContextualisedLogger log = 
      TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SCHEDULES);

  /*
   +------------------------------------------------------------------------+
   | Properties
   +------------------------------------------------------------------------+
   */

  //region Property "itemType"

  /**
   * Slot for the <code>ItemType</code> property.
   * the computing item type
   * @see #getItemType
   * @see #setItemType
   */
  public static final Property itemType = newProperty(0, BString.make("Z"), null);

  /**
   * Get the <code>ItemType</code> property.
   * the computing item type
   * @see #itemType
   */
  public String getItemType() { return getString(itemType); }

  /**
   * Set the <code>ItemType</code> property.
   * the computing item type
   * @see #itemType
   */
  public void setItemType(String v) { setString(itemType, v, null); }

  //endregion Property "itemType"

  //region Property "itemNumber"

  /**
   * Slot for the <code>ItemNumber</code> property.
   * the number of the schedule
   * @see #getItemNumber
   * @see #setItemNumber
   */
  public static final Property itemNumber = newProperty(0, 1, null);

  /**
   * Get the <code>ItemNumber</code> property.
   * the number of the schedule
   * @see #itemNumber
   */
  public int getItemNumber() { return getInt(itemNumber); }

  /**
   * Set the <code>ItemNumber</code> property.
   * the number of the schedule
   * @see #itemNumber
   */
  public void setItemNumber(int v) { setInt(itemNumber, v, null); }

  //endregion Property "itemNumber"

  //region Property "schedule"

  /**
   * Slot for the <code>Schedule</code> property.
   * The schedule imported from the LCS.
   * @see #getSchedule
   * @see #setSchedule
   */
  public static final Property schedule = newProperty(0, new BBooleanSchedule(), null);

  /**
   * Get the <code>Schedule</code> property.
   * The schedule imported from the LCS.
   * @see #schedule
   */
  public BAbstractSchedule getSchedule() { return (BAbstractSchedule)get(schedule); }

  /**
   * Set the <code>Schedule</code> property.
   * The schedule imported from the LCS.
   * @see #schedule
   */
  public void setSchedule(BAbstractSchedule v) { set(schedule, v, null); }

  //endregion Property "schedule"

  //region Property "executionTime"

  /**
   * Slot for the <code>ExecutionTime</code> property.
   * The time at which the action will be run.
   * @see #getExecutionTime
   * @see #setExecutionTime
   */
  public static final Property executionTime = newProperty(0, new BTimeTrigger(BManualTriggerMode.make()), null);

  /**
   * Get the <code>ExecutionTime</code> property.
   * The time at which the action will be run.
   * @see #executionTime
   */
  public BTimeTrigger getExecutionTime() { return (BTimeTrigger)get(executionTime); }

  /**
   * Set the <code>ExecutionTime</code> property.
   * The time at which the action will be run.
   * @see #executionTime
   */
  public void setExecutionTime(BTimeTrigger v) { set(executionTime, v, null); }

  //endregion Property "executionTime"

  //region Property "stateCategory"

  /**
   * Slot for the <code>StateCategory</code> property.
   * @see #getStateCategory
   * @see #setStateCategory
   */
  public static final Property stateCategory = newProperty(0, -1, null);

  /**
   * Get the <code>StateCategory</code> property.
   * @see #stateCategory
   */
  public int getStateCategory() { return getInt(stateCategory); }

  /**
   * Set the <code>StateCategory</code> property.
   * @see #stateCategory
   */
  public void setStateCategory(int v) { setInt(stateCategory, v, null); }

  //endregion Property "stateCategory"

  //region Property "progress"

  /**
   * Slot for the <code>Progress</code> property.
   * Shows the progress of the last run of this action.
   * @see #getProgress
   * @see #setProgress
   */
  public static final Property progress = newProperty(4, " ", null);

  /**
   * Get the <code>Progress</code> property.
   * Shows the progress of the last run of this action.
   * @see #progress
   */
  public String getProgress() { return getString(progress); }

  /**
   * Set the <code>Progress</code> property.
   * Shows the progress of the last run of this action.
   * @see #progress
   */
  public void setProgress(String v) { setString(progress, v, null); }

  //endregion Property "progress"

  //region Property "scheduleHome"

  /**
   * Slot for the <code>ScheduleHome</code> property.
   * @see #getScheduleHome
   * @see #setScheduleHome
   */
  public static final Property scheduleHome = newProperty(4, makeSchedulePxView(), null);

  /**
   * Get the <code>ScheduleHome</code> property.
   * @see #scheduleHome
   */
  public BPxView getScheduleHome() { return (BPxView)get(scheduleHome); }

  /**
   * Set the <code>ScheduleHome</code> property.
   * @see #scheduleHome
   */
  public void setScheduleHome(BPxView v) { set(scheduleHome, v, null); }

  //endregion Property "scheduleHome"

  //region Property "wbScheduleHome"

  /**
   * Slot for the <code>WbScheduleHome</code> property.
   * @see #getWbScheduleHome
   * @see #setWbScheduleHome
   */
  public static final Property wbScheduleHome = newProperty(4, makeScheduleWbPxView(), null);

  /**
   * Get the <code>WbScheduleHome</code> property.
   * @see #wbScheduleHome
   */
  public BPxView getWbScheduleHome() { return (BPxView)get(wbScheduleHome); }

  /**
   * Set the <code>WbScheduleHome</code> property.
   * @see #wbScheduleHome
   */
  public void setWbScheduleHome(BPxView v) { set(wbScheduleHome, v, null); }

  //endregion Property "wbScheduleHome"

  /*
   +------------------------------------------------------------------------+
   | Actions
   +------------------------------------------------------------------------+
   */

  //region Action "writeSchedules"

  /**
   * Slot for the <code>WriteSchedules</code> action.
   * @see #writeSchedules()
   */
  public static final Action writeSchedules = newAction(0, null);

  /**
   * Invoke the <code>WriteSchedules</code> action.
   * @see #writeSchedules
   */
  public void writeSchedules() { invoke(writeSchedules, null, null); }

  //endregion Action "writeSchedules"

  //region Type Info

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTrendScheduleImport.class);
  
  // Supplies the ScheduleImport and ScheduleExport status texts written to the progress property.
  private final static Lexicon lexicon =
    Lexicon.make(BTrendScheduleImport.class);

  //endregion Type Info

  @Override
  public void started() throws Exception
  {
    // Run the base start-up first so the running state and parent links are in place before the
    // checks below use them.
    super.started();
    
    // The parent is cast without a check, so this extension must sit directly under a
    // BAbstractSchedule or start-up fails with a ClassCastException.
    BAbstractSchedule h = (BAbstractSchedule)getParent();
    BAbstractSchedule s = getSchedule();

    // Sync the schedule type with the parent schedule
    if (!s.getType().is(h.getType()))
    {
      // When the types differ, the child is replaced by a new empty instance of the parent's type,
      // so its previous content is discarded; for example, the default BBooleanSchedule gives way
      // if the parent is another schedule type.
      s = (BAbstractSchedule)h.getType().getInstance();
      setSchedule(s);
    }

    updateContextLogger();

    // The views are rebuilt only while running, because updatePxViews may resolve files through
    // the station.
    if (isRunning())
    {
      updatePxViews();
    }
  }

  @Override
  public void changed(Property p, Context cx)
  {
    // Let the base class react to the change before the extra handling here.
    super.changed(p, cx);

    // itemNumber feeds the logger prefix and itemType chooses the Px views, so each change
    // refreshes only what depends on it.
    if (p == itemNumber)
    {
      updateContextLogger();
    }
    else if (p == itemType)
    {
      updatePxViews();
    }
  }
  
  private void updateContextLogger()
  {
    // Before start-up the device chain may not be ready, so the prefix is left unchanged until the
    // component is running.
    if (isRunning())
    {
        // Gives log lines such as the device prefix followed by " [Z3]" for item number 3;
        // getDevice must return a BTrendDevice.
        log.setContextPrefix(((BTrendDevice)getDevice()).getLoggerPrefix() + 
            " [Z" + getItemNumber() + ']');
    }
  }

  /**
   * Post an action, catching any exceptions. Sub-classes should override
   * {@link #postExecute(Action, BValue, Context)}
   */
  @Override
  public final IFuture post(Action action, BValue arg, Context cx)
  {
    // Any exception thrown while posting is swallowed and only logged at FINE, so the caller gets
    // null instead of a future and no error.
    try
    {
      return super.post(action, arg, cx);
    }
    catch (Exception ex)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, "An unexpected error occurred when trying to "
          + "initiate the action \"" + SlotPath.unescape(action.getName())
          + "\".", ex);
      }

      return null;
    }
  }

  /**
   * Method for sub-classes to override instead of
   * {@link #post(Action, BValue, Context)}.
   *
   */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // Does nothing unless the component is running, and always returns null because doExecute only
    // queues background work.
    if (isRunning())
      doExecute();
    return null;
  }

  /**
   * Method to abstract execution of import out of the comm task.
   */
  public void doExecute()
  {
    // Without a station context the import cannot run at all, so this is checked before the device
    // status.
    if (Sys.getStation() == null)
    {
      executeFail("Unable to run, as station context is invalid.");
      setProgress("Unable to run, as station context is invalid.");
      return;
    }

    if (isUnoperational())
    {
      // The lexicon text is used when present; if it is null, both the failure cause and the
      // progress fall back to an English message that names the status.
      final String logMsg = TrendUtil.lex.getText("historyEditing.status.taskNotPossible",
          new Object[] { getStatus().toString(null) });

      executeFail(logMsg == null ? "Unable to run, as status is " + getStatus().toString(null) : logMsg);
      setProgress(logMsg == null ? "Unable to run, as status is " + getStatus().toString(null) : logMsg);
      return;
    }

    // The extension is captured in a local so the background lambda can pass it to the factory.
    final BTrendScheduleImport _this = this;
    final BackgroundCommsProcessors thdPool =
        BackgroundCommsProcessors.instance();

    // The task is built and started on the shared background pool, so this method returns at once;
    // the result arrives later through the listener callbacks.
    thdPool.backgroundTaskThdPool.submit(() ->
    {
        try
        {
          if (log.isLoggable(Level.INFO))
          {
            log.info("Starting time schedule import...");
          }

          // The factory chooses the concrete task for this extension; building it happens on the
          // pool thread, so a failure here ends in the catch below.
          final BaseSequencedScheduleTask task =
              TrendScheduleFactory.makeScheduleImportTask(_this);

          // The task receives the schedule returned by getSubordinate as the target to import
          // into.
          task.setNiagaraSchedule(getSubordinate());
          
          // The listener is attached before start so that the taskStarted event cannot be missed.
          task.addEventListener(new AbstractAsyncCommsTask.AsyncCommsTaskEventListener()
          {
            
            @Override
            public void taskStarted(AbstractAsyncCommsTask.TaskStartedEvent event)
            {
              // Marks the execution as in progress and shows the parent's display name in the
              // progress text.
              executeInProgress();
              setProgress(lexicon.getText("ScheduleImport.status.importStarted", 
                      new Object[] { getParent().getDisplayName(null) }));
            }
            
            @Override
            public void taskProgressed(AbstractAsyncCommsTask.TaskProgressedEvent event)
            {
              // Passes the task's own progress message straight through to the progress property.
              setProgress(event.getMessage());
            }
            
            @Override
            public void taskCompleted(AbstractAsyncCommsTask.TaskCompletedEvent event)
            {
              // Success gives executeOk and the completed text; failure gives executeFail and the
              // failed text.
              if (event.isSuccess())
              {
                executeOk();
                if (log.isLoggable(Level.INFO))
                {
                  log.info("Schedule import completed successfully.");
                }
                setProgress(lexicon.getText("ScheduleImport.status.importCompleted", 
                    new Object[] { getParent().getDisplayName(null) }));
              }
              else
              {
                // The cause is read only when the task is faulted; setFault stores it before
                // firing a failed completion, so it is already set here. Any other failure reports
                // an empty cause.
                String e = (task.isFault()) ? task.getFaultCause() : "";
                executeFail(e);
                if (log.isLoggable(Level.INFO))
                {
                  log.info("Schedule import failed.");
                }
                setProgress(lexicon.getText("ScheduleImport.status.importFailed", 
                    new Object[] { getParent().getDisplayName(null) }));
              }
            }
            
            @Override
            public void taskCancelled(AbstractAsyncCommsTask.TaskCancelledEvent event)
            {
              // Cancellation counts as a failed execution with a fixed cause.
              executeFail("Import cancelled");
              setProgress("Schedule import cancelled.");
            }
          });

          // Start the task only after it is fully wired.
          task.start();
        }
        catch (Exception e)
        {
          // Errors raised while building or wiring the task mark the execution failed.
          executeFail(e);
          if (log.isLoggable(Level.FINE))
          {
            log.log(Level.INFO, "An unexpected error occurred while importing the "
                    + "time schedule.", e);
          }
        }
    });
  }

  // Triggers the device-side export that belongs to this schedule, on the background pool.
  public void doWriteSchedules()
  {
    final BackgroundCommsProcessors thdPool = BackgroundCommsProcessors
            .instance();

    thdPool.backgroundTaskThdPool.submit(() ->
    {
      BTrendScheduleExport targetExport = null;

      // Show the initiated status before searching, so the user sees activity even if no export is
      // found.
      setProgress(lexicon.getText("ScheduleExport.status.exportInitiated"));

      // The match key is the slot path of the schedule property, compared as a string with each
      // export's supervisor ord.
      String supervisorOrd = getSchedule().getSlotPath().toString();

      BTrendDevice device = (BTrendDevice) getDevice();
      // Exports are searched only among the direct BTrendScheduleExport children of the device's
      // schedules extension.
      BTrendScheduleDeviceExt scheduleDeviceExt = device.getSchedules();

      BTrendScheduleExport[] exports = scheduleDeviceExt.getChildren(BTrendScheduleExport.class);

      // The first export whose supervisor ord string equals the key wins; any further matches are
      // ignored.
      for (BTrendScheduleExport export : exports)
      {
        if (export.getSupervisorOrd().toString().equals(supervisorOrd))
        {
          targetExport = export;
          break;
        }
      }

      if (targetExport != null)
      {
        // Invokes the export's execute action directly, without waiting for it to finish.
        targetExport.invoke(BTrendScheduleExport.execute, null);
      }
      else
      {
        // With no matching export, only the progress text records that none was found.
        setProgress(lexicon.getText("ScheduleExport.status.exportNotFound"));
      }
    });
  }

  // Default browser (hx) view: schedules.px packaged in the module that holds BTrendDevice.
  public static BPxView makeSchedulePxView()
  {
    return new BPxView(
            BIcon.make( "module://icons/x16/views/view.png" ),
            BOrd.make("module://"+Sys.getModuleForClass(BTrendDevice.class).getModuleName()+"/schedules/schedules.px"),
            BPermissions.make( 1 ),
            BTypeSpec.make( "hx", "HxPxMedia" ) );
  }

  // Default Workbench view: the same module's schedules/workbench.px with Workbench Px media.
  public static BPxView makeScheduleWbPxView()
  {
    return new BPxView(
            BIcon.make( "module://icons/x16/views/view.png" ),
            BOrd.make("module://"+Sys.getModuleForClass(BTrendDevice.class).getModuleName()+"/schedules/workbench.px"),
            BPermissions.make( 1 ),
            BTypeSpec.make( "workbench", "WbPxMedia" ) );
  }

  // For each view, a copy of the Px file under file:^trendn4 is used when it resolves; otherwise
  // the view packaged in the module is used.
  private void updatePxViews()
  {
    // Item type "E" selects the calendars Px files; every other item type uses the schedules
    // files.
    if (this.getItemType().equals("E"))
    {
      BPxView cal = MakePxView("calendars/schedules.px", "hx", "HxPxMedia");
      // If the calendar file is missing under file:^trendn4, the module's calendars/schedules.px
      // is used instead.
      if (null == cal)
        cal = new BPxView(
                BIcon.make( "module://icons/x16/views/view.png" ),
                BOrd.make("module://"+Sys.getModuleForClass(BTrendDevice.class).getModuleName()+"/calendars/schedules.px"),
                BPermissions.make( 1 ),
                BTypeSpec.make( "hx", "HxPxMedia" ) );
      this.setScheduleHome(cal);
      cal = MakePxView("calendars/workbench.px", "workbench", "WbPxMedia");
      // Same fallback for the Workbench calendar view.
      if (null == cal)
        cal = new BPxView(
           BIcon.make( "module://icons/x16/views/view.png" ),
           BOrd.make("module://"+Sys.getModuleForClass(BTrendDevice.class).getModuleName()+"/calendars/workbench.px"),
           BPermissions.make( 1 ),
           BTypeSpec.make( "workbench", "WbPxMedia" ) );
      this.setWbScheduleHome(cal);
    }
    else
    {
      // Schedules use the same override-or-default rule, reusing the two static factory methods as
      // defaults.
      BPxView sched = MakePxView("schedules/schedules.px", "hx", "HxPxMedia");
      this.setScheduleHome(sched != null ? sched : makeSchedulePxView());
      sched = MakePxView("schedules/workbench.px", "workbench", "WbPxMedia");
      this.setWbScheduleHome(sched != null ? sched : makeScheduleWbPxView());
    }
  }
  
  // Returns a view that points at file:^trendn4/<view>, or null when that file cannot be resolved.
  private BPxView MakePxView(String view, String typeModule, String typeMedia)
  {
    BPxView result = null;
    try
    {
      String dir = "file:^trendn4/"+view;
      // Resolving the ord checks that the file exists; any failure jumps to the catch and leaves
      // result null.
      BOrd.make(dir).resolve().get();
      result = new BPxView(
                      BIcon.make( "module://icons/x16/views/view.png" ),
                      BOrd.make(dir),
                      BPermissions.make( 1 ),
                      BTypeSpec.make( typeModule, typeMedia ) );
    }
    catch (Exception ex)
    {
      // file cannot be resolved
    }
    return result;
  }

  @Override
  public BOrd getNavOrd()
  {
    // A station context means the navigation should show the hx view in scheduleHome; otherwise it
    // shows the Workbench view in wbScheduleHome.
    String view;

    if (Sys.getStation() != null)
      view = "|view:scheduleHome";
    else
      view = "|view:wbScheduleHome";

    BOrd navOrd = super.getNavOrd();

    // A null base ord is returned unchanged because there is nothing to append a view to.
    if (navOrd != null)
    {
      // Load the slots so the view properties exist when the ord is resolved.
      loadSlots();
      // Appends the view selector to the base ord, giving the base ord text followed by
      // "|view:scheduleHome".
      StringBuilder buf = new StringBuilder(navOrd.toString());
      buf.append(view);

      try
      {
        BOrd viewOrd = BOrd.make(buf.toString());
        return viewOrd;
      }
      catch (Exception e)
      {
        if (log.isLoggable(Level.FINEST))
        {
          log.log(Level.FINEST, "An unexpected error occurred while trying "
            + "to get the ord for the schedule home page.", e);
        }

        // If the combined ord cannot be parsed, navigation falls back to the plain base ord.
        return navOrd;
      }
    }
    else
    {
      return navOrd;
    }
  }
  
  /**
   * Sets the last trigger time of the execution time to now if it has not
   * been set yet.
   */
  public final void updateLastExecutedTime()
  {
    // Sets the last trigger time only when none has been recorded, treating both null and
    // BAbsTime.NULL as unset; an existing time is kept.
    BAbsTime lastTimeRun = getExecutionTime().getLastTrigger();

    if (lastTimeRun == null || lastTimeRun.equals(BAbsTime.NULL))
    {
      getExecutionTime().setLastTrigger(BAbsTime.now());
    }
  }
  
  /**
   * Copies the children from the given weekly schedule or calendar into the
   * the BControlSchedule.
   *
   * @param importedSchedule, the schedule to copy from.
   */
  public void copyImportedSchedule(BControlSchedule importedSchedule)
  {
    // The schedule property is cast to BControlSchedule, so a schedule of any other type makes
    // this method throw.
    BControlSchedule editableSchedule = (BControlSchedule)getSchedule();

    //Do copy
    editableSchedule.copyFrom(importedSchedule, Context.NULL);
    
    //Import any supervisorOrd from LCS schedule
    importSupervisor(importedSchedule);
  }
  
  @Override
  public TrendContextualisedLogger getContextLogger()
  {
    // Returns the same instance whose prefix updateContextLogger keeps current.
    return log;
  }
}
