/*
 * Runs as a Niagara job that finds the time schedule and calendar modules of one Trend controller
 * and collects them as child components of its results property. doRun resolves the device from
 * deviceOrd and starts a ScheduleDiscoveryTask. That task works on a background comms thread pool
 * and reports back through the ScheduleDiscoveryTaskHost callbacks implemented here: progress,
 * each discovered item, and final success or failure. The task sends one schedule query,
 * structured or non-structured according to the device specification, and structured devices whose
 * controller spec lists a calendar family get a follow-up calendar query. A
 * TransactionDispatcher.StageMonitor is told of each stage submitted and finished, and the
 * completion runnable registered on it reports the outcome.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BConstraintsDbService;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.jobs.ModuleDiscoveryTask;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * A job to import Time Schedules (Z) and Calendars (E) from a Trend controller
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(name = "deviceOrd", type = "BOrd", defaultValue = "BOrd.NULL", flags = 264),
        @NiagaraProperty(name = "results", type = "BComponent", defaultValue = "new BComponent()")
})
public class BDiscoverScheduleJob extends BJob implements ScheduleDiscoveryTaskHost {
    /* ----------------------------------------------------------------
     * Properties
     * ---------------------------------------------------------------- */

    /**
     * Slot for the {@code deviceOrd} property.
     * The ord of the device to discover.
     */
    public static final Property deviceOrd = newProperty(264, BOrd.NULL, null);

    /**
     * Get the {@code deviceOrd} property.
     *
     * @see #deviceOrd
     */
    public BOrd getDeviceOrd() {
        return (BOrd) get(deviceOrd);
    }

    /**
     * Set the {@code deviceOrd} property.
     *
     * @see #deviceOrd
     */
    public void setDeviceOrd(BOrd v) {
        set(deviceOrd, v, null);
    }

    /**
     * Slot for the {@code results} property.
     * The results of the job.
     *
     * @see #getResults()
     */
    public static final Property results = newProperty(0, new BComponent(), null);

    /**
     * Get the {@code results} property.
     * The results of the job.
     *
     * @see #results
     */
    public BComponent getResults() {
        return (BComponent) get(results);
    }

    /**
     * Set the {@code results} property.
     * The results of the job.
     *
     * @see #results
     */
    public void setResults(BComponent v) {
        set(results, v, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public static final Type TYPE = Sys.loadType(BDiscoverScheduleJob.class);

    /* ---------------------------------------------------------------
     * Attributes
     * ---------------------------------------------------------------- */

    private static final Lexicon lexicon = Lexicon.make(BDiscoverScheduleJob.class);

    // Holds the task started by the latest doRun so doCancel can stop it; it stays null until
    // doRun has resolved the device, which is why doCancel checks it.
    private ScheduleDiscoveryTask task;

    /* ----------------------------------------------------------------
     * Methods
     * ---------------------------------------------------------------- */

    /**
     * Perform the discovery
     * @throws Exception on error
     */
    @Override
    public void doRun(Context context) throws Exception {
        // Without a running station there is nothing to resolve the ord against, so the job
        // returns without starting a task or changing its state here.
        if (Sys.getStation() == null) {
            return;
        }

        // Resolve the Trend device
        final BTrendDevice trendDevice = TrendUtil.getTrendDevice((BComplex) getDeviceOrd().resolve(this).get());

        // discover only submits work to a background pool and returns at once, so doRun finishes
        // before any request is answered; the job's final state is set later through taskSucceeded
        // or taskFailed.
        task = new ScheduleDiscoveryTask(trendDevice, this);
        task.discover();
    }

    /**
     * User has requested to Cancel the job
     */
    @Override
    public void doCancel(Context context) throws Exception {
        // Cancel is acted on only while the job is running; a finished or idle job ignores it.
        if (getJobState().isRunning()) {
            setJobState(BJobState.canceling);

            // Setting the task's flag makes pending stages skip their requests and makes the
            // completion runnable skip its success or failure report, so the job is ended here
            // rather than by the task.
            if (task != null) {
                task.cancel();
            }

            // Items the task has already added are removed, so a cancelled job shows no partial
            // results.
            clearResults();
            complete(BJobState.canceled);
        }
    }

    private void clearResults() {
        getResults().removeAll();
    }

    /**
     * Sends a message to job log
     * @param msg the message
     */
    @Override
    public void logmsg(String msg) {
        // The task calls this from comms callback threads as well as from the pool thread.
        log().message(msg);
    }

    @Override
    public void addResult(BTrendDevice device, BDiscoveredTimeSchedule item) {
        // The module name is escaped into a legal slot name, and the trailing '?' lets Niagara
        // generate a unique slot name, so two modules with the same name do not collide.
        getResults().add(SlotPath.escape(item.getModuleName()) + '?', item);
    }

    @Override
    public void addResult(BTrendDevice device, BDiscoveredCalendar item) {
        // Calendars go into the same results component as time schedules and follow the same slot
        // naming.
        getResults().add(SlotPath.escape(item.getModuleName()) + '?', item);
    }

    @Override
    public void updateProgress(ModuleDiscoveryTask task, int percent) {
        // Percent comes from ScheduleDiscoveryTask.progress, which has already stored it in the
        // task; the values sent run from 10 up to 100.
        setProgress(percent);
    }

    @Override
    public void taskSucceeded(ModuleDiscoveryTask task) {
        // Called from the completion runnable when the stage monitor holds no error code.
        success();
    }

    @Override
    public void taskFailed(ModuleDiscoveryTask task, Exception e) {
        // Used when discover itself throws while setting up or sending the first request; that
        // exception becomes the job's failure cause.
        failed(e);
    }

    @Override
    public void taskFailed(ModuleDiscoveryTask task) {
        // Used when the stage monitor holds an error code, such as from a NAK/SYN reply or a comms
        // error, so there is no exception to pass on.
        complete(BJobState.failed);
    }


    /**
     * Factory method for this {@link ModuleDiscoveryTask}
     * @param srcDevice The source device
     * @param host The host into which to discover the module instances
     * @return the task
     */
    public static ModuleDiscoveryTask makeScheduleDiscoveryTask(BTrendDevice srcDevice, ScheduleDiscoveryTaskHost host) {
        // Lets other hosts run the same schedule discovery into their own result holder; the
        // returned task does nothing until discover is called.
        return new ScheduleDiscoveryTask(srcDevice, host);
    }

    // Carries out one discovery run for one device: discover, then discoverTimeZones choosing the
    // structured or non-structured query, then for structured devices possibly
    // discoverCalendarModules. Each stage reads its reply in a whenComplete callback on whatever
    // thread completes the future. The task keeps its progress and a cancelled flag that is never
    // reset, so each run needs a new task.
    private static class ScheduleDiscoveryTask implements ModuleDiscoveryTask {

        /**
         * Default (only allowed) construction
         * @param trendDevice The source device
         * @param host The module discovery task host
         */
        ScheduleDiscoveryTask(BTrendDevice trendDevice, ScheduleDiscoveryTaskHost host) {
            this.trendDevice = trendDevice;
            this.host = host;
            // The communicator is taken once at construction and used for every request this task
            // sends.
            comm = TrendUtil.getTrendSystem(trendDevice).getCommunicator();

            this.log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_SCHEDULE_DISCOVERY, trendDevice.getLoggerPrefix());
        }

        @Override
        public BTrendDevice getDevice() {
            return trendDevice;
        }

        @Override
        public String getName() {
            return "Schedules";
        }

        /**
         * Entry point for the scheduling discovery
         * <p>
         * Submits the task to the CommsProcessors' background task thread pool
         */
        @Override
        public void discover() {
            // Everything in this lambda runs on the background pool thread, so discover returns
            // before any comms work starts.
            BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {

                // Each request path ends with notifyTaskFinished, the calendar stage adds a
                // notifyTaskSubmitted of its own, and the finally block below submits the first
                // stage and declares that no more top-level stages follow.
                final TransactionDispatcher.StageMonitor finalCompletionMonitor = new TransactionDispatcher.StageMonitor("discoverSchedules");
                try {
                    // Start task
                    finalCompletionMonitor.setCompletionRunnable(() -> {
                        // After a cancel the runnable reports nothing and leaves the job state to
                        // doCancel.
                        if (!cancelled) {    // if not cancelled, finish the job (cancelled is an immediate stop)
                            if (log.isLoggable(Level.INFO)) {
                                log.info("Finished discovering the time schedules.");
                            }
                            // The stages pass NAK_ERROR_CODE, UNEXPECTED_ERROR_CODE or a comms
                            // error code to the monitor through notifyTaskFinished; items already
                            // added stay in results whichever branch runs, and progress is forced
                            // to 100 after the host has been told.
                            if (!finalCompletionMonitor.hasErrorCode()) {
                                host.logmsg(lexicon.getText("TimeSchedule.Discovery.Completed"));
                                host.taskSucceeded(this);
                            } else {
                                host.logmsg(lexicon.getText("TimeSchedule.DiscoveryCompletedWithErrors"));
                                host.taskFailed(this);
                            }
                            progress(100);
                        }
                    });
                    // Set reference to network and constraintsDbService
                    trendNetwork = TrendUtil.getTrendNetwork(trendDevice);
                    // Must be set before discoverTimeZones and hasCalendarModules, which both read
                    // the TSOM specs through it.
                    constraintsDbServiceRef = TrendUtil.getTrendNetwork(trendDevice).getConstraintsDbService();
                    progress(10);
                    // The first request is sent from this pool thread; its reply is handled later
                    // on the comms callback thread.
                    discoverTimeZones(finalCompletionMonitor, ModuleFamily.TIME_SCHEDULE);
                } catch (Exception e) {
                    // Any exception while setting up or sending the first request, including from
                    // the specification lookup in discoverTimeZones, fails the job with that
                    // exception.
                    host.taskFailed(this, e);
                    if (log.isLoggable(Level.FINEST)) {
                        log.log(Level.FINEST, "An unexpected error occurred while importing the time schedules.", e);
                    }
                } finally {
                    // These run even after an exception, so the monitor still sees the first stage
                    // submitted and learns that no further top-level stages will be added.
                    finalCompletionMonitor.notifyTaskSubmitted();
                    finalCompletionMonitor.notifyAllTasksSubmitted();
                }
            });
        }

        /**
         * Cancels the discovery
         */
        @Override
        public void cancel() {
            // Only sets the flag: a request already sent is not withdrawn and its callback still
            // reports to the monitor, but parse loops stop at the next element and later stages
            // are skipped.
            cancelled = true;
            if (log.isLoggable(Level.INFO)) {
                log.info("Schedule discovery cancelled by user.");
            }
        }

        /**
         * Discover time zones
         *
         * @param finalCompletionMonitor Final completion monitor used to determine if the discovery process is finished
         * @param moduleFamily           Module family
         */
        private void discoverTimeZones(TransactionDispatcher.StageMonitor finalCompletionMonitor, ModuleFamily moduleFamily) {
            if (log.isLoggable(Level.INFO)) {
                log.info("Starting time schedule discovery...");
            }

            // Discover Structured or Non-Structured based on device structured comms property

            final boolean structured = trendDevice.getConfiguration().
                    getIdentification().
                    getDeviceSpecification(constraintsDbServiceRef.getTsomSpecs()).
                    getCommsStructured();

            // The flag comes from the device specification found in the TSOM specs; only the
            // structured path can go on to discover calendars.
            if (structured) {
                discoverStructuredTimeZones(finalCompletionMonitor, moduleFamily);
            } else {
                discoverNonStructuredTimeZones(finalCompletionMonitor, moduleFamily);
            }
        }

        /**
         * Attempts to use Structured text comms to discover the schedule instances
         *
         * @param finalCompletionMonitor Final completion monitor instance
         * @param moduleFamily           Module family
         */
        private void discoverStructuredTimeZones(TransactionDispatcher.StageMonitor finalCompletionMonitor, ModuleFamily moduleFamily) {
            // A cancelled run still closes this stage with notifyTaskFinished, so the monitor's
            // submitted and finished stages stay balanced.
            if (cancelled) {
                finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null);
                return;
            }

            // The query asks for the family's modules with the $, Y and g attributes that
            // parseTimeSchedules reads as label, data type and state category, plus T(H); this is
            // the only request built with true as the third argument.
            String query = moduleFamily.getFamilyTextCommsName() + "($,Y,g),T(H)";
            AttributeCommsRequest req = TrendUtil.getAttributeCommsRequest(trendDevice, query, true);

            progress(20);

            final TransactionDispatcher.StageMonitor monitor = finalCompletionMonitor;
            CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.NORMAL, req, timeouts);
            // The callback runs once the future completes, with either a response or an error, and
            // its finally always reports this stage finished, whatever happens inside.
            future.whenComplete((ResponseMessage response, Throwable err) -> {
                // Integer.MIN_VALUE stays only when the reply was handled without error; every
                // other value set below is an error code for the monitor.
                int errCode = Integer.MIN_VALUE;
                try {
                    if (response != null) {
                        try {
                            if (!response.isNAK() && !response.isSYN()) {
                                AttributeCommsResponse textCommsResponse = (AttributeCommsResponse) response;
                                List<ModuleElement> respModules = textCommsResponse.getSETR().modules(moduleFamily.getFamilyTextCommsName());
                                parseTimeSchedules(respModules, true);

                                // With 4 schedules, parseTimeSchedules moves progress from 20 by
                                // 17 each to 88; this then sets 90, or 50 when calendars follow.
                                // The calendar stage is counted as submitted before it starts, so
                                // its own notifyTaskFinished has a matching submit.
                                if (!hasCalendarModules()) {
                                    progress(90);
                                } else {
                                    progress(50);
                                    finalCompletionMonitor.notifyTaskSubmitted();
                                    discoverCalendarModules(finalCompletionMonitor);
                                }
                            } else { //Device responded with NAK/SYN
                                progress(90);
                                if (log.isLoggable(Level.FINE)) {
                                    log.log(Level.FINE, "Received a NAK/SYN response when requesting the schedules from the controller.");
                                }
                                host.logmsg(lexicon.getText("TimeSchedule.Discovery.NAK"));
                                // A NAK or SYN means the controller refused the query: nothing is
                                // parsed and the stage reports NAK_ERROR_CODE.
                                errCode = NAK_ERROR_CODE;
                            }
                        } catch (Exception e) {
                            if (log.isLoggable(Level.FINEST)) {
                                log.log(Level.FINEST, "An unexpected error occurred while handling the schedule discovery response.", e);
                            }
                            errCode = UNEXPECTED_ERROR_CODE;
                        }
                    } else if (err != null) { //Encountered an error, no response received
                        progress(90);
                        if (err instanceof CommsTransactionException) {
                            CommsTransactionException commExcept = (CommsTransactionException) err;
                            // The comms layer's own error code is passed on to the monitor; any
                            // other throwable maps to UNEXPECTED_ERROR_CODE.
                            errCode = commExcept.getErrorCode();
                        } else {
                            errCode = UNEXPECTED_ERROR_CODE;
                        }
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO, String.format("The request to find the schedule instances timed out (error = %s).", err));
                        }

                    }

                } finally {
                    monitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                }
            });
        }

        /**
         * Attempts to use Non-Structured text comms to discover the schedule instances
         *
         * @param finalCompletionMonitor Final completion monitor instance
         * @param moduleFamily           Module family
         */
        private void discoverNonStructuredTimeZones(TransactionDispatcher.StageMonitor finalCompletionMonitor, ModuleFamily moduleFamily) {
            // As on the structured path, a cancelled run still closes the stage so the monitor
            // stays balanced.
            if (cancelled) {
                finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null);
                return;
            }
            //Build query
            String query = nonStructuredTextComQuery(moduleFamily);
            // Only the label attribute is requested, and parseTimeSchedules sets data type and
            // state category only if Y and g come back.
            AttributeCommsRequest req = TrendUtil.getAttributeCommsRequest(trendDevice, query, false);

            final TransactionDispatcher.StageMonitor monitor = finalCompletionMonitor;
            CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.NORMAL, req, timeouts);
            future.whenComplete((ResponseMessage response, Throwable err) -> {
                int errCode = Integer.MIN_VALUE;
                try {
                    if (response != null) {
                        try {
                            // This path never runs the calendar stage, and its NAK branch leaves
                            // progress unchanged.
                            if (!response.isNAK() && !response.isSYN()) {
                                AttributeCommsResponse textCommsResponse = (AttributeCommsResponse) response;

                                List<ModuleElement> respModules = textCommsResponse.getSETR().modules(moduleFamily.getFamilyTextCommsName());
                                parseTimeSchedules(respModules, false);
                            } else { //Device responded with NAK/SYN
                                if (log.isLoggable(Level.FINE)) {
                                    log.log(Level.FINE, "Received a NAK/SYN response when requesting the schedules from the controller.");
                                }
                                host.logmsg(lexicon.getText("TimeSchedule.Discovery.NAK"));
                                errCode = NAK_ERROR_CODE;
                            }
                        } catch (Exception e) {
                            if (log.isLoggable(Level.FINEST)) {
                                log.log(Level.FINEST, "An unexpected error occurred while handling the schedule discovery response.", e);
                            }
                            errCode = UNEXPECTED_ERROR_CODE;
                        }
                    } else if (err != null) { //Encountered an error, no response received
                        progress(90);
                        if (err instanceof CommsTransactionException) {
                            CommsTransactionException commExcept = (CommsTransactionException) err;
                            errCode = commExcept.getErrorCode();
                        } else {
                            errCode = UNEXPECTED_ERROR_CODE;
                        }
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO, String.format("The request to find the schedule instances timed out (error = %s).", err));
                        }

                    }

                } finally {
                    monitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                }
            });
        }

        /**
         * Determine if the device has calendar modules
         *
         * @return true if calendar modules are supported
         */
        private boolean hasCalendarModules() {
            // Any missing link counts as no calendar support, so the calendar stage is skipped
            // rather than failing the run. This covers no device specification, no controller spec
            // for the spec index and version string, and an exception during the lookup.
            try {
                TrendSystemModelSpecs specs = constraintsDbServiceRef.getTsomSpecs();
                BTrendDeviceIdentity identity = trendDevice.getConfiguration().getIdentification();

                DeviceSpecification deviceSpecification = identity.getDeviceSpecification(specs);

                if (deviceSpecification == null) {
                    return false; //it is possible that the deviceSpecification will be null
                }

                ControllerSpecification controllerSpec = (ControllerSpecification) specs.getControllerSpec(deviceSpecification.getSpecIndex(),
                        identity.getVersionString()).orElse(null);

                if (controllerSpec == null) {
                    return false; //it is possible that the controller spec will be null
                }
                // Calendars are supported exactly when the controller spec lists a CALENDAR module
                // family spec.
                return specs.getModuleFamilySpec(controllerSpec, ModuleFamily.CALENDAR).isPresent();
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Discover the calendar modules
         *
         * @param finalCompletionMonitor Finish monitor instance
         */
        private void discoverCalendarModules(TransactionDispatcher.StageMonitor finalCompletionMonitor) {
            // A cancel between the schedule and calendar stages ends here; this notifyTaskFinished
            // pairs with the notifyTaskSubmitted made just before this method was called.
            if (cancelled) {
                finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null);
                return;
            }

            // Requests the E modules with the $ and Sc attributes that parseCalendarModules reads
            // as label and schedule connections.
            String datafield = "E($,Sc),T(H)";
            AttributeCommsRequest req = TrendUtil.getAttributeCommsRequest(trendDevice, datafield, false);

            CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.NORMAL, req, timeouts);
            // The finally always closes the calendar stage; progress moves here only on a comms
            // error, otherwise the completion runnable takes it to 100.
            future.whenComplete((response, err) -> {
                int errCode = Integer.MIN_VALUE;
                try {
                    if (response != null) {
                        try {
                            if (!response.isNAK() && !response.isSYN()) {
                                AttributeCommsResponse textCommsResponse = (AttributeCommsResponse) response;

                                // "E" matches both the query above and the module type set on each
                                // BDiscoveredCalendar.
                                List<ModuleElement> calendars = textCommsResponse.getSETR().modules("E");
                                parseCalendarModules(calendars);
                            } else { //Device responded with NAK/SYN
                                if (log.isLoggable(Level.FINE)) {
                                    log.log(Level.FINE, "Received a NAK/SYN response when requesting the calendars from the controller.");
                                }
                                host.logmsg(lexicon.getText("TimeSchedule.Discovery.NAK"));
                                errCode = NAK_ERROR_CODE;
                            }
                        } catch (Exception e) {
                            if (log.isLoggable(Level.FINEST)) {
                                log.log(Level.FINEST, "An unexpected error occurred while handling the calendar discovery response.", e);
                            }
                            errCode = UNEXPECTED_ERROR_CODE;
                        }
                    } else if (err != null) { //Encountered an error, no response received
                        progress(90);
                        if (err instanceof CommsTransactionException) {
                            CommsTransactionException commExcept = (CommsTransactionException) err;
                            errCode = commExcept.getErrorCode();
                        } else {
                            errCode = UNEXPECTED_ERROR_CODE;
                        }
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO, String.format("The request to find the calendar instances timed out (error = %s).", err));
                        }

                    }

                } finally {
                    finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                }
            });
        }

        /**
         * Keeps the last value in the task because progressByIncrement adds to it, then forwards
         * it to the host.
         */
        private void progress(int progress) {
            this.progress = progress;
            host.updateProgress(this, progress);
        }

        /**
         * There is no cap: with one module parseTimeSchedules adds 70 in one step, moving from 20
         * to 90.
         */
        private void progressByIncrement(int increment) {
            int newProgress = progress + increment;
            progress(newProgress);
        }

        /**
         * Generates a text comms query that is used to acquire the schedule data from the controller using the Non-Structured approach
         *
         * @param moduleFamily Module family
         * @return Query
         */
        private String nonStructuredTextComQuery(ModuleFamily moduleFamily) {
            // For a family text comms name N the loop builds
            // "N1,1($),N2,1($),N3,1($),N4,1($),N5,1($)", so the non-structured path only asks for
            // module numbers 1 to 5.
            StringBuilder builder = new StringBuilder();
            for (int index = 1; index <= 5; index++) {
                //Create data field for unstructured request
                builder.append(moduleFamily.getFamilyTextCommsName())
                        .append(String.valueOf(index))
                        .append(",1($)");

                //Add comma between indexed fields, except for last index
                if (index < 5) {
                    builder.append(",");
                }
            }
            return builder.toString();
        }

        /**
         * Parses the received schedule responses and creates BDiscoveredTimeSchedule components.
         *
         * @param responseModules The schedule module elements of the response
         * @param isStructured    Whether the response came from a structured request
         */
        private void parseTimeSchedules(List<ModuleElement> responseModules, boolean isStructured) {
            // The 70 points are split with integer division: 3 modules give 23 each, 69 in all,
            // and more than 70 modules give 0, so progress stays put. An empty list skips both the
            // division and the loop.
            int incrementPercentage = 70;
            if (!responseModules.isEmpty()) {
                incrementPercentage = incrementPercentage / responseModules.size();
            }
            host.logmsg(lexicon.getText("TimeSchedule.Discovery.TotalSchedules", new Object[]{responseModules.size()}));

            // Skipped elements still advance progress, because the increment happens before the
            // index and label checks.
            for (ModuleElement element : responseModules) {
                if (!cancelled) {
                    progressByIncrement(incrementPercentage);
                    // An index of -1 is treated as invalid and the element is skipped.
                    if (element.getElementIndex() != -1) { //ensure that the element index is valid

                        try {
                            //Label
                            String itemLabel = TrendUtil.extractStringAttributeFromModule(element, "$", "DEF");
                            // Modules with a null or blank label are not added, so they never
                            // appear as results.
                            if (itemLabel != null && !itemLabel.trim().isEmpty()) {
                                //BDiscoveredTimeSchedule
                                BDiscoveredTimeSchedule entry = new BDiscoveredTimeSchedule();
                                entry.setModuleNumber(element.getElementIndex());
                                entry.setModuleType("Z");
                                // Module type and number are joined, so module number 3 gives the
                                // point reference "Z3".
                                entry.setPointReference(entry.getModuleType() + entry.getModuleNumber());
                                entry.setLabel(itemLabel);

                                //Data type Y
                                ParameterElement typeParam = element.parameter("Y");
                                // Y and g are optional; when missing or marked invalid, the entry
                                // keeps its default data type and state category.
                                if (typeParam != null && !typeParam.getParameterValue().isInvalid()) {
                                    entry.setDataType(ParameterValue.toInt(typeParam.getParameterValue()));
                                }
                                //State category g
                                ParameterElement stateCatParam = element.parameter("g");
                                if (stateCatParam != null && !stateCatParam.getParameterValue().isInvalid()) {
                                    entry.setStateCategory(ParameterValue.toInt(stateCatParam.getParameterValue()));
                                }

                                //Add the result to the component
                                host.addResult(trendDevice, entry);

                                host.logmsg(lexicon.getText("TimeSchedule.Discovery.Item", new Object[]{entry.getLabel(), entry.getModuleNumber()}));
                                if (log.isLoggable(Level.INFO)) {
                                    log.info(String.format("Found time schedule Z%d (\"%s\").", entry.getModuleNumber(), entry.getLabel()));
                                }

                            }
                        } catch (Exception e) {
                            // A failure on one element is only logged at FINEST; the loop
                            // continues with the next element.
                            if (log.isLoggable(Level.FINEST)) {
                                log.log(Level.FINEST, "An unexpected error occurred while processing the schedule response.", e);
                            }
                        }
                    }
                } else {
                    // Once cancelled, the remaining elements are neither counted for progress nor
                    // added.
                    break;
                }
            }
        }

        /**
         * Parses the calendar module responses and creates BDiscoveredCalendar objects
         *
         * @param calendars A list of ModuleElements
         */
        private void parseCalendarModules(List<ModuleElement> calendars) {
            for (ModuleElement element : calendars) {
                if (cancelled) {
                    break;
                }

                try {
                    // Calendars without a label are skipped; unlike time schedules, no progress is
                    // recorded per calendar.
                    String label = TrendUtil.extractStringAttributeFromModule(element, "$", null);
                    if (label == null || label.trim().isEmpty()) {
                        continue;
                    }
                    BDiscoveredCalendar entry = new BDiscoveredCalendar();
                    entry.setModuleNumber(element.getElementIndex());
                    entry.setModuleType("E");
                    // Unlike time schedules, the point reference comes from the element's full
                    // name and item index instead of being built from type and number.
                    entry.setPointReference(element.getFullNameAndItemIndex());
                    entry.setLabel(label);
                    // Sc's value is stored as its text comms string; any exception here or above
                    // drops only this calendar, and the loop goes on.
                    entry.setScheduleConnections(element.parameter("Sc").getParameterValue().toTextCommsString());

                    host.addResult(trendDevice, entry);

                    host.logmsg(lexicon.getText("TimeSchedule.Discovery.Item", new Object[]{entry.getLabel(), entry.getModuleNumber()}));
                    if (log.isLoggable(Level.INFO)) {
                        log.info(String.format("Found calendar E%d (\"%s\").", entry.getModuleNumber(), entry.getLabel()));
                    }
                } catch (Exception e) {
                    if (log.isLoggable(Level.FINEST)) {
                        log.log(Level.FINEST, "An unexpected error occurred while processing the calendar module response.", e);
                    }

                }
            }
        }

        /**
         * Every request uses these limits; the two BRelTime values become 60000 and 20000
         * milliseconds for Timeouts.
         */
        private static final BRelTime transStartTimeout = BRelTime.makeMinutes(1);
        private static final BRelTime transReplyTimeout = BRelTime.makeSeconds(20);
        private static final Timeouts timeouts = new Timeouts((int) transStartTimeout.getMillis(), (int) transReplyTimeout.getMillis());

        /**
         * Passed to notifyTaskFinished when handling a reply throws or a non-comms error arrives;
         * NAK_ERROR_CODE below is used for a NAK or SYN reply.
         */
        private static final int UNEXPECTED_ERROR_CODE = 100;

        private static final int NAK_ERROR_CODE = 101;

        /**
         * Written by cancel on the caller's thread and read by the comms callbacks and parse
         * loops; it is never reset.
         */
        private volatile boolean cancelled = false;

        private final BTrendDevice trendDevice;
        private BTrendNetwork trendNetwork;
        private BConstraintsDbService constraintsDbServiceRef = null;
        private final ScheduleDiscoveryTaskHost host;
        private final TrendContextualisedLogger log;
        private MessageCommunicator comm;

        /**
         * Last reported percentage, used as the base for progressByIncrement.
         */
        private int progress;

    }
}
