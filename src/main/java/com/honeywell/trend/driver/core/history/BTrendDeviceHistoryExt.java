/*
 * History device extension for a Trend device. It exposes an action that submits a
 * BDiscoverHistoryImportsJob and returns the job's ord, and it declares BTrendHistoryImport as its
 * import descriptor type. When a BTrendHistoryImport child is added or removed while the extension
 * is running, it logs an INFO message. On start it gives its logger the owning device's logger
 * prefix.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.logging.Level;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The default action argument is a fresh job. That job's doRun resolves its deviceOrd, so the
 * device ord has to be set on the job that is passed in.
 */
@NiagaraType
@NiagaraAction(
    name = "submitHistoryImportDiscoveryJob",
    flags = 4,
    parameterType = "BDiscoverHistoryImportsJob",
    defaultValue = "new BDiscoverHistoryImportsJob()",
    returnType = "BOrd"
)
public class BTrendDeviceHistoryExt extends BHistoryDeviceExt {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Action "submitHistoryImportDiscoveryJob"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>submitHistoryImportDiscoveryJob</code> action.
   * @see com.honeywell.trend.driver.core.history.BTrendDeviceHistoryExt#submitHistoryImportDiscoveryJob(BDiscoverHistoryImportsJob parameter)
   */
  public static final Action submitHistoryImportDiscoveryJob = newAction(4,  new BDiscoverHistoryImportsJob(), null);

  /**
   * Invoke the <code>submitHistoryImportDiscoveryJob</code> action.
   * @see com.honeywell.trend.driver.core.history.BTrendDeviceHistoryExt#submitHistoryImportDiscoveryJob
   */
  public BOrd submitHistoryImportDiscoveryJob(BDiscoverHistoryImportsJob parameter) { return (BOrd)invoke(submitHistoryImportDiscoveryJob, parameter, null); }

  //endregion Action "submitHistoryImportDiscoveryJob"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendDeviceHistoryExt.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final BOrd doSubmitHistoryImportDiscoveryJob(BDiscoverHistoryImportsJob job, Context cx)
  {
    // Submitting hands the job to the job service, and the returned ord lets the caller find and
    // follow it.
    return job.submit(cx);
  }

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  @Override public void started() throws Exception
  {
    // The base extension is started first, then the logger prefix is set from the device.
    super.started();
    // The cast assumes the parent device is a BTrendDevice; any other device type throws
    // ClassCastException here.
    log.setContextPrefix(((BTrendDevice) getDevice()).getLoggerPrefix());
  }

  ////////////////////////////////////////////////////////////////
  // Component
  ////////////////////////////////////////////////////////////////

  @Override
  public void added(Property property, Context context) {
    super.added(property, context);

    // Read after super.added so the value of the newly added slot is available.
    BValue newValue = get(property);
    // The level check skips building the message when INFO logging is off.
    if (log.isLoggable(Level.INFO)) {
      try {
        // Values added while the station is being decoded are not logged, so loading saved imports
        // does not produce one message per plot.
        if (isRunning() && context != Context.decoding && newValue instanceof BTrendHistoryImport) {
          log.info(String.format("New history import for plot module P%d added to the station.", ((BTrendHistoryImport) newValue).getPlotNumber()));
        }
      }
      catch (Exception ignore) {
      }
    }
  }

  @Override
  public void removed(Property property, BValue oldValue, Context context) {
    super.removed(property, oldValue, context);

    if (log.isLoggable(Level.INFO)) {
      try {
        // Unlike additions, removals are not filtered by decoding context.
        if (isRunning() && oldValue instanceof BTrendHistoryImport) {
          log.info(String.format("History import for plot module P%d removed from the station.", ((BTrendHistoryImport) oldValue).getPlotNumber()));

        }
      }
      catch (Exception ignore) {
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // BHistoryDeviceExt interface
  ////////////////////////////////////////////////////////////////

  public final Type getImportDescriptorType() { return BTrendHistoryImport.TYPE; }

  public BIcon getIcon() {
    // Returns the shared icon built once when the class loads.
    return icon;
  }

  /**
   * The logger starts without a prefix; started() adds the device's prefix.
   */
  private final TrendContextualisedLogger log = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY);
  /**
   * The icon path uses the module that holds BTrendDevice, pointing at Plots.png in its img
   * folder.
   */
  private final static BIcon icon = BIcon.make("module://" + Sys.getModuleForClass(BTrendDevice.class).getModuleName() + "/img/Plots.png");
}
