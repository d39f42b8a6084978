/*
 * Queues messaging tasks bound for one LAN and caps how many of them may be in conversation at
 * once, using a limiter sized by the LAN's network technology. Queuing a task tells the load
 * balancer through its link unless the manager is paused, and getNextTaskForDispatch then hands
 * out a task and charges it a conversation slot. On completion the task is removed and its slot
 * freed, and the load balancer is signalled again if more work can go. Queue, pause and limiter
 * changes are made under the shared lock, while delivery callbacks only bump atomic counters shown
 * on the spy page.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

public class LanMessagingManager extends BaseMessagingManager
{
    /**
     * The conversation cap is fixed here from the technology; for example, ordinal 2 gives a
     * limiter of 10. The link must be set before any task is queued while unpaused, because
     * queueTask calls it.
     */
    LanMessagingManager(int deviceLanAddress, BNetworkTechnology deviceTech)
    {
        super(new ConversationRateLimiter(getConversationLimitForLanTechnology(deviceTech)));
        address = deviceLanAddress;
    }

    public int getLanAddress()
    {
        return address;
    }

    void setLoadBalancerLink(ILoadBalancer.ILanToCncLink loadBalancerLink)
    {
        this.loadBalancerLink = loadBalancerLink;
    }

    /**
     * Queue a task for dispatch on this LAN connection
     *
     * @param task
     */
    @Override
    public void queueTask(MessagingManagerTask task)
    {
        synchronized (lock)
        {
            // Wrapping the task gives the queue entry the priority, queue time and counter that
            // ordering and the spy page read.
            queue.add(makeQueuedMessageTask(task));
        }

        // This notification is sent outside the lock and without checking the limiter. While the
        // manager is paused, tasks only pile up until resume offers them again.
        if (!paused)
        {
            loadBalancerLink.notifyQueuedLanTransactions();
        }
    }

    /**
     * Takes the next task and charges it a conversation slot, and the active-conversation mark is
     * what later tells onTaskComplete to give that slot back. The wrapper is used directly, so
     * call this only when pollTask will yield a task.
     */
    public MessagingManagerTask getNextTaskForDispatch()
    {
        synchronized (lock)
        {
            QueuedMessageTask queuedTask = pollTask();
            queuedTask.setActiveConversation();
            limiter.conversationStarted();

            return queuedTask.task;
        }
    }

    @Override
    protected void onTaskComplete(QueuedMessageTask queuedTask, boolean cancelled)
    {
        boolean notify = false;
        // we do not allow the completion of this task unless it is currently in the queue.
        synchronized (lock)
        {
            queue.remove(queuedTask);

            // Only tasks marked by getNextTaskForDispatch took a slot, so a task cancelled while
            // still waiting in the queue releases none.
            if (queuedTask.isActiveConversation())
            {
                // need to release a 'conversation allowed' slot.
                limiter.conversationComplete();
            }

            // The decision to notify is made inside the lock, but the load balancer is only called
            // after the lock is released.
            notify = (!paused && canOfferTask());
        }
        if (notify)
        {
            loadBalancerLink.notifyQueuedLanTransactions();
        }
    }

    /**
     * Pausing only stops notifications. Queued tasks stay where they are, and tasks already
     * dispatched still complete and free their slots through onTaskComplete.
     */
    public void pause()
    {
        synchronized (lock)
        {
            paused = true;
        }
        // There can be no catch up offering when we get a pause to the queue.
    }

    /**
     * Only a real change out of the paused state offers work again, so repeated resume calls send
     * at most one notification. Unlike the other paths, this one notifies while still holding the
     * lock.
     */
    public void resume()
    {
        synchronized (lock)
        {
            if (paused)
            {
                paused = false;

                // check if anyone in the queue wants to go
                if (canOfferTask())
                {
                    loadBalancerLink.notifyQueuedLanTransactions();
                }
            }
        }
    }

    /**
     * Reports the priority of the entry at the head of the queue, or NONE when the queue is empty.
     */
    private TransactionPriority getHighestMessagePriority()
    {
        synchronized (lock)
        {
            if (!queue.isEmpty())
            {
                return queue.peek().priority;
            }
            else
            {
                return TransactionPriority.NONE;
            }
        }
    }

    /**
     * Scans every entry because the oldest one need not be at the head. It returns Long.MAX_VALUE
     * when the queue is empty, so callers check for emptiness first, as writeSpyTableRow does.
     */
    private long getOldestMessageTime()
    {
        long millis = Long.MAX_VALUE;
        synchronized (lock)
        {
            if (!queue.isEmpty())
            {
                for (QueuedMessageTask task : queue)
                {
                    if (task.queuedAt < millis)
                    {
                        millis = task.queuedAt;
                    }
                }
            }
        }

        return millis;
    }

    /**
     * Writes one spy row for this LAN: address, paused flag, free and maximum slots, the receive,
     * transmit, timeout and error counters, and queue length. These are followed by the age of the
     * oldest entry, the top priority and per-type counts. Holding the lock keeps the queue-based
     * cells consistent with a single queue state.
     */
    public void writeSpyTableRow(SpyWriter out)
    {
        synchronized (lock)
        {
            out.tr();
            out.td(address);
            out.td(paused ? "Y" : "N");
            out.td(limiter.getAvailableConversations());
            out.td(limiter.getMaximumConversations());
            out.td(usageStats.messagesReceived.get());
            out.td(usageStats.messagesTrasmitted.get());
            out.td(usageStats.timeoutsBeforeTx.get());
            out.td(usageStats.timeoutsAfterTx.get());
            out.td(usageStats.dispatchErrors.get());

            out.td(queue.size());

            if (!queue.isEmpty())
            {
                // Age is the current tick count minus the oldest queue time, so an entry queued at
                // 10,000 ms and read at 12,500 ms shows 2.5 seconds.
                out.td(BRelTime.make(Clock.ticks() - getOldestMessageTime()).toString(TrendUtil.showSecMsContext));
                out.td(getHighestMessagePriority().toString());

                StringBuilder sb = new StringBuilder();
                // Counts queued requests by their T1 byte. For example, three requests with 'R'
                // and one with 'W' give "# 'R' = 3, # 'W' = 1", in the map's own order.
                Map<Byte, Long> counts = queue.stream()
                    .map(x -> x.task.getRequestMessage())
                    .collect(Collectors.groupingBy(MessageFrame::getT1, Collectors.counting()));

                for (Map.Entry<Byte, Long> count : counts.entrySet())
                {
                    if (sb.length() > 0)
                    {
                        sb.append(", ");
                    }

                    sb.append("# '")
                        .append((char)count.getKey().shortValue())
                        .append("' = ")
                        .append(count.getValue());
                }
                out.td(sb.toString());
            }
            else
            {
                // Three dashes fill the age, priority and type-count cells, so empty rows keep the
                // same number of columns.
                out.td("-");
                out.td("-");
                out.td("-");
            }
            out.endTr();
        }
    }

    public void dumpQueueSummaryToSpy(SpyWriter out)
    {
        out.startProps(String.format("LAN %d Queue Summary By Priority", address));

        synchronized (lock)
        {
            // clone the queue into a temporary queue
            PriorityQueue<QueuedMessageTask> queueCopy = new PriorityQueue<>(new BaseMessagingManager.MessagePriorityComparitor());
            queueCopy.addAll(queue);

            out.startTable(false);
            out.tr();
            out.thTitle("Message");
            out.endTh();
            out.thTitle("Age");
            out.endTh();
            out.thTitle("Priority");
            out.endTh();
            out.thTitle("#");
            out.endTh();
            out.endTr();

            TransactionPriority prevPriority = TransactionPriority.HIGH;
            int countOfCurrentPriority = 0;

            int MAX_MESSAGES_PER_PRIORITY = 30;

            while (!queueCopy.isEmpty())
            {
                QueuedMessageTask task = queueCopy.poll();

                // The counter restarts at 0 on each new priority, so positions 0 to 30 are shown,
                // position 31 prints a single ellipsis row, and later entries of that priority are
                // skipped. Because prevPriority starts at HIGH, a first HIGH entry starts counting
                // at 1.
                if (task.priority != prevPriority)
                {
                    countOfCurrentPriority = 0;
                }
                else
                {
                    countOfCurrentPriority++;
                }

                if (countOfCurrentPriority > MAX_MESSAGES_PER_PRIORITY)
                {
                    if (countOfCurrentPriority == (MAX_MESSAGES_PER_PRIORITY + 1))
                    {
                        out.tr();
                        out.td("...").td("").td("").td("");
                        out.endTr();
                    }
                    continue;
                }

                // Only shown rows update prevPriority; skipped rows share the current priority, so
                // leaving it unchanged for them does not affect the count.
                prevPriority = task.priority;

                out.tr();
                out.td(task.task.getRequestMessage().toDebugString());
                out.td(BRelTime.make(Clock.ticks() - task.queuedAt).toString(TrendUtil.showSecMsContext));
                out.td(task.priority.toString());
                out.td(task.counter);
                out.endTr();
            }
            out.endTable();
        }
        out.endProps();
    }

    /**
     * Maps the technology ordinal to a concurrent conversation cap: 1 gives 5, 2 gives 10, 3 gives
     * 2, 4 gives 3, and any other ordinal, including 0, falls back to 3.
     */
    private static int getConversationLimitForLanTechnology(BNetworkTechnology tech)
    {
        // NOTE: are we over complicating things here ?
        // i think some of the complexity could go away with an overall per-lan conversation limit and an ethernet limit
        // then when a LAN is created for a secondary or mstp lan, check the tech type, if ethernet set to 'willing' if non-ethernet set to..non-willing.
        // when we try and set lan connection to willing, or check if a connection is willing we only need to check the ethernetCoversationCount.

        final int MAX_ETHERNET_CONVERSATIONS = 10;
        final int MAX_CURRENT_LOOP_CONVERSTATIONS = 5;
        final int MAX_LONWORKS_CONVERSATIONS = 2;
        final int MAX_MSTP_CONVERSATIONS = 3;
        final int MAX_CONVERSATIONS_DEFAULT = 3;

        // cases are the network technology ordinals
        switch (tech.getOrdinal())
        {
            case 1:
                return MAX_CURRENT_LOOP_CONVERSTATIONS;
            case 2:
                return MAX_ETHERNET_CONVERSATIONS;
            case 3:
                return MAX_LONWORKS_CONVERSATIONS;
            case 4:
                return MAX_MSTP_CONVERSATIONS;
            default:
                return MAX_CONVERSATIONS_DEFAULT;
        }
    }

    /**
     * These callbacks only bump counters; they neither touch the queue nor take the lock.
     */
    @Override
    public void onTimeoutBeforeTx()
    {
        usageStats.dispatchTimeout();
    }

    @Override
    public void onTimeoutAfterTx()
    {
        usageStats.replyTimeout();
    }

    @Override
    public void onMessageTx()
    {
        usageStats.messageTransmitted();
    }

    @Override
    public void onMessageRx()
    {
        usageStats.messageReceived();
    }

    @Override
    public void onRequestSent()
    {
        usageStats.requestSent();
    }

    @Override
    public void onReplyReceived()
    {
        usageStats.replyReceived();
    }

    @Override
    public void onError()
    {
        usageStats.dispatchError();
    }

    /**
     * AtomicLong lets the callbacks increment counters from any thread without the manager lock,
     * so values may still change while a spy row is being written.
     */
    private static class LmmStats
    {
        private void messageTransmitted()
        {
            messagesTrasmitted.getAndIncrement();
        }

        private void messageReceived()
        {
            messagesReceived.getAndIncrement();
        }

        private void requestSent()
        {
            requestSent.getAndIncrement();
        }

        private void replyReceived()
        {
            repliesReceived.getAndIncrement();
        }

        private void dispatchTimeout()
        {
            timeoutsBeforeTx.getAndIncrement();
        }

        private void replyTimeout()
        {
            timeoutsAfterTx.getAndIncrement();
        }

        private void dispatchError()
        {
            dispatchErrors.getAndIncrement();
        }

        private final AtomicLong messagesTrasmitted = new AtomicLong(0);
        private final AtomicLong messagesReceived = new AtomicLong(0);
        private final AtomicLong requestSent = new AtomicLong(0);
        private final AtomicLong repliesReceived = new AtomicLong(0);
        private final AtomicLong timeoutsBeforeTx = new AtomicLong(0);
        private final AtomicLong timeoutsAfterTx = new AtomicLong(0);
        private final AtomicLong dispatchErrors = new AtomicLong(0);
    }

    // the Lan we represent.
    private final int address;
    // on pause?
    private boolean paused;
    /**
     * This is null until setLoadBalancerLink is called, and it is invoked from queueTask,
     * onTaskComplete and resume.
     */
    private ILoadBalancer.ILanToCncLink loadBalancerLink;

    private final LmmStats usageStats = new LmmStats();
}
