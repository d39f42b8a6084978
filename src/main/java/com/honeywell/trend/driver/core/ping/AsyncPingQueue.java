/*
 * Serialises the pings for one Trend system so that only one overview ping is in flight at a time.
 * enqueueDevice wraps a device in a DeviceOverviewPing that carries the monitor's failure limit,
 * and enqueuePing appends it to a FIFO list. tryPingNextDevice polls one entry when the busy flag
 * is clear and starts its send. Each send's completion handler clears busy and polls again, so the
 * queue drains itself without a worker thread. The list and the busy flag are shared state guarded
 * by one lock object, and DeviceOverviewPing comes back in through enqueuePing to queue its own
 * retries.
 */
package com.honeywell.trend.driver.core.ping;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

/**
 * This class is used to implement a queue of devices to ping. Devices are
 * enqueued using the {@link #enqueueDevice(BTrendDevice)} method,
 * and the queue works automatically from there. The class has an internal
 * async callback that will dequeue the next device once the current ping
 * operation completes.
 */
public class AsyncPingQueue
{
    /**
     * The monitor that processes device ping.
     */
    private final BTrendPingMonitor monitor;
    
    /**
     * The logger to use for this class.
     */
    private final TrendContextualisedLogger logger;
    
    /**
     * The queue that stores devices waiting to be pinged.
     */
    private final LinkedList<DeviceOverviewPing> queue = new LinkedList<>();
    
    /**
     * The lock used to prevent multiple threads from accessing the queue
     * and the busy flag at the same time.
     */
    private final Object lock = new Object();
    
    /**
     * True if the queue is currently sending a ping message, false otherwise.
     */
    private boolean busy;
    
    /**
     * Creates a new async ping queue.
     *
     * @param system The parent system.
     */
    public AsyncPingQueue(BTrendSystem system)
    {
        // The cast requires the system's monitor to be a BTrendPingMonitor; any other monitor type
        // makes this constructor throw ClassCastException.
        this.monitor = (BTrendPingMonitor) system.getMonitor();
        this.logger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM, system.getLoggerPrefix());
    }
    
    /**
     * Enqueues a device for pinging (if possible).
     *
     * @param device The device to ping.
     */
    public void enqueueDevice(BTrendDevice device)
    {
        if (logger.isLoggable(Level.FINER))
            logger.finer(String.format("Adding device to ping queue: %s.", device.getDisplayName(null)));
        
        // The failure limit is read once here, so changing failuresBeforeDown later does not
        // affect pings already queued. No isPingPending check is made, so the same device can be
        // queued more than once.
        DeviceOverviewPing ping = new DeviceOverviewPing(device, monitor.getFailuresBeforeDown());
        enqueuePing(ping);
    }
    
    /**
     * Enqueues one of our ping objects.
     *
     * @param ping The ping object to enqueue.
     */
    protected void enqueuePing(DeviceOverviewPing ping)
    {
        synchronized (lock)
        {
            queue.offer(ping);
            // This call runs while the lock is still held. Java monitors are re-entrant, so
            // tryPingNextDevice takes the same lock again without blocking. If a ping is already
            // in flight, the new entry just stays in the list.
            tryPingNextDevice();
        }
    }
    
    /**
     * Try to ping the next device in the queue, if possible.
     * If a device is currently being sent, or the queue is empty, nothing will happen.
     */
    private void tryPingNextDevice()
    {
        // The entry is taken under the lock, but its send starts after the synchronized block. The
        // lock is still held during the send only when the caller, enqueuePing or the completion
        // handler, already holds it.
        DeviceOverviewPing ping = null;
        synchronized (lock)
        {
            if (!queue.isEmpty() && !busy)
            {
                // Setting busy and polling inside one lock is what stops two callers from both
                // starting a send.
                busy = true;
                ping = queue.poll();
                
                if (logger.isLoggable(Level.FINER))
                    logger.finer(String.format("Pinging next device in queue. %d device(s) waiting.", queue.size()));
            }
        }
        if (ping != null)
        {
            CompletableFuture<Void> future = ping.sendAsync();
            // The handler runs whether the ping succeeded or failed, so one failed send never
            // stalls the queue. If sendAsync returns an already completed future, as it does for a
            // disconnected system, whenComplete runs this handler at once on the current thread,
            // and the next entry starts from inside this call.
            future.whenComplete((res, err) -> {
                synchronized (lock)
                {
                    busy = false;
                    tryPingNextDevice(); // Recursive call to keep walking the list - queue should still be locked.
                }
            });
        }
        else if (logger.isLoggable(Level.FINER))
            logger.finer("Finished pinging all queued devices.");
    }
    
    /**
     * Clears the device ping queue.
     */
    public void clear()
    {
        synchronized (lock)
        {
            queue.clear();
        }
    }
    
    /**
     * Tries to dequeue a device from the ping queue.
     * If the device is not found or is being pinged, nothing will happen.
     *
     * @param device The device to check for.
     */
    public void tryDequeueDevice(BTrendDevice device)
    {
        synchronized (lock)
        {
            // Only the first matching entry is removed. An entry already polled for sending is no
            // longer in the list and cannot be cancelled here.
            DeviceOverviewPing found = findPendingPingForDevice(device);
            if (found != null)
                queue.remove(found);
        }
    }
    
    /**
     * Returns true if a ping message is queued to be sent to the given device,
     * or false otherwise.
     *
     * @param device The device to check for.
     *
     * @return True if the device is found in the queue, false otherwise.
     */
    public boolean isPingPending(BTrendDevice device)
    {
        // The search runs under the lock, but the answer can change as soon as the lock is
        // released.
        return findPendingPingForDevice(device) != null;
    }
    
    /**
     * Returns the pending ping object in the queue for the given device, or
     * null if it is not in the queue or is currently being pinged.
     *
     * @param device The device to search for.
     *
     * @return The pending ping object for the given device, or null if not found.
     */
    private DeviceOverviewPing findPendingPingForDevice(BTrendDevice device)
    {
        DeviceOverviewPing found = null;
        synchronized (lock)
        {
            if (!queue.isEmpty())
            {
                for (DeviceOverviewPing ping : queue)
                {
                    // Devices are matched by reference, not by equals.
                    if (ping.getDevice() == device)
                    {
                        found = ping;
                        break;
                    }
                }
            }
        }
        return found;
    }
}
