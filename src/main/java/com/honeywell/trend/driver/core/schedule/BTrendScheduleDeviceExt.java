package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.logging.Level;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.schedule.BScheduleDeviceExt;
import javax.baja.driver.schedule.BScheduleExport;
import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrendScheduleDeviceExt is the schedule device extension for Trend devices. It
 * provides factory methods for the {@link BTrendScheduleExport} and
 * {@link BTrendScheduleImport} components, and an action to submit a
 * {@link BDiscoverScheduleJob} that discovers schedules on the device.
 */
@NiagaraType
@NiagaraAction
(
  name="submitScheduleDiscoveryJob",
  flags=4,
  parameterType="BDiscoverScheduleJob",
  defaultValue="new BDiscoverScheduleJob()",
  returnType="BOrd"
)
@NiagaraProperty
(
  name="retryTrigger",
  type="BTimeTrigger",
  defaultValue="makeDefaultRetryTrigger()"
)
public class BTrendScheduleDeviceExt
  extends BScheduleDeviceExt
{
  /*+ ------------------------------------------------------------
      BEGIN GENERATED CODE - DO NOT EDIT BELOW THIS LINE!!!
      ------------------------------------------------------------ */

// property "retryTrigger" 

  /**
   * Slot for the {@code retryTrigger} property.
   * @see #getRetryTrigger
   * @see #setRetryTrigger
   */
  public static final Property retryTrigger = newProperty(0, makeDefaultRetryTrigger(), null);

  /**
   * Get the {@code retryTrigger} property.
   * @see #retryTrigger
   */
  public BTimeTrigger getRetryTrigger() { return (BTimeTrigger) get(retryTrigger); }

  /**
   * Set the {@code retryTrigger} property.
   * @see #retryTrigger
   */
  public void setRetryTrigger(BTimeTrigger v) { set(retryTrigger, v, null); }

// action "submitScheduleDiscoveryJob" 

  /**
   * Slot for the {@code submitScheduleDiscoveryJob} action.
   * @see #submitScheduleDiscoveryJob(BDiscoverScheduleJob parameter)
   */
  public static final Action submitScheduleDiscoveryJob = newAction(4, new BDiscoverScheduleJob(), null);

  /**
   * Invoke the {@code submitScheduleDiscoveryJob} action.
   * @see #submitScheduleDiscoveryJob
   */
  public BOrd submitScheduleDiscoveryJob(BDiscoverScheduleJob parameter) { return (BOrd)invoke(submitScheduleDiscoveryJob, parameter, null); }

// type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendScheduleDeviceExt.class);

  /*+ ------------------------------------------------------------
      END GENERATED CODE - DO NOT EDIT ABOVE THIS LINE!!!
      ------------------------------------------------------------ */

  @Override
  public void started()
    throws Exception
  {
    super.started();
    log.setContextPrefix(((BTrendDevice) getDevice()).getLoggerPrefix());
  }

  @Override
  public final BScheduleExport makeExport(String name)
  {
    return new BTrendScheduleExport();
  }

  @Override
  public final BScheduleImportExt makeImportExt()
  {
    return new BTrendScheduleImport();
  }

  public final BOrd doSubmitScheduleDiscoveryJob(BDiscoverScheduleJob parameter, Context cx)
  {
    return parameter.submit(cx);
  }

  private final TrendContextualisedLogger log = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SCHEDULES);

  public static BTimeTrigger makeDefaultRetryTrigger()
  {
    BIntervalTriggerMode mode = BIntervalTriggerMode.make(BRelTime.makeHours(1));
    return new BTimeTrigger(mode);
  }

  @Override
  public void added(Property p, Context cx)
  {
    super.added(p, cx);

    BValue brt = this.get(p);
    try
    {
      if (this.isRunning() && cx != Context.decoding && log.isLoggable(Level.INFO))
      {
        if (brt instanceof BTrendScheduleExport)
        {
          BTrendScheduleExport export = (BTrendScheduleExport) brt;
          log.info(String.format("New export for schedule %s%d added to the station.", export.getItemType(), export.getItemNumber()));
        }
        else if (brt instanceof BControlSchedule)
        {
          BControlSchedule schedule = (BControlSchedule) brt;
          BTrendScheduleImport[] importExt = (BTrendScheduleImport[]) schedule.getChildren(BTrendScheduleImport.class);
          if (importExt.length > 0)
          {
            log.info(String.format("New import for schedule %s%d added to the station.", importExt[0].getItemType(), importExt[0].getItemNumber()));
          }
        }

      }
    }
    catch (Exception e)
    {
      // Do nothing. It is just logging.
    }
  }

  @Override
  public void removed(Property p, BValue oldValue, Context cx)
  {
    super.removed(p, oldValue, cx);
    try
    {
      if (this.isRunning() && log.isLoggable(Level.INFO))
      {
        if (oldValue instanceof BTrendScheduleExport)
        {
          BTrendScheduleExport export = (BTrendScheduleExport) oldValue;
          log.info(String.format("Export for time schedule Z%d removed from the station.", export.getItemNumber()));
        }
        else if (oldValue instanceof BControlSchedule)
        {
          // BControlSchedule isn't an export so we need to get the import
          // extension and extract.
          BControlSchedule schedule = (BControlSchedule) oldValue;
          BTrendScheduleImport[] importExt = (BTrendScheduleImport[]) schedule.getChildren(BTrendScheduleImport.class);
          if (importExt.length > 0)
          {
            log.info(String.format("Import for time schedule Z%d removed from the station.", importExt[0].getItemNumber()));
          }
        }
      }
    }
    catch (Exception e)
    {
      // Do nothing. It is just logging.
    }
  }
}
