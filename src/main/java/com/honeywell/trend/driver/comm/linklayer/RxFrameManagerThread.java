/*
 * Runs received-frame processing on a shared thread pool: callers put tasks straight into the
 * pool's queue, and worker threads take each frame through validation, transaction-id assignment,
 * continuation reassembly and alarm routing. After that the frame is matched against a waiting
 * transaction or handed to unsolicited-frame handlers. start and stop are serialised on one lock
 * and share the static pool and queue fields, so start must run before any submit. After stop,
 * start must run again to rebuild both the pool and the queue.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

public final class RxFrameManagerThread
{
    /**
     * Single shared instance handed out by get(); all pool state is static, so this instance
     * carries none.
     */
    private static final RxFrameManagerThread manager = new RxFrameManagerThread();
    private static final TrendContextualisedLogger logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_V_CNC, "[RxThread]");
    /**
     * Null whenever the pool is stopped; start uses this to decide whether there is anything to
     * build.
     */
    private static RxManagerThreadPool rxThdPool;

    protected static RxFrameManagerThread get()
    {
        return manager;
    }

    /**
     * Work queue shared by the pool and the submit methods; tasks are put here directly rather
     * than through execute.
     */
    private static LinkedBlockingQueue<Runnable> rxThdPoolQueue = new LinkedBlockingQueue<Runnable>();

    private static final Object startupLock = new Object();

    /**
     * Calls after the first are no-ops while the pool exists, so repeated start calls never create
     * a second pool.
     */
    public static void start() throws Exception
    {
        synchronized (startupLock)
        {
            if (rxThdPool != null)
            {
                // Allow this method to be called multiple times without any ill effects.
                return;
            }
            else
            {
                // The queue is released on stop, so recreate it when restarting.
                if (rxThdPoolQueue == null)
                {
                    rxThdPoolQueue = new LinkedBlockingQueue<Runnable>();
                }
                // Maximum thread count is 1.5 times the processor count, rounded down, with at
                // least 1. For example, 4 processors give (int) 6.0 = 6, and 1 processor gives
                // (int) 1.5 = 1.
                rxThdPool = new RxManagerThreadPool(1, Math.max(1, (int) (Runtime.getRuntime().availableProcessors() * 1.5)), 15,
                    TimeUnit.MINUTES, rxThdPoolQueue);
                // Needed because tasks are put straight into the queue: execute, which would
                // normally start a worker, is never called, so without prestarted core threads
                // nothing would take the work.
                rxThdPool.prestartAllCoreThreads();
            }
        }
    }

    /**
     * Stops the pool at once and reports the tasks that never ran. Nothing happens if the pool is
     * not running.
     */
    public static void stop() throws Exception
    {
        synchronized (startupLock)
        {
            if (rxThdPool != null)
            {
                // shutdownNow interrupts running workers and returns the tasks still waiting in
                // the queue, which are then only counted, never run.
                List<Runnable> cancelledTasks = rxThdPool.shutdownNow();

                System.out.println("(" + Thread.currentThread().getName() + ")=Cancelled task count during shutdown : "
                    + cancelledTasks.size());

                // Per-vCNC count of discarded frame tasks; generic comms tasks in the cancelled
                // list are left out of the tally.
                HashMap<BVirtualCnc2, Integer> vCncCancelledCounts = new HashMap<BVirtualCnc2, Integer>();

                cancelledTasks.stream().filter(r -> r instanceof RxMessageReceivedTask).forEach((ct) ->
                {
                    BVirtualCnc2 vCnc = ((RxMessageReceivedTask) ct).getVCncReference();
                    vCncCancelledCounts.put(vCnc, vCncCancelledCounts.getOrDefault(vCnc, 0) + 1);
                });

                vCncCancelledCounts.forEach((vCnc, count) ->
                {
                    System.out.println("(" + Thread.currentThread().getName() + ")=Cancelled " + count
                        + " RX payload processing tasks against " + vCnc.getDebugName());
                });

                // Both fields are cleared so the next start builds a new queue and pool.
                rxThdPoolQueue = null;
                rxThdPool = null;
            }
        }
    }

    /**
     * The comms task can either be the base comms task or a single frame that needs processing by a vCNC.
     */
    protected static void submitGenericCommsTask(Runnable r)
    {
        // put only waits when the queue is full, and this unbounded queue never fills, so put
        // returns at once in practice.
        try
        {
            rxThdPoolQueue.put(r);
        }
        catch (InterruptedException ie)
        {
            // The interrupt flag is restored so the caller's thread can still see it. The task is
            // not queued.
            Thread.currentThread().interrupt();
        }
        catch (Exception e)
        {
            // Any other failure is only logged at FINEST, and the task is dropped.
            if (logger.isLoggable(Level.FINEST))
            {
                logger.log(Level.FINEST, "Unexpected error submitting task to rx manager thread.", e);
            }
        }
    }

    protected static void submitTask(RxMessageReceivedTask task)
    {
        submitGenericCommsTask(task);
    }

    protected static class RxManagerThreadPool extends ThreadPoolExecutor
    {
        /**
         * Each constructor passes its arguments unchanged to the matching ThreadPoolExecutor
         * constructor.
         */
        public RxManagerThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue)
        {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        public RxManagerThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler)
        {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        }

        public RxManagerThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory)
        {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        public RxManagerThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler)
        {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        /**
         * For frame tasks, adds the time from frame reception to the end of processing to a
         * running total and counts the message. Because this runs after the task, queue waiting
         * time is included.
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t)
        {
            if (r instanceof RxMessageReceivedTask)
            {
                totalTicksProcessing += Clock.ticks() - ((RxMessageReceivedTask) r).toProcess.getReceptionTicks();
                totalMessages++;
            }
            super.afterExecute(r, t);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r)
        {
            super.beforeExecute(t, r);
        }

        /**
         * Static counters shared by every pool instance. They are updated from worker threads
         * without locking.
         */
        private static long totalTicksProcessing = 0l;
        private static long totalMessages = 0l;
    }

    /**
     * One second expressed in milliseconds, which is 1000.
     */
    private final static long longNotificationWarningTriggerTime = BRelTime.makeSeconds(1).getMillis();

    /**
     * One received frame plus the vCNC it arrived on. run processes the frame once; toProcess may
     * be swapped for the reassembled message when a continuation sequence completes.
     */
    protected static class RxMessageReceivedTask implements Runnable
    {
        private ResponseMessage toProcess;
        private BVirtualCnc2 sourceCnc;

        public RxMessageReceivedTask(BVirtualCnc2 sourceVCnc, ResponseMessage msgResult)
        {
            toProcess = msgResult;
            sourceCnc = sourceVCnc;
        }

        protected BVirtualCnc2 getVCncReference()
        {
            return sourceCnc;
        }

        @Override
        public void run()
        {
            // Measures only this task's own processing time; the second figure in the log line
            // runs from frame reception.
            long rxProcessingTicks = Clock.ticks();
            runProtected();
            TrendContextualisedLogger log = sourceCnc.getLog();
            if (log.isLoggable(Level.FINEST))
            {
                log.finest("Took " + (Clock.ticks() - rxProcessingTicks) //Processing time
                    + " ms to process frame with id " + toProcess.getTransactionId() + ", time since frame received = "
                    + (Clock.ticks() - toProcess.getReceptionTicks()) + " ms."); //Total time to receive+process
            }
        }

        /**
         * Handles one frame: validation, parity removal, vCNC notification, transaction id,
         * continuation handling, alarms and then transaction matching. Any exception anywhere
         * sends the frame to the bad-frame handler instead.
         */
        public void runProtected()
        {
            try
            {
                // Assign a temp var for logger.
                TrendContextualisedLogger log = sourceCnc.getLog();

                boolean frameValidated = toProcess.validateFrame();
                if (!frameValidated)
                {
                    notifyBadFrameListeners();
                    return;
                }

                // Parity bits are stripped only after validation succeeds, so validateFrame sees
                // the frame exactly as received.
                toProcess.removeParityBits();

                if (log.isLoggable(Level.FINEST))
                {
                    log.finest(
                        "Received new incoming frame with message sequence " + toProcess.getTFieldsDebugString() + '.');
                }

                sourceCnc.onNewFrameReceived(toProcess);

                /* Recalculate the transaction id for this frame. */
                if (!toProcess.isVisitorAddressed())
                {
                    // Visitor-addressed frames keep the transaction id they arrived with; every
                    // other frame gets a new one built from its addresses and T fields.
                    updateTransactionId(log);
                }

                BTrendSystem system = null;

                if (toProcess.isContinuationFrame())
                {
                    if (system == null)
                    {
                        system = TrendUtil.getTrendSystem(sourceCnc);
                    }
                    // A true result means the frame was either absorbed into an incomplete
                    // sequence or had no matching transaction, so nothing further is done with it.
                    // On the last frame of a sequence, processing goes on with the assembled
                    // message.
                    boolean exit = processContinuationFrame(system, log);
                    if (exit)
                    {
                        return;
                    }
                }

                // If alarm or warning message, notify alarm processor and abandon further processing.
                if (TrendUtil.isAlarmFrame(toProcess)
                    && (toProcess.getClsCode() == 4 || toProcess.getClsCode() == 7))
                {
                    // Only alarm frames whose class code is 4 or 7 go here; any other alarm frame
                    // goes on to transaction matching.
                    BTrendNetwork network = TrendUtil.getTrendNetwork(sourceCnc);
                    network.getAlarmManager().getAlarmProcessor().processNewAlarm(toProcess, sourceCnc);
                    return;
                }

                boolean msgConsumed = processToTransaction(log, system);

                // When a frame from the CNC interface goes unclaimed, it is retried as if it came
                // from this vCNC's own device. The source is rewritten and the id is rebuilt from
                // the vCNC's site, LAN and device addresses, then matching runs again.
                if (toProcess.isFromCncInterface() && !msgConsumed)
                {
                    toProcess.setSourceFrom(sourceCnc.getDeviceAddress());
                    long tId =
                        TransactionId.encode(sourceCnc.getSiteLocalId(), (short) sourceCnc.getLanAddress(),
                            (short) sourceCnc.getDeviceAddress(), TransactionId.calculateMessageTypeHash(
                                toProcess.getT1(), toProcess.getT2(), toProcess.getT3()));
                    toProcess.setTransactionId(tId);
                    processToTransaction(log, system);
                }
            }
            catch (Exception e)
            {
                try
                {
                    // A failure inside the bad-frame handler is swallowed so that the worker
                    // thread keeps running.
                    notifyBadFrameListeners();
                }
                catch (Exception e1)
                {
                }
            }
        }

        /**
         * Tries each consumer in order and stops at the first that accepts the frame: the source
         * vCNC (CNC-interface frames only), then a waiting transaction, then unsolicited non-CNC
         * handlers. The system is only looked up if it was not passed in.
         */
        private boolean processToTransaction(TrendContextualisedLogger log, BTrendSystem system)
        {
            boolean msgConsumed = false;

            if (toProcess.isFromCncInterface())
            {
                msgConsumed = processAgainstSourceCnc();
            }

            if (!msgConsumed)
            {
                if (system == null)
                {
                    system = TrendUtil.getTrendSystem(sourceCnc);
                }

                // New non-cnc addressed frame.
                msgConsumed = processNonCncAddressedFrame(system, log);

                if (!msgConsumed)
                {
                    msgConsumed = notifyUnsolicitedFrameListeners();
                }
            }

            return msgConsumed;
        }

        private void updateTransactionId(TrendContextualisedLogger log)
        {
            // When a frame not from the CNC interface carries LAN 0, the vCNC's LAN address is
            // used instead, and -1 there becomes 0. For example, frame LAN 0 with vCNC LAN -1
            // gives 0, and with vCNC LAN 5 gives 5. Otherwise the frame's own LAN is kept.
            int lanAddress = (!toProcess.isFromCncInterface() && toProcess.getLanAddr() == 0)
                ? ((getVCncReference().getLanAddress() == -1) ? 0 : getVCncReference().getLanAddress())
                : toProcess.getLanAddr();

            // Frames with T1 110 whose source, X1 and X2 are all 126 always use LAN 0, overriding
            // the choice above.
            if (toProcess.getT1() == 110 && toProcess.getSourceAddr() == 126 && toProcess.getX1() == 126
                && toProcess.getX2() == 126)
            {
                lanAddress = 0;
            }

            // The address part is 0x0A when the frame is sent to 0x0A, and otherwise the frame's
            // source address. This matters because the encoded id must equal the id the waiting
            // transaction was stored under.
            long tId =
                TransactionId.encode(sourceCnc.getSiteLocalId(), (short) lanAddress,
                    (short) ((toProcess.getDestAddr() == 0x0A) ? 0x0A : toProcess.getSourceAddr()),
                    TransactionId.calculateMessageTypeHash(toProcess.getT1(), toProcess.getT2(), toProcess.getT3()));
            toProcess.setTransactionId(tId);
        }

        private boolean processContinuationFrame(BTrendSystem system, TrendContextualisedLogger log)
        {
            // The lookup does not remove the transaction, so every later frame of the same
            // sequence can still find it.
            PrimaryCommunicationTask pct =
                system.getTransactionMatcher().RetrievePctForTransactionId(toProcess.getTransactionId());
            if (pct != null)
            {
                if (log.isLoggable(Level.FINEST))
                {
                    log.finest("Receieved continuation frame for sequence " + toProcess.getTFieldsDebugString()
                        + ", continuation number = " + toProcess.getContinuationFrameNumber() + '.');
                }

                /*
                 * Pick up on the fact that this is a continuation frame to make sure we add the request data for the
                 * unexpected response.
                 */

                // Set the continuation frame manager instance.
                pct.setContinuationFrameManager(sourceCnc.getMessagingMediator().cfm);

                // Notify of new raw frame to process messages of outgoing request size correctly.
                // Send type of 10 to indicate this is only request data (excluding responses)
                if (!toProcess.isContinuationFrameLastEntryMarked())
                {
                    // Type 10 carries request data only, and is sent for every frame except the
                    // one marked as the last entry.
                    pct.notifyOfNewRawFrameRx(10, toProcess);
                }

                if (!sourceCnc.getMessagingMediator().cfm.processNewTrendFrame(toProcess))
                {
                    // This is not the last frame in the sequence
                    return true;
                }
                else
                {
                    // This is the last frame in the sequence
                    long tid = toProcess.getTransactionId();
                    // The assembled message replaces toProcess, and the original transaction id is
                    // copied back. This lets the alarm check and transaction matching that follow
                    // use the same key as this frame.
                    toProcess =
                        sourceCnc.getMessagingMediator().cfm.getFullyBuiltResponseMessage(toProcess.getTransactionId());
                    toProcess.setTransactionId(tid);

                    // Notify of new raw frame to process messages of outgoing request size correctly.
                    // Send type of 20 to indicate this is request + response data.
                    pct.notifyOfNewRawFrameRx(20, toProcess);
                }
            }
            else
            {
                if (log.isLoggable(Level.FINEST))
                {
                    log.finest("Received continuation frame for unexpected message sequence number: "
                        + toProcess.getTFieldsDebugString() + '.');
                }
                // A continuation frame with no waiting transaction is dropped here, since
                // returning true ends processing.
                return true;
            }
            return false;
        }

        private boolean processNonCncAddressedFrame(BTrendSystem system, TrendContextualisedLogger log)
        {
            // The transaction is removed as it is found, so a response completes it only once. A
            // duplicate response finds nothing, returns false and falls through to the
            // unsolicited-frame handlers.
            PrimaryCommunicationTask pct =
                system.getTransactionMatcher().RetrieveAndRemovePctForTransactionId(toProcess.getTransactionId());
            if (pct != null)
            {
                if (log.isLoggable(Level.FINEST))
                {
                    log.finest("Comms transaction is complete for message with id " + toProcess.getTransactionId()
                        + ", elapsed ms = " + pct.getTicksSinceGeneration() + '.');
                }

                // Notify the subscriber of the new response data
                // enum value of 20 so that the task knows this is a full response.
                pct.notifyOfNewRawFrameRx(20, toProcess);
                // The full response is delivered first and the state change second, so the task
                // already holds its data when it learns of the change.
                pct.notifyOfNewState(3, false);
            }
            return pct != null;
        }

        private void notifyBadFrameListeners()
        {
            sourceCnc.processRxBadFrame(toProcess);
        }

        private boolean processAgainstSourceCnc()
        {
            return sourceCnc.processUnsolicitedCncFrame(toProcess);
        }

        private boolean notifyUnsolicitedFrameListeners()
        {
            return sourceCnc.processUnsolicitedNonCncFrame(toProcess);
        }
    }

    /**
     * Spy the {@link RxFrameManagerThread}
     *
     * @param out The out stream.
     *
     * @throws Exception If error.
     */
    public final void spy(SpyWriter out) throws Exception
    {
        out.startProps("Receiver Session Stastics");

        out.endProps();
    }
}
