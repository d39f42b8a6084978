/*
 * Represents one vCNC request from creation through queueing, dispatch and either completion or
 * cancellation, and passes the outcome to callbacks that callers register. Tick timestamps are
 * recorded as the task is queued and dispatched, and the timeout getters turn the stored durations
 * into absolute tick deadlines. Callbacks must be registered before queuedForDispatch or
 * requestDispatched runs. After that, taskCompleted or taskCancelled fires each callback list once
 * and then empties it. On completion, a request implementing IResponseMapped first has its raw
 * response replaced by the mapped response.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.messaging.CompletableMessagingManagerTask;
import com.honeywell.trend.driver.comm.linklayer.messaging.IResponseMapped;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.baja.sys.Clock;

/**
 * The <strong><code>{@link VCncCommunicationTask}</code></strong> represents the basic building
 * block for vCNC transactions and provides the details of any response messages received and the
 * methods for reporting result to registered callbacks.
 *
 */
public class VCncCommunicationTask implements CompletableMessagingManagerTask, ILanConstants {
    /**
     * Set only through setLogger and null until then; it is dereferenced in the default branch of
     * noAvailableRoutes and in taskCancelled when the reason is 100, so setLogger must have run
     * before those paths are reached.
     */
    private TrendContextualisedLogger log;

    /**
     * Leaves every field at its default, so reqMsg stays null; getRequestsTargetLan,
     * getRequestsTargetAddress and taskCompleted all check for that case.
     */
    protected VCncCommunicationTask() {
        // no op
    }

    /**
     * Creates a new VCncCommunicationTask
     *
     * @param notifyThd The notification thread to queue responders on
     * @param reqMsg The request message to transmit (in properly constructed form to transmit)
     * @param transactionStartTimeoutTicks The transaction start timeout - for the request to be started
     *            on the vCNC - in system ticks [Clock.ticks()]
     * @param responseTimeoutTicks The response timeout for the message on the vCNC in system ticks
     *            [Clock.ticks()]
     * @param requiredDispatchLink The vCNC over which the message should be transmitted
     */
    public VCncCommunicationTask(BRxNotificationThread notifyThd, RequestMessage reqMsg, int transactionStartTimeoutTicks, int responseTimeoutTicks,
            BVirtualCnc2 requiredDispatchLink) {
        this.requiredDispatchLink = requiredDispatchLink;
        this.notifyThd = notifyThd;
        this.reqMsg = reqMsg;
        this.transactionStartTimeoutTicks = transactionStartTimeoutTicks;
        this.transactionResponseTimeoutTicks = responseTimeoutTicks;
        this.SysTimeTaskGeneratedTicks = Clock.ticks();
    }

    /**
     * Creates a new VCncCommunicationTask with a response timeout of zero
     *
     * @param notifyThd The notification thread to queue responders on
     * @param reqMsg The request message to transmit (in properly constructed form to transmit)
     * @param transactionStartTimeoutTicks The transaction start timeout - for the request to be started
     *            on the vCNC - in system ticks [Clock.ticks()]
     * @param requiredDispatchLink The vCNC over which the message should be transmitted
     */
    public VCncCommunicationTask(BRxNotificationThread notifyThd, RequestMessage reqMsg, int transactionStartTimeoutTicks,
            BVirtualCnc2 requiredDispatchLink) {
        // A response timeout of 0 is not "unlimited": getTransactionResponseTimeoutTicks then
        // returns the base tick itself, and only -1 selects the Integer.MAX_VALUE fallback.
        this(notifyThd, reqMsg, transactionStartTimeoutTicks, 0, requiredDispatchLink);
    }

    /**
     * Pairs a completion callback with the caller's state object, so one callback can be
     * registered several times with different state; taskCompleted invokes them in registration
     * order.
     */
    private static final class RegisteredCompletionCallback {
        private final MessageCompleteCallback callback;
        private final Object state;

        private RegisteredCompletionCallback(MessageCompleteCallback callback, Object state) {
            this.callback = callback;
            this.state = state;
        }

        public void invoke() {
            callback.complete(state);
        }
    }

    /**
     * The cancellation counterpart of RegisteredCompletionCallback; invoke passes the error code
     * first and the registered state second.
     */
    private static final class RegisteredCancellationCallback {
        private final MessageCancelledCallback callback;
        private final Object state;

        private RegisteredCancellationCallback(MessageCancelledCallback callback, Object state) {
            this.callback = callback;
            this.state = state;
        }

        public void invoke(int error) {
            callback.cancelled(error, state);
        }
    }

    /**
     * Called to notify the task that it will be the task currently being dispatched on its
     * RequiredDispatchLink
     */
    protected void queuedForDispatch() {
        // Once this tick is set, addTaskCompletedCallback and addTaskCancelledCallback throw
        // IllegalStateException, and getTransactionStartedTicks starts returning it.
        transactionQueuedTicks = Clock.ticks(); //set time from start of message processing from queue
        currentState = TaskState.QUEUED;
    }

    /**
     * Called to notify that the task has been dispatched and it's time to start watching for the
     * response
     */
    protected void requestDispatched() {
        // A task dispatched without first going through queuedForDispatch still gets a start tick,
        // so getTransactionStartedTicks returns -1 only before either call.
        if (transactionQueuedTicks == -1) {
            transactionQueuedTicks = Clock.ticks();
        }
        transactionStartTimeoutTicks = Clock.ticks();
        // The request has been sent, so the dispatch timeout set through setDispatchTimeoutTask is
        // removed from the notification thread.
        this.notifyThd.RemoveTask(dispatchTimeout);
        //a task that expects no reply is complete once dispatched
        if (!this.isReplyExpected()) {
            // The state becomes FINISHED before taskCompleted runs, so any completion callback
            // that reads getCurrentState sees the final state.
            currentState = TaskState.FINISHED;
            taskCompleted();
        } else {
            // Reply-expecting tasks stay in this state; taskCompleted or taskCancelled has to be
            // called by whatever handles the response or its timeout.
            currentState = TaskState.AWAITING_REPLY;
        }
    }


    /**
     * Null until setDispatchTimeoutTask is called; requestDispatched hands whatever is stored to
     * RemoveTask.
     */
    private BRxNotificationThread.TimeoutTask dispatchTimeout = null;
    private BRxNotificationThread.TimeoutTask responseTimeout;

    /**
     * Sets the dispatch timeout task
     */
    public void setDispatchTimeoutTask(BRxNotificationThread.TimeoutTask task) { this.dispatchTimeout = task; }

    /**
     * Gets the dispatch timeout task
     */
    public BRxNotificationThread.TimeoutTask getDispatchTimeoutTask() { return this.dispatchTimeout; }

    /**
     * Sets the response timeout task
     */
    public void setResponseTimeoutTask(BRxNotificationThread.TimeoutTask task) { this.responseTimeout = task; }

    /**
     * Gets the response timeout task
     */
    public BRxNotificationThread.TimeoutTask getResponseTimeoutTask() { return this.responseTimeout; }

    /**
     * Called to notify the task that it was not able to be dispatched within the specified time
     * period
     */
    protected void dispatchTimeout() {
        if (transactionStartTimeoutTicks == -1) {
            return;
        }
    }

    /**
     * Called to notify the task that it can't be dispatched because there are no "ways" our rules
     * allow it to be sent.
     *
     * @param cause one of the FAULT_ codes
     */
    public final void noAvailableRoutes(int cause) {
        // The state is FINISHED before any cancellation callback runs. Each known FAULT_ cause
        // maps to a fixed error code passed to the callbacks; for example,
        // FAULT_NO_ROUTE_INVALID_ROUTE (-50) is reported as 104.
        currentState = TaskState.FINISHED;
        switch (cause) {
            case FAULT_MODEL_NOT_READY:
                taskCancelled(1002);
                break;
            case FAULT_NO_ROUTE_ALL_COMMUNICATIONS_UNACCESSIBLE:
                taskCancelled(11);
                break;
            case FAULT_NO_ROUTE_REQUEST_PAYLOAD_INCOMPLETE:
                taskCancelled(103);
                break;
            case FAULT_NO_ROUTE_INVALID_ROUTE:
                taskCancelled(104);
                break;
            case FAULT_NO_ROUTE_COMMUNICATION_LAYERS_ADJUSTING:
                taskCancelled(1001);
                break;
            default:
                // Any unlisted cause is logged at FINE and reported as code 1, which needs the
                // logger to be set.
                if (log.isLoggable(Level.FINE)) {
                    log.fine("VCNC comms task - noAvailableRoutes called for unexpected cause.");
                }
                taskCancelled(0x0001);
                break;
        }
    }

    /**
     * Null only for tasks built with the protected no-argument constructor.
     */
    private BVirtualCnc2 requiredDispatchLink = null;

    /**
     * Gets the VCNC over which the message should be transmitted
     */
    public BVirtualCnc2 getRequiredDispatchLink() { return requiredDispatchLink; }

    private BRxNotificationThread notifyThd = null;

    /**
     * Gets the MessageBuilder-constructed request message that will be sent
     */
    private RequestMessage reqMsg = null;

    @Override
    public RequestMessage getRequestMessage() { return reqMsg; }

    /**
     * Gets the target LAN address for this request (if internal LAN routing support is required)
     */
    public int getRequestsTargetLan() {
        // Returns -1 when there is no request or when the request has no link-layer framing, so -1
        // means no LAN routing is needed; a framed request addressed to LAN 5 returns 5.
        return ((reqMsg != null && reqMsg.getHasLLFraming()) ? reqMsg.getDestLanAddr() : -1);
    }

    /**
     * Gets the target device address for this request
     */
    public int getRequestsTargetAddress() {
        // -1 only when no request message is held.
        return (reqMsg != null ? reqMsg.getDestAddr() : -1);
    }

    /**
     * If a response has been received the message object will be available here
     */
    private ResponseMessage respMsg = null;

    @Override
    public ResponseMessage getResponseMessage() { return respMsg; }

    /**
     * Sets the response message for this transaction
     */
    public void setResponseMessage(ResponseMessage respMsg) { this.respMsg = respMsg; }

    /**
     * Gets the time at which the last response was received (for correlation when response rate
     * based timeouts are in use
     */
    protected long lastRespRecvTicks = -1;

    /**
     * Returns the current state of the task
     */
    protected TaskState currentState = TaskState.IDLE;

    /**
     * routing status code that applies when the request payload is incomplete
     */
    public static final int FAULT_NO_ROUTE_REQUEST_PAYLOAD_INCOMPLETE = -100;

    /**
     * routing status code that applies when we are asking for a route using an invalid device
     * address or network number
     */
    public static final int FAULT_NO_ROUTE_INVALID_ROUTE = -50;

    /**
     * routing status code that applies when the communication layers are adjusting
     */
    public static final int FAULT_NO_ROUTE_COMMUNICATION_LAYERS_ADJUSTING = -25;

    /**
     * routing status code that applies when all communications are unaccessible
     */
    public static final int FAULT_NO_ROUTE_ALL_COMMUNICATIONS_UNACCESSIBLE = -200;

    /**
     * the station model is not ready
     */
    public static final int FAULT_MODEL_NOT_READY = -300;

    /**
     * Gets the current state of the task
     */
    @Override
    public TaskState getCurrentState() { return currentState; }

    /**
     * Gets the transaction start time measured in ticks, set when the request is queued for
     * dispatch (or dispatched, if it was not queued)
     */
    public long getTransactionStartedTicks() {
        // -1 until queuedForDispatch or requestDispatched has run; the callback registration
        // methods use the same -1 test to mean "not started".
        return transactionQueuedTicks;
    }

    private long transactionQueuedTicks = -1; //used to determine if the message is timed out as it cannot be started within the transactionStartTimeoutTicks

    private long SysTimeTaskGeneratedTicks = -1;

    /**
     * -1 is the "no limit" sentinel that getTransactionTimeoutTicks checks for; the constructors
     * always overwrite it with their argument.
     */
    private long transactionStartTimeoutTicks = -1;

    /**
     * gets the set transaction start timeout (the time for which the message can be queued before
     * it fails to be sent)
     */
    protected long getTransactionTimeoutTicks() {
        // Gives an absolute tick deadline rather than a duration: at tick 1000 with 500 stored,
        // the result is 1500. The sum is computed in long, so adding Integer.MAX_VALUE for the -1
        // case cannot overflow int.
        return Clock.ticks() + (transactionStartTimeoutTicks == -1
                ? Integer.MAX_VALUE
                : transactionStartTimeoutTicks);
    }

    /**
     * -1 means wait without limit; the four-argument constructor stores 0 here.
     */
    private long transactionResponseTimeoutTicks = -1; //periods for which we wait for responses

    /**
     * gets the set transaction response timeout from the current time (the time for which the
     * receipt of a message will be waited)
     */
    protected long getTransactionResponseTimeoutTicks() {
        return getTransactionResponseTimeoutTicks(Clock.ticks());
    }

    protected long getTransactionResponseTimeoutTicks(long TimeoutSinceTicks) {
        // Adds the response timeout to the given base tick: a base of 2000 with 300 stored gives
        // 2300, and with -1 stored gives 2000 + 2147483647, computed in long.
        return TimeoutSinceTicks + (transactionResponseTimeoutTicks == -1
                ? Integer.MAX_VALUE
                : transactionResponseTimeoutTicks);
    }

    /**
     * Called when the task is about to get queued in an available route
     */
    public void onTaskStarted() {
        // no op
    }

    /**
     * The registered cancellation callbacks
     */
    private final ArrayList<RegisteredCancellationCallback> cancellationCallbacks =
            new ArrayList<>();

    /**
     * The registered completion callbacks
     */
    private final ArrayList<RegisteredCompletionCallback> completionCallbacks =
            new ArrayList<>();

    /**
     * Adds a completion marker to this task
     *
     * @param callback Completion callback method
     * @param state Custom data to pass to the callback
     */
    @Override
    public void addTaskCompletedCallback(MessageCompleteCallback callback, Object state) {
        // Registration is closed once the task has started, because each callback list is cleared
        // after it fires, and a callback added after that would never be called.
        if (transactionQueuedTicks != -1) {
            throw new IllegalStateException(
                    "Cannot queue task completion marker after task has started");
        }
        // Duplicates are not filtered out; the same callback added twice is invoked twice.
        completionCallbacks.add(new RegisteredCompletionCallback(callback, state));
    }

    /**
     * Adds a cancellation marker to this task
     *
     * @param callback Cancellation callback method
     * @param state Custom data to pass to the callback
     */
    @Override
    public void addTaskCancelledCallback(MessageCancelledCallback callback, Object state) {
        if (transactionQueuedTicks != -1) {
            throw new IllegalStateException(
                    "Cannot queue task cancelled marker after task has started");
        }
        cancellationCallbacks.add(new RegisteredCancellationCallback(callback, state));
    }

    /**
     * Called when the task completes successfully
     */
    @Override
    public final void taskCompleted() {
        //If this request message is an IResponseMapped message, translate the response into the expected response message
        if (reqMsg != null && reqMsg instanceof IResponseMapped && this.respMsg != null) {
            // Mapping needs all three: a request, an IResponseMapped request, and a received
            // response. The request's class code then decides whether NAK and SYN replies are
            // exempt.
            switch (reqMsg.getClsCode()) {
                case 4:
                case 5: //NAK and SYN responses are left untranslated for these class codes
                    if (!this.respMsg.isNAK() && !this.respMsg.isSYN()) {
                        // respMsg is replaced in place, so from here on getResponseMessage,
                        // including calls from the completion callbacks, returns the mapped
                        // response.
                        this.respMsg = ((IResponseMapped) reqMsg).getExpectedResponse(respMsg);
                    }
                    break;
                default:
                    this.respMsg = ((IResponseMapped) reqMsg).getExpectedResponse(respMsg);
                    break;
            }
        }
        // Callbacks run on the calling thread in registration order; clearing the list afterwards
        // means a second taskCompleted call invokes none of them.
        for (RegisteredCompletionCallback callback : completionCallbacks) {
            callback.invoke();
        }
        completionCallbacks.clear();
    }

    /**
     * Notifies the task that it has been cancelled due to a failure (either a route timeout or
     * because transmission of the request message failed)
     *
     * @param reason the cancellation error code
     */
    @Override
    public void taskCancelled(int reason) {
        // Reason 100 is the code VCncMessagingManager passes when a transaction id is already
        // registered; only that case is logged here, with the dispatch link's name, or "?" when
        // there is none.
        if (reason == 100 && log.isLoggable(Level.FINE)) {
            log.fine("Duplicate transaction id against this message has been detected: " + reqMsg.toDebugString()
                    + " @ " + (this.requiredDispatchLink != null
                    ? this.requiredDispatchLink.getName()
                    : "?"));
        }
        // As with completion, the list is emptied after firing, so repeated cancellations notify
        // nobody.
        for (RegisteredCancellationCallback callback : cancellationCallbacks) {
            callback.invoke(reason);
        }
        cancellationCallbacks.clear();
    }

    /**
     * Called when the task has been dispatched and is now awaiting a response (or in the case of
     * non-replying comms circuits, a "send" notification)
     */
    @Override
    public void taskDispatched() {
        //no op
    }

    @Override
    public TransactionPriority getQueuedPriority() {
        // Base tasks report no priority; the method is not final, so subclasses can return another
        // value.
        return TransactionPriority.NONE;
    }

    /**
     * Returns whether the outgoing message expects a reply
     */
    public boolean isReplyExpected() {
        // Delegates to the request message, so reqMsg must be non-null; requestDispatched depends
        // on this to choose between finishing and awaiting a reply.
        return reqMsg.isReplyExpected();
    }


    void setLogger(TrendContextualisedLogger log) {
        this.log = log;
    }

    /* The following is the JSON section */

    /**
     * Creates a string buffer representation for JSON serialisiation of the transaction
     * validations. The basic implementation does nothing.
     */
    @Override
    public StringBuffer toDebugJSON(StringBuffer strBldr) {
        // Returns the given buffer unchanged, so callers can chain further appends.
        return strBldr;
    }
}
