/*
 * Queues request tasks for a single vCNC and writes them to it, keeping the number of open
 * conversations within a ConversationRateLimiter limit. queueTask and onTaskComplete both work
 * under the inherited lock, which guards the queue, the limiter and the last-change fields. When a
 * message is dispatched, a reply-expecting task first claims its transaction id in a transaction
 * matcher; then the framing is updated, the raw bytes are written, and the outcome is reported
 * through notifyOfNewState. Each completion frees at most one conversation slot and starts at most
 * one further dispatch, so the queue drains one completion at a time.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;

/**
 * The <strong>VCncMessagingManager</strong> class manages queuing and dispatching of messages
 * over a vCNC.
 *
 */
public class VCncMessagingManager extends BaseMessagingManager {
    /**
     * Upper bound for concurrent conversations; the system property can lower this value but never
     * raise it.
     */
    private static final int DEFAULT_MAX_CONCURRENT_VCNC_CONVERSATIONS = 10;
    protected final ContinuationFrameManager cfm;//handles continuation frames
    private final BVirtualCnc2 cnc;
    private final BTrendSystem system;
    private final TrendContextualisedLogger cncLogger;
    private final TrendContextualisedLogger ioLogger;

    /**
     * Static and read once when the class loads, so every manager instance shares the same limit.
     */
    private static int maxConcurrentVcncConversations;

    private long lastFrameSendTime;

    private long lastTaskChangeTime;
    private long lastTaskChangeId;

    static {
        try {
            // A value of 4 gives 4, a value of 25 is capped to 10, and an absent, unparsable, zero
            // or negative value gives 10. Integer.getInteger returns null when the property is
            // absent or unparsable.
            maxConcurrentVcncConversations = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> {
                Integer count = Integer.getInteger("trend.vcnc.maxConcurrentConversations");
                if (count != null && count > 0) {
                    return Math.min(count, DEFAULT_MAX_CONCURRENT_VCNC_CONVERSATIONS);
                }
                return DEFAULT_MAX_CONCURRENT_VCNC_CONVERSATIONS;
            });
        } catch (Exception accessException) {
            // Any failure while reading the property falls back to the default of 10.
            maxConcurrentVcncConversations = DEFAULT_MAX_CONCURRENT_VCNC_CONVERSATIONS;
        }
    }

    /**
     * create new instance of vcnc messaging manager
     */
    VCncMessagingManager(BVirtualCnc2 cnc) {
        super(new ConversationRateLimiter(maxConcurrentVcncConversations));
        this.cnc = cnc;
        this.system = TrendUtil.getTrendSystem(cnc);
        this.cncLogger = cnc.getLog();
        this.ioLogger = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_COMMS_IO, cncLogger.getContextPrefix());
        this.cfm = new ContinuationFrameManager(cnc.log);
    }

    @Override
    public void queueTask(MessagingManagerTask task) {
        // The task is always queued first and sent only from the head of the queue, which keeps
        // dispatch in arrival order.
        synchronized (lock) { //synchronized on queue
            //add message on queue and mark it queued
            this.queue.add(makeQueuedMessageTask(task));

            //if not connected and not in the process of connecting 
            //or recovering connection
            if (!cnc.isConnected()
                    && !cnc.isConnecting()
                    && !cnc.isInRecoveryProcessor()
                    && cnc.isOnDemandConnection()) {
                // Applies only to an idle on-demand CNC; the message stays queued until a later
                // tryDispatchNextMessage call once the CNC is connected.
                cnc.getVCncManager().tryWakeOnDemandCncs(); //try to wake the cnc up
            }

            // If we are connected and have free capacity, then dispatch the message.
            if (cnc.isConnected() && limiter.getAvailableConversations() > 0) {
                // Sends the head of the queue, which may be an older message than the one just
                // added, and only one message per call.
                tryDispatchNextMessage();
            } else // If we are not dispatching this message, log useful debug info.
                if (this.cncLogger.isLoggable(Level.FINEST)) { //helpful messages
                    if (!cnc.isConnected()) {
                        cncLogger.finest("Task queued to vCNC, but cannot dispatched because it is not connected.");
                    } else if (limiter.getAvailableConversations() <= 0) {
                        cncLogger.finest("Task queued to vCNC, but cannot dispatched because the conversation limit is reached.");
                    }
                }
        }
    }

    /**
     * Can be called if either this CNCs connection state, or this CNCs capacity has increased, to
     * check for old messages waiting to be sent that can now be dispatched.
     */
    void tryDispatchNextMessage() {
        // Get the next task from the queue and try and dispatch it.
        final QueuedMessageTask queuedTask = queue.poll();//removes first entry from cnc queue
        // Every queued task must be a PrimaryCommunicationTask, or this cast fails.
        final PrimaryCommunicationTask commsTask = (PrimaryCommunicationTask) queuedTask.task;
        if (dispatchTask(commsTask)) {
            // A task that is already complete when dispatchTask returns takes no slot;
            // onTaskComplete checks isActiveConversation so that it returns only the slots
            // actually taken.
            if (!commsTask.isTaskComplete()) {
                // We successfully dispatched the message, and it was not
                //  immediately marked completed upon dispatch.
                queuedTask.setActiveConversation();
                limiter.conversationStarted();
            }
        }
    }

    /* Attempt to dispatch a Task.
     * @return bool True if the task was dispatched
     */
    boolean dispatchTask(PrimaryCommunicationTask commsTask) {
        // If we are dispatching a message for which we expect a response, then
        //  claim a transaction id before updating the messages fields prior to dispatch.
        RequestMessage msg = commsTask.getRequestMessage();
        // Only reply-expecting messages claim a transaction id. A false result means the id was
        // already in use: the task has then been cancelled with code 100, and nothing is written.
        if (commsTask.getCncCommsTask().isReplyExpected() && !this.addMessageNumbersToTxMatcher(commsTask, msg)) { //marry up pending messages to their "siblings" that are back from vcnc
            //unsuccessful data added to overarching txMatcher
            return false;
        }

        // Update the message prior to dispatch and send it.
        msg.updatePredispatchFraming(cnc);
        if (cncLogger.isLoggable(Level.FINEST)) {
            cncLogger.finest(String.format("Message updated prior to dispatch. Destination address is %s. Frame type is %s.",
                    msg.getDestTrendDeviceAddress(), MessageFrame.getFrameTypeString(msg.getFrameType())));
        }
        try {
            // Each outcome (written, system shutting down, other write failure) passes its own
            // code to notifyOfNewState; a thrown exception is handled like a failed write.
            if (cnc.writeRawBytes(msg.getRawFrameToWrite())) {
                // Wall-clock milliseconds, shown by spy as the last transmit time.
                lastFrameSendTime = System.currentTimeMillis();
                if (this.ioLogger.isLoggable(Level.FINE)) {
                    this.ioLogger.fine("[TX] " + msg.toDebugString());
                }
                commsTask.notifyOfNewState(1, true);//set taskstate to sent
                // Return true so we can move onto the next message.
                return true;

            } else if (cnc.isSystemShutdown()) {
                // System is shutting down.
                commsTask.notifyOfNewState(-10, true);
            } else {
                // there is a wider issue connecting to devices 
                commsTask.notifyOfNewState(-1, true);
            }

        } catch (Exception e) {
            // Something has gone wrong writing to the underlying socket.
            if (cncLogger.isLoggable(Level.FINEST)) {
                cncLogger.log(Level.FINEST, "Unexpected error writing data to vCNC socket.", e);
            }
            commsTask.notifyOfNewState(-1, true);
        }
        // Every failure path returns false, so the caller never marks the task as an active
        // conversation.
        return false;
    }

    /**
     * Registers the task's transaction id with the appropriate transaction matcher for the
     * message.
     *
     * @param commsTask the task to register
     * @param msg the task's request message
     * @return false if a task with the same transaction id is already registered
     */
    private boolean addMessageNumbersToTxMatcher(final PrimaryCommunicationTask commsTask, final RequestMessage msg) {
        //marry up messages so they can find sibling 
        TransactionMatcher txMatcher = getTransactionMatcher(commsTask, msg);

        // Synchronisation is required to ensure that other message dispatches
        // cannot claim a matching transaction ID and cause a collision.
        synchronized (txMatcher.activeTransactionsLock) {
            // Check if a task with this transaction ID has been queued to the
            // station yet, if so, log the error message and return false
            PrimaryCommunicationTask pct = txMatcher.RetrievePctForTransactionId(commsTask.getTransactionId());
            // Only the first task to register an id may use it; a later task with the same id is
            // cancelled with code 100, which fires its cancellation callbacks.
            if (pct != null) {
                if (cncLogger.isLoggable(Level.FINEST)) {
                    cncLogger.finest("Cannot start comms task as one already exists with the message id " +
                            TransactionId.toDebugString(commsTask.getTransactionId())
                            + " -> " + pct.getRequestMessage().toDebugString());
                }
                commsTask.getCncCommsTask().taskCancelled(100);
                return false;
            }

            // Use the message with the assigned transaction id
            txMatcher.RegisterNewTransactionForPct(commsTask.getTransactionId(), commsTask);
        }
        return true;
    }

    private TransactionMatcher getTransactionMatcher(final PrimaryCommunicationTask task, final RequestMessage msg) {
        // Messages to or from the CNC interface, or forced through the local CNC, use the
        // vCNC's transaction matcher; all others use the system transaction matcher.
        TransactionMatcher txMatcher;
        // Messages to or from the CNC interface, and messages forced through the local CNC, use
        // this vCNC's own matcher; all others use the Trend system's matcher.
        if (msg.isFromOrToCncInterface() || msg.getForceTransactionThroughLocalCnc()) {
            txMatcher = this.cnc.txMatcher;
            if (cncLogger.isLoggable(Level.FINEST)) {
                cncLogger.finest("Using vCNC transaction matcher for message type " + msg.getTFieldsDebugString() + '.');
            }
        } else {
            txMatcher = system.getTransactionMatcher();
            if (cncLogger.isLoggable(Level.FINEST)) {
                cncLogger.finest("Using system transaction matcher for message type " + msg.getTFieldsDebugString() + '.');
            }
        }
        return txMatcher;
    }

    /**
     * @return bool True if there is at least one message queued for sending.
     */
    public boolean hasWaitingMessages() {
        // Java monitors are reentrant, so onTaskComplete can call this while it already holds
        // lock.
        synchronized (lock) {
            return !queue.isEmpty();
        }
    }

    @Override
    protected void onTaskComplete(QueuedMessageTask queuedTask, boolean cancelled) {
        final PrimaryCommunicationTask commsTask = (PrimaryCommunicationTask) queuedTask.task; //to get transaction id

        synchronized (lock) {
            // Remove the task from the message list.
            lastTaskChangeTime = System.currentTimeMillis(); //set last task completion date/time
            lastTaskChangeId = commsTask.getTransactionId();
            // The task is removed by identity from the queue; this is a no-op when the task is no
            // longer in it.
            this.queue.remove(queuedTask);//remove from queue
            // Only tasks that took a slot give one back, which keeps the limiter's count equal to
            // the number of open conversations.
            if (queuedTask.isActiveConversation()) {
                limiter.conversationComplete();
            }

            // If there are waiting messages, dispatch the next one.
            if (hasWaitingMessages()) {
                // One completion triggers at most one new dispatch, matching the single slot it
                // freed.
                if (cnc.isConnected() && limiter.getAvailableConversations() > 0) {
                    tryDispatchNextMessage();
                } else if (cncLogger.isLoggable(Level.FINEST)) {
                    cncLogger.finest(String.format("vCNC manager has %d messages waiting for dispatch, but CNC is not connected.", queue.size()));
                }
            }
        }
    }

    /**
     * The values are read under lock so that capacity and queue size come from the same moment.
     */
    public void spy(SpyWriter out, boolean fullOutput) throws Exception {
        synchronized (lock) {
            out.prop("CNC Connected", cnc.isConnected());
            out.prop("Available Capacity", limiter.getAvailableConversations() + " messages");
            out.prop("Maximum Capacity", limiter.getMaximumConversations() + " messages");
            out.prop("Current Queue Size", queue.size() + " messages");
            if (fullOutput) {
                // Shows "-" until the first successful write.
                out.prop("Last Frame Tx @", lastFrameSendTime > 0 ? (BAbsTime.make(lastFrameSendTime).toString(TrendUtil.showSecMsContext)) : "-");
                // Shown only after at least one completion with a positive transaction id and
                // time.
                if (lastTaskChangeId > 0 && lastTaskChangeTime > 0) {

                    out.prop("Last Frame State Change",
                            TransactionId.toDebugString(lastTaskChangeId)
                                    + " @ " + BAbsTime.make(lastTaskChangeTime).toString(TrendUtil.showSecMsContext));
                }
            }
        }
    }
}
