/*
 * Lazily creates one shared set of thread pools for background comms work, connection tasks, site
 * alarm sync and schedule export, and hands the same instance to every caller until shutdown. The
 * pools are built by field initializers, then the constructor adjusts the background pool.
 * shutdown stops all four and clears the instance, so the next instance() call builds new pools.
 */
package com.honeywell.trend.driver.comm.linklayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the shared thread pools used for background comms work.
 *
 */
public final class BackgroundCommsProcessors
{
    /**
     * Read and written only while holding lock, in instance() and shutdown(), so a caller never
     * observes it half-set.
     */
    private static BackgroundCommsProcessors instance;
    private static final Object lock = new Object();

    /**
     * Creates the thread pools and applies the processor-dependent configuration.
     */
    private BackgroundCommsProcessors()
    {
        // Field initializers have already run here, so the pools exist. Example: 2 processors give
        // a background maximum of 8 threads, and 12 processors give min(8, 12) * 16 = 128.
        configureThreadPools();
    }

    /**
     * Gets handle to this instance.
     */
    public static BackgroundCommsProcessors instance()
    {
        synchronized (lock)
        {
            if (instance == null)
            {
                instance = new BackgroundCommsProcessors();
            }
            return instance;
        }
    }

    //region Threading

    public static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();

    /** Thread pool for connector related background tasks */
    public final ExecutorService backgroundTaskThdPool = new ThreadPoolExecutor(1,
    		AVAILABLE_PROCESSORS * 6, 1, TimeUnit.MINUTES,
                                                                                 new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE),
                                                                                 new ThreadPoolExecutor.AbortPolicy());

    /** Thread pool for handling connection tasks */
    public final ExecutorService connectionTaskThdPool = new ThreadPoolExecutor(AVAILABLE_PROCESSORS * 6,
                                                                                 AVAILABLE_PROCESSORS * 6, 1, TimeUnit.MINUTES,
                                                                                 new LinkedTransferQueue<Runnable>(),
                                                                                 new ThreadPoolExecutor.CallerRunsPolicy());

    /** Thread pool for site alarm sync requests */
    public final ExecutorService siteAlarmCommThdPool = new ThreadPoolExecutor(0,
                                                                                Math.min(1,
                                                                                         AVAILABLE_PROCESSORS > 1
                                                                                         ? AVAILABLE_PROCESSORS / 2
                                                                                         : AVAILABLE_PROCESSORS),
                                                                                30, TimeUnit.SECONDS,
                                                                                new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE),
                                                                                new ThreadPoolExecutor.AbortPolicy());

    /**
     * Keeps no core threads, so idle workers exit after one minute. The queue holds up to
     * Integer.MAX_VALUE tasks, so AbortPolicy rejects a task only after shutdown or once that many
     * are waiting.
     */
    public final ExecutorService scheduleExportThdPool = new ThreadPoolExecutor(0,
            AVAILABLE_PROCESSORS * 6, 1, TimeUnit.MINUTES,
            new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * Configures the background task pool depending on available CPU resources.
     */
    private void configureThreadPools()
    {
        // Allow the background pool's core threads to die off if they're unused for the timeout period
        ((ThreadPoolExecutor)backgroundTaskThdPool).allowCoreThreadTimeOut(true);
        // Likewise for the connection pool's core threads
        ((ThreadPoolExecutor)connectionTaskThdPool).allowCoreThreadTimeOut(true);

        // Fewer threads when there are fewer than four processors, otherwise 16 per processor for at most 8 processors
        int maximumPoolSize = AVAILABLE_PROCESSORS < 4 ? AVAILABLE_PROCESSORS * 4 : Math.min(8, AVAILABLE_PROCESSORS) * 16;

        ((ThreadPoolExecutor)backgroundTaskThdPool).setMaximumPoolSize(maximumPoolSize);
        ((ThreadPoolExecutor)backgroundTaskThdPool).setCorePoolSize(maximumPoolSize);
    }

    /**
     * Shuts down all thread pools and clears the shared instance.
     */
    public void shutdown()
    {
        // Shares the lock with instance(), so a concurrent instance() call gets either the old
        // instance before this runs or a fresh one afterwards.
        synchronized (lock)
        {
            try
            {
                // Each shutdown lets queued tasks run but refuses new ones. Later submissions to
                // the AbortPolicy pools throw RejectedExecutionException, while CallerRunsPolicy
                // silently discards tasks once its pool is shut down.
                connectionTaskThdPool.shutdown();
                siteAlarmCommThdPool.shutdown();
                backgroundTaskThdPool.shutdown();
                scheduleExportThdPool.shutdown();
            }
            catch(Exception ignored) { }
            finally
            {
                // Cleared even if a shutdown call throws, so the next instance() always builds a
                // new set of pools.
                instance = null;
            }
        }
    }

    //endregion
}
