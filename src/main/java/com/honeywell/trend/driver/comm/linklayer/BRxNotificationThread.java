/*
 * Runs runnables once absolute Clock tick counts are reached, on one background thread that starts
 * and stops with the component. Tasks are held in a tick-sorted map of sets plus a reverse map
 * from task to tick, so a task can be cancelled without scanning. Both maps are guarded by
 * collectionLock, which is also the monitor the thread waits on. AddTask and RemoveTask notify it
 * when the earliest deadline may change, and the thread detaches a due set under the lock, then
 * runs it outside.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRxNotificationThread contains a background thread which runs scheduled
 * timeout tasks once their timeout tick count has been reached.
 */
@NiagaraType
public class BRxNotificationThread extends BComponent
{

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BRxNotificationThread.class);

    /**
     * Created in started and cleared in stopped. AddTask reads it, so tasks can be added only
     * while the component is running.
     */
    private NotificationThread notifyThread;

    /////////////////////////////////////////////////////////////////////
    // Niagara thread management
    /////////////////////////////////////////////////////////////////////
    @Override
    public void started() throws Exception
    {
        super.started();

        synchronized (shutdownLock)
        {
            continueRunning = true;
        }

        notifyThread = new NotificationThread();
        // Naming the thread after the slot path lets its log lines and thread dumps be told apart
        // from other instances.
        notifyThread.setName("NotificationThd: " + this.getSlotPath());
        notifyThread.start();
    }

    @Override
    public void stopped() throws Exception
    {
        if (notifyThread != null)
        {
            // The interrupt breaks any wait in run, so shutdown is seen promptly rather than after
            // a sleep of up to a minute.
            notifyThread.requestShutdown();
            notifyThread = null;
        }
    }


    private class NotificationThread extends Thread
    {
        /**
         * Written only by the notification thread, and read by AddTask, both under collectionLock.
         * After an idle pass it holds an absolute tick count; otherwise it holds the ticks
         * remaining until the earliest deadline.
         */
        private long nextTimeout;

        /**
         * getNextTimeoutTicks returns the timeout value last calculated by
         * the notification thread.
         *
         * @return long
         */
        public long getNextTimeoutTicks()
        {
            return nextTimeout;
        }
        /**
         * run waits for the earliest pending timeout and executes the tasks
         * scheduled for it.
         */
        @Override
        public void run()
        {
            if (log.isLoggable(Level.FINEST)) log.finest("RX notification thread running...");

            // Each pass recomputes the earliest deadline under the lock, so tasks added or removed
            // while the thread slept are taken into account.
            while (continueRunning)
            {
                Long nextTimeoutLong;

                HashSet<TimeoutTask> timeoutTasks = null;
                synchronized (collectionLock)
                {
                    nextTimeoutLong = calculateNextSleepTimeout();

                    if (nextTimeoutLong == null)
                    {
                        // If there is no timeout then wake up in 60 000 ticks just to check the thread isn't dead.
                        try
                        {
                            // With nothing queued, the minute-long wait bounds how long the loop
                            // goes without rechecking continueRunning. A notifyAll from AddTask or
                            // RemoveTask can end it early.
                            nextTimeout = Clock.ticks() + BRelTime.MINUTE.getMillis();

                            if (log.isLoggable(Level.FINEST)) log.finest("Nothing to do. Sleeping for " + nextTimeout + " milliseconds.");
                            collectionLock.wait(BRelTime.MINUTE.getMillis());

                            if (log.isLoggable(Level.FINEST)) log.finest("Thread awoken. Current tick count is " + Clock.ticks() + '.');
                        }
                        catch (InterruptedException ie)
                        {
                            if (log.isLoggable(Level.FINEST)) log.finest("Thread interrupted while waiting.");
                        }
                        // Whether woken by timeout, notify or interrupt, the loop restarts to test
                        // continueRunning and recompute the deadline.
                        continue;
                    }
                    else // At least one timeout set exists.
                    {
                        // Example: a deadline of 5000 at tick 4800 gives 200, so the wait below
                        // lasts up to 201 ticks. A deadline already passed gives zero or less, and
                        // there is no wait.
                        nextTimeout = nextTimeoutLong -Clock.ticks();

                        if (log.isLoggable(Level.FINEST)) log.finest("Next timeout is scheduled to occur in " + nextTimeout + " ticks, current tick count is " + Clock.ticks() + '.');

                        // If the next timeout is in the future then wait, else fall through and perform the required tasks instantly.
                        if (nextTimeout > 0)
                        {
                            try
                            {
                                // The extra tick makes a full wait end past the deadline rather
                                // than just before it. An early return from notify is handled by
                                // the recheck below.
                                collectionLock.wait(nextTimeout + 1);
                                if (log.isLoggable(Level.FINEST)) log.finest("Thread awoken for expected timeout. Current tick count is " + Clock.ticks() + '.');
                            }
                            catch (InterruptedException ie)
                            {
                                if (log.isLoggable(Level.FINEST)) log.finest("Thread interrupted while waiting.");
                                // requestShutdown interrupts the thread, so the loop returns to
                                // its continueRunning test instead of running tasks.
                                continue;
                            }
                        }
                        else
                        {
                            if (log.isLoggable(Level.FINEST)) log.finest("No delay applied for next notification as it was due " + (nextTimeout * -1) + " milliseconds ago.");
                        }

                        // While the thread slept, RemoveTask may have moved the earliest deadline
                        // later or removed it. If it is still in the future, the pass restarts
                        // instead of firing early.
                        Long currentNextTimeout = calculateNextSleepTimeout();
                        if ((currentNextTimeout == null) || (currentNextTimeout > Clock.ticks()))
                        {
                            if (log.isLoggable(Level.FINEST)) log.finest("No timeouts imminent. Checking again...");
                            continue;
                        }

                        // The set is detached from both maps before the lock is released. A later
                        // RemoveTask for one of these tasks then finds nothing, and the task still
                        // runs.
                        timeoutTasks = pendingTasks.remove(currentNextTimeout);

                        if (timeoutTasks != null)
                        {
                            Iterator<TimeoutTask> itor = timeoutTasks.iterator();
                            while (itor.hasNext())
                            {
                                removalLookupTable.remove(itor.next());
                            }
                        }
                    }
                }

                // Tasks run outside collectionLock, so other threads can add or remove tasks while
                // a slow runnable executes.
                if (timeoutTasks != null)
                {
                    Iterator<TimeoutTask> itor = timeoutTasks.iterator();
                    while (itor.hasNext())
                    {
                        TimeoutTask currentTask = itor.next();
                        long timeTaken = Clock.ticks();

                        // Run the code....
                        try
                        {
                            // Each exception is caught, so one failing task neither skips the rest
                            // of the set nor ends the thread. It is logged as a warning.
                            currentTask.getRunnable().run();
                        }
                        catch (Exception e)
                        {
                            if (log.isLoggable(Level.WARNING)) log.log(Level.WARNING, "Unexpected error running RX notification task.", e);
                        }

                        timeTaken = Clock.ticks() - timeTaken;

                        // Report tasks which took an unusually long time to run.
                        if (timeTaken > 1000)
                        {
                            handleUnexpectedLongTask(currentTask, timeTaken);
                        }
                    }
                }
            }

            shutdownAllTasks();

            if (log.isLoggable(Level.FINEST)) log.finest("Rx notification thread terminating...");
        }

        public void requestShutdown()
        {
            synchronized (shutdownLock)
            {
                // The flag is set under shutdownLock, pairing with isShutdown, which reads it
                // under the same lock.
                continueRunning = false;
                interrupt();
            }
        }

        protected boolean isShutdown()
        {
            synchronized (shutdownLock)
            {
                return !continueRunning;
            }
        }

        private void shutdownAllTasks()
        {
            System.out.println("(" + Thread.currentThread().getName() + ")=Should shutdown all tasks now!");
        }

        private void handleUnexpectedLongTask(TimeoutTask task, long totalRunTime)
        {
            if (log.isLoggable(Level.FINEST)) log.finest("Unusually long timeout task detected. Execution time = " + totalRunTime + " milliseconds.");
        }
    }

    /////////////////////////////////////////////////////////////////////
    // Thread locking controls
    /////////////////////////////////////////////////////////////////////
    private boolean continueRunning = true;
    private final Object shutdownLock = new Object();

    /**
     * calculateNextSleepTimeout returns the earliest pending timeout, or null
     * if there is none.
     *
     * @return Long
     */
    private Long calculateNextSleepTimeout()
    {
        // The TreeMap sorts its keys, so firstKey is the smallest tick count. An empty map yields
        // null instead of an exception.
        return (pendingTasks.size() > 0) ? pendingTasks.firstKey() : null;
    }

    /**
     * AddTask adds a task for execution at some point in the future.
     *
     * @param timeout
     * @param transactionId
     * @param task
     * @return TimeoutTask
     * @throws Exception
     */
    public TimeoutTask AddTask(long timeout, long transactionId, Runnable task) throws Exception
    {
        // timeout is an absolute Clock tick count: it is used directly as the map key and compared
        // with Clock.ticks() in run. The returned task is the handle to pass to RemoveTask.
        TimeoutTask toTask = new TimeoutTask(timeout, transactionId, task);

        synchronized (collectionLock)
        {
            Long timeoutKey = toTask.getTimeoutTicks();
            long timeoutTicks = notifyThread.getNextTimeoutTicks();

            // Tasks sharing a tick count are grouped in one set, so the thread fires them all in
            // one pass.
            if (!pendingTasks.containsKey(timeoutKey))
            {
                HashSet<TimeoutTask> newCollection = new HashSet<TimeoutTask>();
                newCollection.add(toTask);

                pendingTasks.put(timeoutKey, newCollection);
                removalLookupTable.put(toTask, timeoutKey);

                // So if the new timeout is sooner than the earliest set in a list
                // then we should notify the loop.
                if (Clock.ticks() + timeoutTicks > timeoutKey)
                {
                    if (log.isLoggable(Level.FINEST)) log.finest("New timeout configured for id " +
                            TransactionId.toDebugString(toTask.transactionId) +
                            ". Notifying thread now for timeout @ " + timeoutKey +
                            " ticks. Current ticks = " + Clock.ticks() + '.');
                    collectionLock.notifyAll();
                }
                else
                {
                    if (log.isLoggable(Level.FINEST)) log.finest("New timeout configured for id " +
                            TransactionId.toDebugString(toTask.transactionId) + ". Not notifying thread," +
                            " existing timeout " + pendingTasks.firstKey() + " >= " + timeout
                            + ". Current ticks = " + Clock.ticks() + '.');
                }
            }
            else
            {
                HashSet<TimeoutTask> existingTimeouts = pendingTasks.get(timeoutKey);
                if (existingTimeouts.add(toTask))
                {
                    // Both maps are updated together, so every task in pendingTasks has a reverse
                    // entry in removalLookupTable.
                    removalLookupTable.put(toTask, timeoutKey);
                    if (log.isLoggable(Level.FINEST)) log.finest("Timeout for id " + TransactionId.toDebugString(toTask.transactionId) + " added to existing timeout set. Timeout = " + timeoutKey + " ticks.");
                }
                else
                {
                    if (log.isLoggable(Level.FINEST)) log.finest("Not adding timeout for id " + TransactionId.toDebugString(toTask.transactionId) + " to existing timeout set as it already exists. Timeout = " + timeoutKey + " ticks.");
                }
            }
        }

        return toTask;
    }

    /**
     * RemoveTask removes a pending task.
     *
     * @param toTask
     */
    public void RemoveTask(TimeoutTask toTask)
    {
        synchronized (collectionLock)
        {
            // Tasks that have already fired, or were never added, have no reverse entry, so
            // removing them only logs.
            if (removalLookupTable.containsKey(toTask))
            {
                Long pendingTasksKey = removalLookupTable.remove(toTask);
                HashSet<TimeoutTask> toTasksSet = pendingTasks.get(pendingTasksKey);

                if (toTasksSet.remove(toTask))
                {
                    if (log.isLoggable(Level.FINEST)) log.finest("Removed timeout task with id " + TransactionId.toDebugString(toTask.transactionId) + " from removal lookup table. Tasks still pending = " + pendingTasks.size() + '.');

                    // An emptied set is dropped so that calculateNextSleepTimeout never returns a
                    // key with nothing to run.
                    if (toTasksSet.size() == 0)
                    {
                        //if the thread might be waiting for it, notify the
                        //notification thread to stop waiting
                        if (pendingTasks.firstKey().equals(pendingTasksKey))
                        {
                            // The removed key may be the one the thread is waiting for, so it is
                            // woken to compute a later deadline instead of sleeping until this
                            // one.
                            pendingTasks.remove(pendingTasksKey);

                            if (log.isLoggable(Level.FINEST)) log.finest("Waking notification thread for pending tasks @ " + pendingTasksKey + " ticks.");
                            collectionLock.notifyAll();
                        }
                        else
                        {
                            // If this wasn't the next timeout to wake up for then
                            // we don't need to notify because the wakeup
                            // timeout is at a later point in time.
                            pendingTasks.remove(pendingTasksKey);
                        }
                    }
                    else
                    {
                        if (log.isLoggable(Level.FINEST)) log.finest("Other timeout tasks are still pending at " + pendingTasksKey + " ticks, total pending = " + pendingTasks.size() + ".");
                        pendingTasks.put(pendingTasksKey, toTasksSet);
                    }
                }
            }
            else
            {
                if (log.isLoggable(Level.FINEST)) log.finest("Tried to remove task but none were found. Pending task count is now " + pendingTasks.size() + '.');
            }
        }
    }

    /**
     * TimeoutTask defines a task to be executed at a point in time in the 
     * future for a given transaction.
     */
    public static class TimeoutTask
    {
        /**
         * TimeoutTask has no equals or hashCode override, so each task is its own key in the set
         * and map, even when its fields equal another's.
         */
        protected final Long timeout;
        protected final Long transactionId;
        protected final Runnable runMe;

        /**
         * The constructor is private, so tasks are created only by AddTask, which files them in
         * both maps.
         */
        private TimeoutTask(long timeout, long transactionId, Runnable runMe)
        {
            this.timeout = timeout;
            this.transactionId = transactionId;
            this.runMe = runMe;
        }

        public Long getTimeoutTicks()
        {
            return timeout;
        }

        public long getTransactionId()
        {
            return transactionId;
        }

        public Runnable getRunnable()
        {
            return runMe;
        }

        @Override
        public String toString()
        {
            return "Transaction id : " +
                    TransactionId.toDebugString(transactionId) + " @ " + getTimeoutTicks() +
                    " with Runnable " + getRunnable().hashCode();
        }
    }

    // Pending tasks, grouped and sorted by their timeout tick count.
    private TreeMap<Long, HashSet<TimeoutTask>> pendingTasks = new TreeMap<Long, HashSet<TimeoutTask>>();

    // This collection is needed for when the transaction completes so that the
    // associated timeout for the transaction can be removed from the tree map
    // without searching the whole treemap.
    private HashMap<TimeoutTask, Long> removalLookupTable = new HashMap<TimeoutTask, Long>();

    /**
     * Guards pendingTasks and removalLookupTable and is the monitor the thread waits on. Every
     * change to either map, and every notifyAll, must hold it.
     */
    private final Object collectionLock = new Object();

    /**
     * spy shows the current content of the timer queue
     *
     * @param out
     * @throws Exception
     */
    @Override
    public final void spy(SpyWriter out) throws Exception
    {
        super.spy(out);

        // The lock is held while printing so both maps show one consistent moment, but this also
        // blocks the thread and AddTask callers until output ends.
        synchronized (collectionLock)
        {
            if (pendingTasks.size() > 0)
            {
                int total = 0;

                // Output the planned scheduled task collection
                out.startProps("Planned timeouts");
                Iterator<Long> pendingTimeouts = pendingTasks.keySet().iterator();
                while (pendingTimeouts.hasNext())
                {
                    Long timeoutKey = pendingTimeouts.next();
                    out.prop("Planned timeout @ " + timeoutKey, pendingTasks.get(timeoutKey));
                    total += pendingTasks.get(timeoutKey).size();
                }
                // Example: sets of 2 and 3 tasks print a total of 5. This equals the cleanup total
                // below, since both maps change together under the lock.
                out.prop("Total planned", "<b>" + Integer.toString(total) + "</b>");
                out.endProps();
            }

            if (removalLookupTable.size() > 0)
            {
                int total = 0;

                // Output the cleanup collection
                out.startProps("Execution cleanup");
                Iterator<TimeoutTask> itor = removalLookupTable.keySet().iterator();
                while (itor.hasNext())
                {
                    TimeoutTask toTask = itor.next();
                    Long timeout = removalLookupTable.get(toTask);
                    out.prop("Timeout set @ " + timeout, toTask);
                    total++;
                }
                out.prop("Total due to cleanup", "<b>" + Integer.toString(total) + "</b>");
                out.endProps();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // Log and tracing support
    /////////////////////////////////////////////////////////////////////
    public final String getDebugName()
    {
        return TrendUtil.getDebugName(this, "VirtualRxNotificationThread");
    }

    /**
     * log is the trace object to use for things related to the rx notification thread
     */
    public final TrendContextualisedLogger log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_V_CNC, "[RX Notification Thread]");
}
