/*
 * Runs as a Niagara job that resolves its deviceOrd to a Trend device, starts a
 * HistoryDiscoveryTask on that device's system communicator, and serves as the task's host. The
 * task reports back through the host callbacks. Each discovered plot module goes into the results
 * component, progress updates the job's progress, and the success or failure callbacks end the
 * job. The task field is shared between doRun and doCancel. A cancel that arrives before doRun has
 * built the task therefore only clears the results and cancels the job.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.jobs.ModuleDiscoveryTask;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * <p>
 * A job that discovers the plot modules of a {@link BTrendDevice} and adds a {@link BDiscoveredHistory} for each such module to its results.
 * </p>
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "deviceOrd",
                type = "BOrd",
                defaultValue = "BOrd.NULL",
                flags = 265
        ),
        @NiagaraProperty(
                name = "results",
                type = "BComponent",
                defaultValue = "new BComponent()"
        )
})
public class BDiscoverHistoryImportsJob extends BJob implements HistoryDiscoveryTaskHost {
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    //region Property "deviceOrd"

    /**
     * Slot for the <code>deviceOrd</code> property.
     *
     * @see com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob#getDeviceOrd
     * @see com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob#setDeviceOrd
     */
    public static final Property deviceOrd = newProperty(265, BOrd.NULL, null);

    /**
     * Get the <code>deviceOrd</code> property.
     *
     * @see com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob#deviceOrd
     */
    public BOrd getDeviceOrd() {
        return (BOrd) get(deviceOrd);
    }

    /**
     * Set the <code>deviceOrd</code> property.
     *
     * @see com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob#deviceOrd
     */
    public void setDeviceOrd(BOrd v) {
        set(deviceOrd, v, null);
    }

    //endregion Property "deviceOrd"

    //region Property "results"

    /**
     * Slot for the <code>results</code> property.
     *
     * @see com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob#getResults
     * @see com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob#setResults
     */
    public static final Property results = newProperty(0, new BComponent(), null);

    /**
     * Get the <code>results</code> property.
     *
     * @see com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob#results
     */
    public BComponent getResults() {
        return (BComponent) get(results);
    }

    /**
     * Set the <code>results</code> property.
     *
     * @see com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob#results
     */
    public void setResults(BComponent v) {
        set(results, v, null);
    }

    //endregion Property "results"

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BDiscoverHistoryImportsJob.class);

    //endregion Type

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    private ModuleDiscoveryTask task;

    // Starts discovery and returns. The job's final state is set later by taskSucceeded or one of
    // the taskFailed callbacks, not here.
    public final void doRun(Context cx) {
        // Checked before any ord resolution, so a job started with no running station fails with a
        // localized message instead of resolving against nothing.
        if (Sys.getStation() == null)
        {
            failed(new Exception(lexicon.getText("PlotDiscovery.Station.NotReady")));
            return;
        }
        // The ord is resolved relative to this job. The resolved object is cast to BComplex and
        // passed to TrendUtil.getTrendDevice to find the owning Trend device.
        BTrendDevice trendDevice = TrendUtil.getTrendDevice(((BComplex)getDeviceOrd().resolve(this).get()));
        // Built the same way as makeHistoryDiscoveryTask, with this job as host. It is kept in the
        // field so doCancel can stop it.
        task = new HistoryDiscoveryTask(trendDevice, TrendUtil.getTrendSystem(trendDevice).getCommunicator(), this);
        task.discover();
    }

    public void doCancel(Context cx) {
        // Only a running job is cancelled; in any other state this action does nothing.
        if (getJobState().isRunning()) {
            setJobState(BJobState.canceling);
            // The task is still null if cancel arrives before doRun has created it.
            if (task != null) {
                task.cancel();
            }
            // Partial results are removed so a cancelled job leaves no discovered modules behind.
            clearResults();
            complete(BJobState.canceled);
        }
    }

    @Override
    public void logmsg(String msg) {
        // Lets the discovery task write its messages into this job's log.
        log().message(msg);
    }

    private void clearResults() {
        getResults().removeAll();
    }

    @Override
    public void addResult(BTrendDevice dev, BDiscoveredHistory module) {
        // The slot name is the escaped module name with '?' appended. For example, a module named
        // P3 becomes slot "P3?". Two results with the same module name map to the same slot name.
        getResults().add(SlotPath.escape(module.getModuleName()) +'?', module);
    }

    @Override
    public void updateProgress(ModuleDiscoveryTask task, int progressPercent) {
        // The task's percentage is passed straight through, so its range is whatever the task
        // reports.
        setProgress(progressPercent);
    }

    // Succeeds whether or not any modules were added to results.
    @Override
    public void taskSucceeded(ModuleDiscoveryTask task) {
        // job finished with/without list of discovered modules
        success();
    }

    // Fails the job with the task's exception as the cause.
    @Override
    public void taskFailed(ModuleDiscoveryTask task, Exception e) {
        // Failed during discovery.
        failed(e);
    }

    // Used when the task fails without an exception, so the job is completed directly in the
    // failed state.
    @Override
    public void taskFailed(ModuleDiscoveryTask task) {
        complete(BJobState.failed);
    }

    /**
     * <p>
     * Creates an instance of {@link HistoryDiscoveryTask}.
     * </p>
     *
     * @param srcDevice the source to discover historical modules from.
     * @param host      the host for this discovery.
     * @return an instance of {@link HistoryDiscoveryTask}.
     */
    public static HistoryDiscoveryTask makeHistoryDiscoveryTask(BTrendDevice srcDevice,
                                                                HistoryDiscoveryTaskHost host) {
        // Builds the same task as doRun, but for any host, using the communicator of the device's
        // Trend system.
        return new HistoryDiscoveryTask(
                srcDevice,
                TrendUtil.getTrendSystem(srcDevice).getCommunicator(),
                host);
    }
    // Supplies localized text such as the station-not-ready message used in doRun.
    private static final Lexicon lexicon = Lexicon.make(BDiscoverHistoryImportsJob.class);

}
