/*
 * Runs a Niagara job that finds the LANs reachable through a Trend system's discovery vCNC
 * connection and records each one as an entry under the results component. doRun resolves the
 * system and network, picks the connection, and then does the rest on a background thread. That
 * thread takes one of three paths: ask for the internetwork map, first map the local LAN on a
 * disconnected on-demand link, or simply add LAN 0. For each LAN found, an INC device entry is
 * created and queued, and the identities are read one after another. Nested StageMonitors carry
 * completion upward (per device, then per internetwork, then final), and the final monitor's
 * runnable decides between success and failure. A volatile cancel flag, checked before each new
 * request, stops the chain.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.InternetworkMapRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.InternetworkMapResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanMapRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanMapResponse;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.core.jobs.data.BTrendDeviceEntry;
import com.honeywell.trend.driver.core.jobs.data.BTrendLanEntry;

import java.util.LinkedList;
import java.util.Queue;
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

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "trendSystemRef",
                type = "BOrd",
                defaultValue = "BOrd.NULL",
                flags = 264
        ),
        @NiagaraProperty(
                name = "results",
                type = "BComponent",
                defaultValue = "new BComponent()"
        )
})
public class BInternetworkDiscoveryJob
    extends BJob {
    
    /*@formatter:off*/

    /**
     * Slot for the {@code trendSystemRef} property.
     */
    public static final Property trendSystemRef = newProperty(264, BOrd.NULL, null);
    
    /**
     * Get the Ord to the {@link BTrendSystem} for which we are performing the discovery process.
     * @see #trendSystemRef
     */
    public BOrd getTrendSystemRef() { return (BOrd) get(trendSystemRef); }
    
    /**
     * Set the Ord to the {@link BTrendSystem} for which we are performing the discovery process.
     * @see #trendSystemRef
     */
    public void setTrendSystemRef(BOrd v) { set(trendSystemRef, v, null); }
    
    /**
     * Slot for the {@code results} property.
     */
    public static final Property results = newProperty(0, new BComponent(), null);
    
    // Container for the discovered LAN entries. They are added with flags 8 under escaped label
    // names, and doCancel empties it.
    public BComponent getResults() { return (BComponent) get(results); }
    
    public void setResults(BComponent v) { set(results, v, null); }

/*@formatter:on*/
    
    public static final Type TYPE = Sys.loadType(BInternetworkDiscoveryJob.class);
    
    @Override
    public Type getType() {
        return TYPE;
    }
    
    // Every request in this job uses these limits. Timeouts receives them as int milliseconds, so
    // 60000 for the start and 20000 for the reply.
    private static final BRelTime transStartTimeout = BRelTime.makeMinutes(1);
    private static final BRelTime transReplyTimeout = BRelTime.makeSeconds(20);
    private static final Timeouts timeouts = new Timeouts((int) transStartTimeout.getMillis(),
                                                          (int) transReplyTimeout.getMillis());
    
    // Resolved in doRun from the system. It is used only to supply the constraints database
    // service to each DeviceIdentityReader.
    private BTrendNetwork trendNetwork;
    
    /** The system for which the discovery job was started. */
    private BTrendSystem trendSystem;
    
    /** Communicator used to send the discovery requests. */
    private MessageCommunicator commSubsystem;
    
    /** Total number of LANs for which discovery has started. */
    private int totalLans;
    /** Total number of LANs for which discovery has completed (including those that fail). */
    private int identifiedLans;
    
    // Volatile because doCancel writes it on the job's thread while the comms callbacks read it on
    // other threads. Every step in the chain checks it before sending anything further.
    private volatile boolean cancelled;
    
    // Filled completely by processResponse before the first poll. After that, one entry is polled
    // per identifyNextInc call, and each later call comes only from the completion of the previous
    // device. The plain LinkedList is therefore used strictly in sequence.
    private final Queue<PendingIncDiscovery> queuedIncReaders = new LinkedList<>();
    
    /** The text for the job. */
    private static final Lexicon lexicon = Lexicon.make(BInternetworkDiscoveryJob.class);
    
    // The context prefix of this logger is set in doRun from the resolved system, so any logging
    // before that has no system prefix.
    private final TrendContextualisedLogger logger =
            TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);
    
    /** A generic error code for reporting unexpected errors within the callback chain. */
    private static final int UNEXPECTED_ERROR_CODE = 100;
    /** A generic error code for reporting NAK responses within the callback chain. */
    private static final int NAK_ERROR_CODE = 101;
    
    // Resolves the system from trendSystemRef, so the ord must resolve to a component that
    // TrendUtil accepts. Once the background task is submitted, the method returns straight away,
    // and the job finishes later through success, failed or canceled.
    @Override
    public void doRun(Context context) throws Exception {
        //Setup context.
        trendSystem = TrendUtil.getTrendSystem((BComplex) getTrendSystemRef().resolve(this).get());
        trendNetwork =TrendUtil.getTrendNetwork(trendSystem);
        logger.setContextPrefix(trendSystem.getLoggerPrefix());
        
        // Casts the result to BTcpVirtualCnc2. A null result means there is no usable connection,
        // so the job fails and nothing is queued.
        BTcpVirtualCnc2 connection =
                (BTcpVirtualCnc2) BVirtualCncConnectionManager2.getConnectionForDiscovery(trendSystem);
        if (connection == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Aborting system discovery as there are no working vCNC connections available.");
            }
            failed(new Exception(lexicon.getText("lan.discovery.working.connections.notavailable")));
            return;
        }
        // Every discovery request in this job is sent through this communicator. INC identity
        // reads use the system's own communicator instead.
        commSubsystem = connection.getCommunicator();
        log().message(lexicon.getText("lan.discovery.primary.connection",
                                      new Object[]{String.valueOf(connection.getDeviceAddress()),
                                      String.valueOf(connection.getLanAddress()),
                                      connection.getRemoteAddress(),
                                      String.valueOf(connection.getRemoteBoundPort())}));
        
        // Everything from here runs on the shared background pool. An exception thrown while
        // setting up the chain is reported through failed(e) in the catch below.
        BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
            final TransactionDispatcher.StageMonitor finalCompletionMonitor =
                    new TransactionDispatcher.StageMonitor(TrendUtil.getSourcePrefixedDebugName(this, "DiscoverLans"));
            
            try {
                // The completion runnable is set before any task is counted. This guarantees it is
                // already in place when the single final task finishes.
                finalCompletionMonitor.setCompletionRunnable(() -> {
                    //Finishes the job once the whole chain of callbacks has completed.
                    log().message(lexicon.getText("lan.discovery.finished"));
                    if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "Internetwork discovery finished.");
                    // If any callback finished the final task with an error code (NAK, comms error
                    // or unexpected error), the job fails with no cause. Otherwise it succeeds.
                    if (!finalCompletionMonitor.hasErrorCode()) {
                        success();
                    }
                    else {
                        //There was a NAK or comms transaction error so there is nothing to report
                        failed(null);
                    }
                });
                
                // A positive LAN address means the connection sits on an internetwork, so the
                // router is asked for the map. The final monitor is given exactly one task for the
                // whole chain, and that task is finished once by whichever callback ends it.
                if (connection.getLanAddress() > 0) {
                    //Running on internetwork, identify LAN's from router
                    discoverInterNetworkLans(finalCompletionMonitor, TransactionPriority.NORMAL);
                    finalCompletionMonitor.notifyTaskSubmitted();
                    finalCompletionMonitor.notifyAllTasksSubmitted();
                }
                else if (!connection.isConnected() && connection.isOnDemandConnection()) {
                    //On Demand no current connection so map local, may result in us being a 2nd party
                    mapLocalLan(finalCompletionMonitor);
                    // As in the internetwork path, one task stands for the local map request and
                    // any follow-on work it starts.
                    finalCompletionMonitor.notifyTaskSubmitted();
                    finalCompletionMonitor.notifyAllTasksSubmitted();
                }
                else if (connection.getLanAddress() == 0) {
                    //Running on remote lan, just add the local lan
                    addLocalLan();
                    // LAN address 0 with a live or permanent link adds only LAN 0. The job then
                    // succeeds at once without using the final monitor.
                    success();
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,
                               "An unexpected error occurred during the discovery of the internetwork.",
                               e);
                }
                // Covers failures in building the monitor or sending the first request. Errors
                // raised later inside the callbacks are handled there.
                failed(e);
            }
        });
    }
    
    // Acts only while the job is running. It sets the flag, discards any partial results and marks
    // the job canceled. Callbacks still in flight see the flag and stop.
    @Override
    public void doCancel(Context context) throws Exception {
        if (getJobState().isRunning()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Internetwork discovery was cancelled by the user.");
            }
            setJobState(BJobState.canceling);
            cancelled = true;
            getResults().removeAll();
            canceled();
        }
    }
    
    //############################### Different paths to discover INC's on LAN's #########################################
    
    private void addLocalLan() {
        // Counts LAN 0 in the total used for progress. The label is the lexicon text for "lan.key"
        // followed by " 0". The slot name is that label escaped, because it contains a space.
        totalLans++;
        //When running on remote LAN add the local lan as the only lan entry
        BTrendLanEntry lanEntry = new BTrendLanEntry();
        String lanName = String.format("%s %d", lexicon.getText("lan.key"), 0);
        lanEntry.setLabel(lanName);
        lanEntry.setLanAddress(0);
        lanEntry.setNetworkTechnology(BNetworkTechnology.trendLan);
        
        // Flags 8 are passed unchanged to each results entry, matching the LAN entries added in
        // processResponse.
        getResults().add(SlotPath.escape(lanName), lanEntry, 8, null);
    }
    
    /**
     * Maps the local lan via MessageCommunicator to determine if work is required on other lans
     * @param finalCompletionMonitor - The StageMonitor used through out the chain of callbacks for internetwork discovery.
     */
    private void mapLocalLan(TransactionDispatcher.StageMonitor finalCompletionMonitor) {
        // Nothing is sent after cancellation. At that point doCancel has already completed the
        // job.
        if (cancelled) return;
        final LocalLanMapRequest request = new LocalLanMapRequest();
        
        final CompletableFuture<ResponseMessage> transFuture =
                commSubsystem.requestMessage(TransactionPriority.NORMAL, request, timeouts);
        
        transFuture.whenComplete((response, err) -> {
            // Integer.MIN_VALUE is the code passed on the path that adds only LAN 0. Every failure
            // path replaces it with a real code.
            int errCode = Integer.MIN_VALUE;
            try {
                if (response != null) {
                    // A NAK or SYN reply cannot be parsed as a map. It finishes the final task
                    // with NAK_ERROR_CODE (101), so the job ends as failed.
                    if (response.isNAK() || response.isSYN()) {
                        log().message(lexicon.getText("lan.discovery.syn.nak"));
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE,
                                       "Received an unexpected NAK or SYN response when trying to map the local lan.");
                        }
                        errCode = NAK_ERROR_CODE;
                        finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                    }
                    else {
                        // The cast assumes that any reply other than NAK or SYN to a
                        // LocalLanMapRequest is a LocalLanMapResponse. extractDataFields must run
                        // before the address set is queried.
                        final LocalLanMapResponse interNetworkResponse = (LocalLanMapResponse) response;
                        interNetworkResponse.extractDataFields();
                        // If address 126 is set in the local map, the internetwork path runs, and
                        // its own callbacks later finish the final task. Otherwise only LAN 0 is
                        // added, and the task is finished here.
                        if (interNetworkResponse.getAddressInLocalNetworkAddressSet(126)) {
                            //There is a 2nd party on this lan, run the usual discovery algorithm.
                            discoverInterNetworkLans(finalCompletionMonitor, TransactionPriority.NORMAL);
                        }
                        else {
                            //No 2nd party on this lan, just add the local lan
                            addLocalLan();
                            //NOTE: we successfully complete finalCompletionMonitor, callbacks will handle the rest.
                            finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                        }
                    }
                }
                else if (err != null) {
                    // The job is marked failed at once, before the monitor is notified. The
                    // completion runnable then also sees the error code.
                    failed(new Exception("lan.discovery.cancelled"));
                    
                    // A CommsTransactionException supplies its own code. Any other throwable maps
                    // to UNEXPECTED_ERROR_CODE (100).
                    if (err instanceof CommsTransactionException) {
                        errCode = ((CommsTransactionException) err).getErrorCode();
                    }
                    else {
                        errCode = UNEXPECTED_ERROR_CODE;
                    }
                    
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "The request to obtain a map of the local lan timed out.");
                    }
                    finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,
                               "An unexpected error occurred while trying to map the local lan.", e);
                }
                // Any exception inside the callback still finishes the final task with code 100.
                // Without this, the job would never reach success or failure.
                errCode = UNEXPECTED_ERROR_CODE;
                finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
            }
        });
        
    }
    
    /**
     * Maps the lans via the InternetworkMapRequest message on MessageCommunicator.
     * @param finalCompletionMonitor - The StageMonitor used through out the chain of callbacks for internetwork discovery.
     */
    private void discoverInterNetworkLans(TransactionDispatcher.StageMonitor finalCompletionMonitor,
                                          final TransactionPriority dispatchPriority) {
        // Both callers pass TransactionPriority.NORMAL. The request and its handling mirror
        // mapLocalLan.
        if (cancelled) return;
        final InternetworkMapRequest interNetworkLans = new InternetworkMapRequest();
        
        final CompletableFuture<ResponseMessage> transFuture =
                commSubsystem.requestMessage(dispatchPriority, interNetworkLans, timeouts);
        transFuture.whenComplete((response, err) -> {
            int errCode = Integer.MIN_VALUE;
            try {
                if (response != null) {
                    // A NAK or SYN reply ends the chain with code 101, so the final monitor's
                    // runnable marks the job failed.
                    if (response.isSYN() || response.isNAK()) {
                        log().message(lexicon.getText("lan.discovery.syn.nak"));
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE,
                                       "Received an unexpected NAK or SYN response when trying to map the internetwork.");
                        }
                        errCode = NAK_ERROR_CODE;
                        finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                    }
                    else {
                        final InternetworkMapResponse interNetworkResponse = (InternetworkMapResponse) response;
                        // When no error occurs, the final task is not finished here.
                        // processResponse finishes it later, either directly when no LANs are
                        // found or through the internetwork monitor.
                        processResponse(interNetworkResponse, finalCompletionMonitor);
                    }
                }
                else if (err != null) {
                    // Same handling as the local map: the job fails at once, and the final task is
                    // finished with the comms code or 100.
                    failed(new Exception("lan.discovery.cancelled"));
                    
                    if (err instanceof CommsTransactionException) {
                        errCode = ((CommsTransactionException) err).getErrorCode();
                    }
                    else {
                        errCode = UNEXPECTED_ERROR_CODE;
                    }
                    
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "The request to obtain a map of the internetwork timed out.");
                    }
                    finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,
                               "An unexpected error occurred while trying to map the internetwork.", e);
                }
                errCode = UNEXPECTED_ERROR_CODE;
                finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null, errCode);
            }
        });
    }
    
    /**
     * Takes the internetwork map response and parses the data then starts identifying the modules on each lan.
     * @param interNetworkResponse - Response for the {@link InternetworkMapRequest} message.
     * @param finalCompletionMonitor - The StageMonitor used through out the chain of callbacks for internetwork discovery.
     */
    private void processResponse(final InternetworkMapResponse interNetworkResponse,
                                 TransactionDispatcher.StageMonitor finalCompletionMonitor) {
        
        // After cancellation the response is ignored, and no entries or readers are created.
        if (!cancelled) {
            interNetworkResponse.extractDataFields();
            
            // This monitor counts one task per LAN found. When all of them finish, its runnable
            // finishes the single final task.
            final TransactionDispatcher.StageMonitor internetworkMonitor =
                    new TransactionDispatcher.StageMonitor(TrendUtil.getSourcePrefixedDebugName(this, "IncDeviceDiscovery"));
            
            // Scans LAN addresses 0 to 125. Address 126 is not treated as a LAN here.
            for (int lanAddress = 0; lanAddress < 126; lanAddress++) {
                if (interNetworkResponse.getAddressInLocalNetworkAddressSet(lanAddress)) {
                    // totalLans is the progress denominator. It counts every LAN set in the map,
                    // whether or not its INC is later identified.
                    totalLans++;
                    //first create slot for this lan in the results container - lanEntry
                    final BTrendLanEntry lanEntry = new BTrendLanEntry();
                    String lanName = lexicon.getText("lan.key");
                    // For example, LAN address 5 gives the lexicon text for "lan.key" followed by
                    // " 5". Once escaped, this becomes the results slot name.
                    lanName = String.format("%s %d", lanName, lanAddress);
                    lanEntry.setLabel(lanName);
                    lanEntry.setLanAddress(lanAddress);
                    getResults().add(SlotPath.escape(lanName), lanEntry, 8, null);
                    
                    //Create an INC object and place in results container and queue into list for later reading of
                    //its type number at address 126.
                    final BTrendDeviceEntry inc = new BTrendDeviceEntry();
                    inc.setLanAddress(lanAddress);
                    // 0x7E is 126. Each LAN's INC entry is read at this device address on its LAN.
                    inc.getDeviceIdentity().setDeviceAddress(0x7E);//Force INC address of 126.
                    // The INC entry is nested under its LAN entry as "inc". The identity reader
                    // fills this same object, and the LAN entry's INC type is later shown in the
                    // log.
                    lanEntry.add("inc", inc);
                    
                    final PendingIncDiscovery discovery = new PendingIncDiscovery();
                    discovery.address = lanAddress;
                    discovery.reader =
                            new DeviceIdentityReader(trendSystem.getCommunicator(), inc,
                                                     trendNetwork.getConstraintsDbService(),
                                                     logger);
                    discovery.lanEntry = lanEntry;
                    queuedIncReaders.offer(discovery);
                    
                    // Each LAN's task is counted before notifyAllTasksSubmitted. This stops the
                    // monitor from completing while LANs are still being added.
                    internetworkMonitor.notifyTaskSubmitted();
                    log().message(lexicon.getText("lan.discovery.foundIncAddress", new Object[]{lanAddress}));
                }
            }
            
            internetworkMonitor.setCompletionRunnable(() -> {
                //Complete the final monitor once all INC identifications have finished.
                finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null);
            });
            
            // Marks submission complete before the first identification starts, so finishing the
            // last INC can complete this monitor.
            internetworkMonitor.notifyAllTasksSubmitted();
            
            //Identify the INCs on the internetwork one at a time
            if (!queuedIncReaders.isEmpty()) {
                // Starts the chain with the first queued INC. Each later INC is started from the
                // completion of the one before it.
                identifyNextInc(internetworkMonitor);
            }
            else {
                //This is the case where no INC devices are found, need to tell our monitor to complete.
                finalCompletionMonitor.notifyTaskFinished(Thread.currentThread(), null);
            }
        }
    }
    
    // Precondition: the queue is not empty. Both callers check isEmpty first, because poll would
    // return null and the next line would throw.
    private void identifyNextInc(TransactionDispatcher.StageMonitor internetworkMonitor) {
        if (cancelled) return;
        
        final PendingIncDiscovery discovery = queuedIncReaders.poll();
        final DeviceIdentityReader incReader = discovery.reader;
        
        // A monitor with a single task, the asynchronous identity read. Its completion runnable
        // advances the chain.
        final TransactionDispatcher.StageMonitor deviceMonitor =
                new TransactionDispatcher.StageMonitor(TrendUtil.getSourcePrefixedDebugName(this,
                                                                                  "ReadIncProperties-" + incReader.getDeviceAdddress()));
        
        // Runs once the read ends. It counts the LAN, logs the outcome, updates progress and
        // starts the next INC. Its own internetwork task is finished last, in the finally block.
        deviceMonitor.setCompletionRunnable(() -> {
            if (!cancelled) {
                try {
                    // Failures are counted here too, so progress reaches 100 even when some INCs
                    // are not identified.
                    identifiedLans++;
                    
                    if (!deviceMonitor.hasErrorCode()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine(String.format(
                                    "Successfully identified a device on the internetwork at address %d. Type = %s.",
                                    discovery.address, discovery.lanEntry.getIncType()));
                        }
                        log().message(lexicon.getText("lan.discovery.foundInc",
                                                      new Object[]{discovery.lanEntry.getIncType(), discovery.address}));
                    }
                    else {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine(String.format("Failed to identify the device on the internetwork at address %d.",
                                                      discovery.address));
                        }
                        log().message(lexicon.getText("lan.discovery.failedInc",
                                                      new Object[]{discovery.address, deviceMonitor.getErrorCode()}));
                    }
                    
                    // The percentage is truncated to a whole number. For example, 1 of 3 LANs
                    // gives 33, and 3 of 4 gives 75.
                    setProgress((int) (((double) identifiedLans / (double) totalLans) * 100.0));
                    
                    // The next INC starts before this INC's task is finished in the finally block.
                    // The monitor's count therefore cannot reach zero while LANs remain.
                    if (!queuedIncReaders.isEmpty()) {
                        //Identify the next INC on the job
                        identifyNextInc(internetworkMonitor);
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE,
                                   String.format("Unexpected error during discovery of INC. Error = %d.",
                                                 deviceMonitor.getErrorCode()), e);
                    }
                } finally {
                    // Always finishes this LAN's task, even after an exception, so the final
                    // monitor can still complete. This is skipped only when the job was cancelled.
                    internetworkMonitor.notifyTaskFinished(Thread.currentThread(), null);
                }
            }
        });
        
        // One task is counted and submission is closed, so the single notify in the read callback
        // triggers the completion runnable.
        deviceMonitor.notifyTaskSubmitted();
        deviceMonitor.notifyAllTasksSubmitted();
        
        //Read the INC's identity
        final CompletableFuture<Void> idFuture = incReader.identifyDeviceAsync();
        // The completion is handled the same way whether the read succeeded or threw. The log then
        // depends only on whether the device monitor holds an error code.
        idFuture.whenComplete((res, err) -> {
            //Need not distinguish the type of completion
            deviceMonitor.notifyTaskFinished(Thread.currentThread(), null);
        });
    }
    
    //############################### Misc private classes ###############################################################
    
    /**
     * Encapsulating object for data that is handed through the chain of callbacks during the incremental identification of
     * the INCs on each LAN in the internetwork.
     */
    private static final class PendingIncDiscovery {
        /**
         * The LAN address, used only in the progress log messages.
         */
        private int address;
        private DeviceIdentityReader reader;
        /**
         * The LAN entry whose INC type is reported once identification succeeds.
         */
        private BTrendLanEntry lanEntry;
    }
}
