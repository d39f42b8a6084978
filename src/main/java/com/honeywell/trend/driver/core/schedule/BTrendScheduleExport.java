package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.AbstractAsyncCommsTask;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.IContextualLoggable;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.logging.Level;

import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.schedule.BScheduleExport;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;

/**
 * BTrendScheduleExport exports the schedule referenced by {@code supervisorOrd}
 * to a Trend time schedule when the execute action is invoked.
 * <p>
 * When {@code matchScheduleImport} is set, the export looks up the
 * {@link BTrendScheduleImport} with the same item type and number and uses its
 * schedule as the supervisor schedule.
 * </p>
 */
@NiagaraType
@NiagaraProperties
({
@NiagaraProperty
(
  name="supervisorOrd",
  type="BOrd",
  defaultValue="BOrd.NULL"
),
@NiagaraProperty
(
  name="actualOrd",
  type="String",
  defaultValue="",
  flags=4
),
@NiagaraProperty
(
  name="itemType", 
  type="BString", 
  defaultValue="BString.make(\"Z\")"
),
@NiagaraProperty
(
  name="itemNumber", 
  type="int", 
  defaultValue="1"
),
@NiagaraProperty
(
  name="executionTime",
  type="BTimeTrigger",
  defaultValue="new BTimeTrigger(BManualTriggerMode.make())"
),
@NiagaraProperty
(
  name="matchScheduleImport", 
  type="boolean",
  defaultValue="true"
),
@NiagaraProperty
(
  name="monthsToExport",
  type="int",
  defaultValue="1",
  facets={@Facet(name="BFacets.MIN",value="1"), @Facet(name="BFacets.MAX",value="12")}
)
})
public class BTrendScheduleExport
  extends BScheduleExport
  implements IContextualLoggable
{
  /*+ ------------------------------------------------------------
      BEGIN GENERATED CODE - DO NOT EDIT BELOW THIS LINE!!!
      ------------------------------------------------------------ */

// property "supervisorOrd" 

  /**
   * Slot for the {@code supervisorOrd} property.
   * @see #getSupervisorOrd
   * @see #setSupervisorOrd
   */
  public static final Property supervisorOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code supervisorOrd} property.
   * @see #supervisorOrd
   */
  public BOrd getSupervisorOrd() { return (BOrd) get(supervisorOrd); }

  /**
   * Set the {@code supervisorOrd} property.
   * @see #supervisorOrd
   */
  public void setSupervisorOrd(BOrd v) { set(supervisorOrd, v, null); }

// property "actualOrd" 

  /**
   * Slot for the {@code actualOrd} property.
   * @see #getActualOrd
   * @see #setActualOrd
   */
  public static final Property actualOrd = newProperty(4, "", null);

  /**
   * Get the {@code actualOrd} property.
   * @see #actualOrd
   */
  public String getActualOrd() { return getString(actualOrd); }

  /**
   * Set the {@code actualOrd} property.
   * @see #actualOrd
   */
  public void setActualOrd(String v) { setString(actualOrd, v, null); }

// property "itemType" 

  /**
   * Slot for the {@code itemType} property.
   * @see #getItemType
   * @see #setItemType
   */
  public static final Property itemType = newProperty(0, BString.make("Z"), null);

  /**
   * Get the {@code itemType} property.
   * @see #itemType
   */
  public String getItemType() { return getString(itemType); }

  /**
   * Set the {@code itemType} property.
   * @see #itemType
   */
  public void setItemType(String v) { setString(itemType, v, null); }

// property "itemNumber" 

  /**
   * Slot for the {@code itemNumber} property.
   * @see #getItemNumber
   * @see #setItemNumber
   */
  public static final Property itemNumber = newProperty(0, 1, null);

  /**
   * Get the {@code itemNumber} property.
   * @see #itemNumber
   */
  public int getItemNumber() { return getInt(itemNumber); }

  /**
   * Set the {@code itemNumber} property.
   * @see #itemNumber
   */
  public void setItemNumber(int v) { setInt(itemNumber, v, null); }

// property "executionTime" 

  /**
   * Slot for the {@code executionTime} property.
   * @see #getExecutionTime
   * @see #setExecutionTime
   */
  public static final Property executionTime = newProperty(0, new BTimeTrigger(BManualTriggerMode.make()), null);

  /**
   * Get the {@code executionTime} property.
   * @see #executionTime
   */
  public BTimeTrigger getExecutionTime() { return (BTimeTrigger) get(executionTime); }

  /**
   * Set the {@code executionTime} property.
   * @see #executionTime
   */
  public void setExecutionTime(BTimeTrigger v) { set(executionTime, v, null); }

// property "matchScheduleImport" 

  /**
   * Slot for the {@code matchScheduleImport} property.
   * @see #getMatchScheduleImport
   * @see #setMatchScheduleImport
   */
  public static final Property matchScheduleImport = newProperty(0, true, null);

  /**
   * Get the {@code matchScheduleImport} property.
   * @see #matchScheduleImport
   */
  public boolean getMatchScheduleImport() { return getBoolean(matchScheduleImport); }

  /**
   * Set the {@code matchScheduleImport} property.
   * @see #matchScheduleImport
   */
  public void setMatchScheduleImport(boolean v) { setBoolean(matchScheduleImport, v, null); }

// property "monthsToExport" 

  /**
   * Slot for the {@code monthsToExport} property.
   * @see #getMonthsToExport
   * @see #setMonthsToExport
   */
  public static final Property monthsToExport = newProperty(0, 1, BFacets.make(BFacets.make("min",1),BFacets.make("max",12)));

  /**
   * Get the {@code monthsToExport} property.
   * @see #monthsToExport
   */
  public int getMonthsToExport() { return getInt(monthsToExport); }

  /**
   * Set the {@code monthsToExport} property.
   * @see #monthsToExport
   */
  public void setMonthsToExport(int v) { setInt(monthsToExport, v, null); }

// type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendScheduleExport.class);
  /*+ ------------------------------------------------------------
      END GENERATED CODE - DO NOT EDIT ABOVE THIS LINE!!!
      ------------------------------------------------------------ */

  private static final Lexicon lexicon = Lexicon.make(BTrendScheduleExport.class);
  private BTrendScheduleImport scheduleImport = null;

  @Override
  public final IFuture post(Action a, BValue arg, Context cx)
  {
    try
    {
      return super.post(a, arg, cx);
    }
    catch (Exception e)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, "An unexpected error occurred when trying to initiate the action \"" + SlotPath.unescape(a.getName()) + "\".", e);
      }
    }

    return null;
  }

  @Override
  protected IFuture postExecute(Action action, BValue value, Context context)
  {
    if (isRunning() && (action == execute))
    {
      doExecute();
    }
    return null;
  }

  @Override
  public void doExecute()
  {
    if (Sys.getStation() == null)
    {
      // Not running inside a station.
      return;
    }

    if (isUnoperational())
    {
      String msg = TrendUtil.lex.getText("historyEditing.status.taskNotPossible", new Object[] { getStatus().toString(null) });
      updateProgress((msg == null) ? "Unable to run, as status is " + getStatus().toString(null) : msg);
      executeFail();
      return;
    }

    BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
      try
      {
        BaseSequencedScheduleTask task = TrendScheduleFactory.makeScheduleExportTask(this, getMonthsToExport());
        task.setNiagaraSchedule(getSupervisor());

        task.addEventListener(new AbstractAsyncCommsTask.AsyncCommsTaskEventListener()
        {
          @Override
          public void taskStarted(AbstractAsyncCommsTask.TaskStartedEvent e)
          {
            executeInProgress();
            updateProgress(lexicon.getText("ScheduleExport.status.exportStarted", new Object[] { getDisplayName(null) }));
            if (log.isLoggable(Level.INFO))
            {
              log.info("Starting time schedule/calendar export...");
            }
          }

          @Override
          public void taskProgressed(AbstractAsyncCommsTask.TaskProgressedEvent e)
          {
            updateProgress(e.getMessage());
          }

          @Override
          public void taskCompleted(AbstractAsyncCommsTask.TaskCompletedEvent e)
          {
            String cause = "";

            if (e.isSuccess())
            {
              executeOk();
              updateProgress(lexicon.getText("ScheduleExport.status.exportCompleted", new Object[] { getDisplayName(null) }));
              if (log.isLoggable(Level.INFO))
              {
                log.info("Schedule export completed successfully.");
              }
            }
            else
            {
              if (task.isFault())
              {
                cause = task.getFaultCause();
              }
              executeFail(cause);

              if (log.isLoggable(Level.INFO))
              {
                log.info("Schedule export failed.");
              }
              updateProgress(lexicon.getText("ScheduleExport.status.exportFailed", new Object[] { getDisplayName(null) }));
            }
          }

          @Override
          public void taskCancelled(AbstractAsyncCommsTask.TaskCancelledEvent e)
          {
            executeFail("Export cancelled");
            updateProgress("Schedule export cancelled.");
          }
        });

        task.start();
      }
      catch (Exception e)
      {
        executeFail(e);
      }
    });
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    updateContextLogger();

    if (getMatchScheduleImport())
    {
      matchScheduleImport();
    }
  }

  @Override
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    if (prop == itemNumber || prop == itemType)
    {
      updateContextLogger();
      if (isRunning() && getMatchScheduleImport())
      {
        matchScheduleImport();
      }
    }
  }

  private void updateContextLogger()
  {
    if (isRunning())
    {
      log.setContextPrefix(((BTrendDevice) getDevice()).getLoggerPrefix() + " [" + getItemType() + getItemNumber() + "]");
    }
  }

  private void matchScheduleImport()
  {
    // Clear any previous match.
    scheduleImport = null;
    BTrendScheduleDeviceExt scheduleDeviceExt = (BTrendScheduleDeviceExt) getParent();
    BControlSchedule[] scheduleImports = (BControlSchedule[]) scheduleDeviceExt.getChildren(BControlSchedule.class);
    for (BControlSchedule schedule : scheduleImports)
    {

      BTrendScheduleImport[] importExtArray = (BTrendScheduleImport[]) schedule.getChildren(BTrendScheduleImport.class);
      for (BTrendScheduleImport importExt : importExtArray)
      {
        if (importExt.getItemType().equals(this.getItemType()) && importExt.getItemNumber() == this.getItemNumber())
        {
          // Match, so set this sup/parent ord to it.
          setSupervisorOrd(importExt.getSchedule().getSlotPathOrd());
          
          //Set the actual ord for the display
          String actualOrdTmp = importExt.getSchedule().getSlotPathOrd().toString();
          actualOrdTmp = actualOrdTmp.substring(0, actualOrdTmp.lastIndexOf("/"));
          setActualOrd(actualOrdTmp);
          scheduleImport = importExt;
          break;
        }
      }
    }
    if (null == scheduleImport && log.isLoggable(Level.INFO))
    {
      log.info(String.format("Could not find a matching importer for %s. Check configuration.", this.getSlotPathOrd().toString()));
    }
  }

  /**
   * Update the progress shown on the matched schedule import, if there is one.
   * 
   * @param currentState the progress text to show
   */
  public void updateProgress(String currentState)
  {
    if (null != scheduleImport)
    {
      scheduleImport.setProgress(currentState);
    }
  }

  /**
   * Return the schedule referenced by the supervisor ord.<br>
   * 
   * @return schedule.
   */
  public BAbstractSchedule getSupervisor()
  {
    return (BAbstractSchedule) getSupervisorOrd().get(this);
  }

  /**
   * Set the last trigger time of the execution trigger to the current time
   * if it has not been set yet.
   */
  public final void updateLastExecutedTime()
  {
    BAbsTime lastTimeRun = getExecutionTime().getLastTrigger();
    if (lastTimeRun == null || lastTimeRun.equals(BAbsTime.NULL))
    {
      getExecutionTime().setLastTrigger(BAbsTime.now());
    }
  }

  @Override
  public TrendContextualisedLogger getContextLogger()
  {
    return log;
  }

  private final TrendContextualisedLogger log = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SCHEDULES);

}
