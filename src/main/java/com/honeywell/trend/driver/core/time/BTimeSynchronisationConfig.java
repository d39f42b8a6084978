/*
 * Schedules clock synchronisation for every controller in the parent system, from a daily trigger,
 * a manual action or a host clock jump. Each path ends in doSynchroniseClocks, which submits a
 * BTimeSynchronisationJob for the parent system's ord, but only while enabled is true. started()
 * must run before the schedule can fire, because it swaps in the system-prefixed logger and links
 * the trigger's fire output to the synchroniseClocks action. post sends that action to the
 * background comms thread pool so the caller does not wait while the job is built and submitted.
 */
package com.honeywell.trend.driver.core.time;

import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.logging.Level;

import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

/**
 * Schedule configuration item for system time synchronisation of controllers
 * managed by the driver.
 * 
 */
@NiagaraType
@NiagaraProperties({
    // By default the feature is off, the trigger fires daily at 02:00:00, and synchronisation on
    // station time change is on, so enabling alone turns on both automatic paths.
    @NiagaraProperty(name = "enabled", type = "boolean", defaultValue = "false"),
    @NiagaraProperty(name = "schedule", type = "BTimeTrigger", defaultValue = "new BTimeTrigger(BDailyTriggerMode.make(BTime.make(2, 0, 0)))"),
    @NiagaraProperty(name = "enableUpdatesAtStationTimeChange", type = "boolean", defaultValue = "true"),
})
@NiagaraAction(name = "synchroniseClocks", flags = 16)
public class BTimeSynchronisationConfig extends BComponent {

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code enabled} property.
   * Run time scheduled clock synchronisation still only run for enabled controllers.
   * Triggered clock synchronisation will still be run for enabled controllers.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#getEnabled
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#setEnabled
   */
  public static final Property enabled = newProperty(0, false, null);
  
  /**
   * Get the {@code enabled} property.
   * Run time scheduled clock synchronisation still only run for enabled controllers.
   * Triggered clock synchronisation will still be run for enabled controllers.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Set the {@code enabled} property.
   * Run time scheduled clock synchronisation still only run for enabled controllers.
   * Triggered clock synchronisation will still be run for enabled controllers.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "schedule"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code schedule} property.
   * Configures when the controller clocks should be updated.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#getSchedule
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#setSchedule
   */
  public static final Property schedule = newProperty(0, new BTimeTrigger(BDailyTriggerMode.make(BTime.make(2, 0, 0))), null);
  
  /**
   * Get the {@code schedule} property.
   * Configures when the controller clocks should be updated.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#schedule
   */
  public BTimeTrigger getSchedule() { return (BTimeTrigger)get(schedule); }
  
  /**
   * Set the {@code schedule} property.
   * Configures when the controller clocks should be updated.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#schedule
   */
  public void setSchedule(BTimeTrigger v) { set(schedule, v, null); }

////////////////////////////////////////////////////////////////
// Property "enableUpdatesAtStationTimeChange"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code enableUpdatesAtStationTimeChange} property.
   * Whether the clock update should be run automatically if the station time is changed.
   * If true, upon station time move of more than 5 seconds the controller clocks are kicked off for update.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#getEnableUpdatesAtStationTimeChange
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#setEnableUpdatesAtStationTimeChange
   */
  public static final Property enableUpdatesAtStationTimeChange = newProperty(0, true, null);
  
  /**
   * Get the {@code enableUpdatesAtStationTimeChange} property.
   * Whether the clock update should be run automatically if the station time is changed.
   * If true, upon station time move of more than 5 seconds the controller clocks are kicked off for update.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#enableUpdatesAtStationTimeChange
   */
  public boolean getEnableUpdatesAtStationTimeChange() { return getBoolean(enableUpdatesAtStationTimeChange); }
  
  /**
   * Set the {@code enableUpdatesAtStationTimeChange} property.
   * Whether the clock update should be run automatically if the station time is changed.
   * If true, upon station time move of more than 5 seconds the controller clocks are kicked off for update.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#enableUpdatesAtStationTimeChange
   */
  public void setEnableUpdatesAtStationTimeChange(boolean v) { setBoolean(enableUpdatesAtStationTimeChange, v, null); }

////////////////////////////////////////////////////////////////
// Action "synchroniseClocks"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code synchroniseClocks} action.
   * Immediately synchronise clocks.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#synchroniseClocks()
   */
  public static final Action synchroniseClocks = newAction(16, null);
  
  /**
   * Invoke the {@code synchroniseClocks} action.
   * Immediately synchronise clocks.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationConfig#synchroniseClocks
   */
  public void synchroniseClocks() { invoke(synchroniseClocks, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSynchronisationConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void started() throws Exception {
    // The parent is cast to BTrendSystem, so starting this component under any other parent throws
    // ClassCastException before the link below is made. Until then the field keeps its unprefixed
    // logger.
    logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SYNC, ((BTrendSystem)getParent()).getLoggerPrefix());
    
    // Link the schedule to run this component's action
    linkTo(getSchedule(), BTimeTrigger.fireTrigger, synchroniseClocks);
  }
  
  /**
   * Run the configured time synchronisation action.
   */
  public final void doSynchroniseClocks() {
    try {
      // The flag is checked again here, not only in post, because post passes the action to the
      // default dispatch when disabled. Any invocation that reaches this method while disabled
      // ends as a logged no-op.
      if (getEnabled()) {
        if (logger.isLoggable(Level.INFO)) {
          logger.info("Starting time synchronisation for system.");
        }
        // The job is given the whole system's ord, so every device under the system, including
        // those in nested device folders, is considered for synchronisation.
        final BTrendSystem system = (BTrendSystem)getParent();
        final BTimeSynchronisationJob job = new BTimeSynchronisationJob();
        job.setOrd(system.getOrdInHost());
        // Submitting returns at once and the job runs on its own, so this method never waits for
        // any controller to answer. Progress and outcome show only on the job.
        job.submit(null);
      } else {
        if (logger.isLoggable(Level.FINE)) {
          logger.fine("Ignoring time sync action as the configuration is not enabled.");
        }
      }
    } catch (Exception e) {
      // Any failure while building or submitting the job is caught here and logged as severe.
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "Unexpcted error running synchroniseClocks action.", e);
      }
    }
  }
  
  // The override changes only the synchroniseClocks action. Every other action keeps the
  // component's normal posting behaviour.
  @Override
  public IFuture post(final Action action, final BValue argument, final Context cx) {
    // Action slots are static singletons, so comparing by reference is enough to recognise the
    // action.
    if (action == synchroniseClocks && getEnabled()) {
      // Run the action on the background task pool so that the caller's
      // thread is not tied up while the job is created and submitted.
      BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit((Runnable)this::doSynchroniseClocks);
      // No future is returned on this path, so a caller that posts the action cannot wait for or
      // observe the job submission.
      return null;
    } else {
      // This covers other actions and also synchroniseClocks while disabled. In that case the
      // doSynchroniseClocks check turns the call into a no-op.
      return super.post(action, argument, cx);
    }
  }

  /**
   * Handle the host clock change.
   * 
   * @param shift The BRelTime representing the change in the station time from
   *              it's previous value to the new value. If the new value is
   *              before the old value, shift will be negative.
   */
  public void clockChanged(BRelTime shift) throws Exception {
    
    // Calculate the distance the clock moved. If the absolute shift is less
    // than the threshold, then the value here will be negative.
    final long delta = shift.abs().getMillis() - CLOCK_CHANGE_THRESHOLD_MS;
    
    // Enabled and the feature is updates when the system clock changes
    // Then, for all controllers with a configured time module and 
    // configured time synchronisation, queue a job to update.
    // The clock change threshold acts as a way to ensure infrequent movement.
    // The clock will move about by small amounts using network time protocol.
    // This will leave a small trail of automatic "synchronisation". If this
    // feature were to cause triggered synch of all devices for each change
    // of sub-second, that would be infeasible.
    if      (getEnabled() && getEnableUpdatesAtStationTimeChange() && delta > 0) {
      // Both flags must be true and delta must be strictly positive. A shift of exactly 5 seconds
      // gives delta 0 and does not trigger.
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Host clock changed. Synchronising clocks now.");
      }
      // This goes through the action slot, the same path the schedule link uses, so the post
      // override applies here too.
      synchroniseClocks();
    } else {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine(String.format("Host clock changed but not synchronising. Enabled = %s. Shift = %s. Update on change enabled = %s.",
                Boolean.toString(getEnabled()),
                shift.toString(null),
                Boolean.toString(getEnableUpdatesAtStationTimeChange())));
      }
    }
  }
  
  // The threshold is 5000 ms. For a shift of -7 s, abs gives 7000 ms and delta is 7000 - 5000 =
  // 2000, which is above 0, so clocks are synchronised. A shift of +3 s gives -2000, which is
  // skipped.
  private static final long CLOCK_CHANGE_THRESHOLD_MS = BRelTime.makeSeconds(5).getMillis();
  
  // The logger starts unprefixed so that methods called before started() can still log. started()
  // replaces it with the system's prefixed logger.
  private TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SYNC);
}
