/*
 * Starts a comms transaction for a request and follows it until it completes or is cancelled. The
 * public overloads find the trend system and the task consumer: either the vCnc's own vcncMsgMgr
 * or the LanMessagingManager for the destination LAN. The private core then builds a transaction
 * id, wraps the task in a PrimaryCommunicationTask and hands it to that consumer. A state callback
 * on the primary task arms and removes dispatch and response timeouts held by the network's
 * RxFrameManager, reports milestones to the consumer and clears matcher and continuation-frame
 * entries at the end. StageMonitor counts submitted and finished DispatcherTasks and runs a
 * completion runnable once all have been submitted and all have finished.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.linklayer.messaging.CompletableMessagingManagerTask;
import com.honeywell.trend.driver.comm.linklayer.messaging.IUniqueTransactionSequence;
import com.honeywell.trend.driver.comm.linklayer.messaging.UniqueTransactionIdGenerator;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.logging.Level;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

/**
 * Holds static members only; the private constructor stops instances being made.
 */
public final class TransactionDispatcher {

  /**
   * Delegated BTrendSystem polymorphic wrapper for the core startTransaction(...) method.
   *
   * @param dispatchPriority   The dispatch priority to use for processing the transaction.
   * @param vCnc               The VirtualCncComponent providing the context for the transaction.
   * @param vCncCommTaskRef    The communication task being carried out.
   */
  public static void startTransaction(TransactionPriority dispatchPriority,
      BVirtualCnc2 vCnc,
      VCncCommunicationTask vCncCommTaskRef)
  {
    // The vCnc's own vcncMsgMgr field is the consumer here, so the destination LAN is not looked
    // up.
    startTransaction(dispatchPriority, TrendUtil.getTrendSystem(vCnc), vCnc.vcncMsgMgr, vCncCommTaskRef);
  }

  /**
   * Delegated BTrendSystem polymorphic wrapper for the core startTransaction(...) method.
   *
   * @param dispatchPriority   The dispatch priority to use for processing the transaction.
   * @param siteRef            The trend system, used for the connection manager and its logger.
   * @param vCncCommTaskRef    The communication task being carried out.
   */
  public static void startTransaction(TransactionPriority dispatchPriority,
      BTrendSystem siteRef,
      VCncCommunicationTask vCncCommTaskRef)
  {
    RequestMessage rm = vCncCommTaskRef.getRequestMessage();

    IVirtualCncConnectionManager connectionManager = TrendUtil.getConnMgr(siteRef);

    // The consumer is the LanMessagingManager that the connection manager keeps for the request's
    // destination LAN, found by that address cast to a short.
    LanMessagingManager msgMgr = connectionManager.getLmmForLanAddress((short) rm.getDestLanAddr());

    startTransaction(dispatchPriority, siteRef, msgMgr, vCncCommTaskRef);
  }

  /**
   * Delegated BTrendSystem polymorphic wrapper for the core startTransaction(...) method.
   *
   * @param dispatchPriority   The dispatch priority to use for processing the transaction.
   * @param vCnc               The VirtualCncComponent providing the context for the transaction.
   * @param taskConsumer       The consumer the communication task is handed to.
   * @param vCncCommTaskRef    The communication task being carried out.
   */
  public static void startTransaction(TransactionPriority dispatchPriority,
      BVirtualCnc2 vCnc,
      ICommsTaskConsumer taskConsumer,
      VCncCommunicationTask vCncCommTaskRef)
  {
    startTransaction(dispatchPriority, TrendUtil.getTrendSystem(vCnc), taskConsumer, vCncCommTaskRef);
  }

  /**
   * All overloads end here. The logger is taken before the try block so that the catch can use it.
   * Any exception, including an IllegalArgumentException from the header check while building the
   * id, lands in the catch at the end.
   */
  private static void startTransaction(TransactionPriority dispatchPriority,
                                       BTrendSystem siteRef,
                                       ICommsTaskConsumer taskConsumer,
                                       VCncCommunicationTask vCncCommTaskRef)
  {
    TrendContextualisedLogger log = siteRef.getVCncConnectionManager().getLogger();

    try {

      vCncCommTaskRef.setLogger(log);
      RequestMessage rm = vCncCommTaskRef.getRequestMessage();
      // The id is computed once. It keys the timeout tasks, the matcher and continuation-frame
      // clean-up, and every log line below.
      long transaction = setupTransaction(siteRef, vCncCommTaskRef, rm);

      if (log.isLoggable(Level.FINEST)) {
        log.finest("Using sequence numbers " + TransactionId.getT123Chars(transaction) + " for message " + rm.toDebugString() + '.');
      }

      PrimaryCommunicationTask pt = new PrimaryCommunicationTask(dispatchPriority);

      pt.init(transaction, vCncCommTaskRef, log);

      BTrendNetwork network = TrendUtil.getTrendNetwork(siteRef);

      // Arms the dispatch timeout before the task is handed over, so a request that never goes out
      // still ends. When it fires, the callback drives pt into state -1. It does not clear the
      // stored dispatch timeout task, so the -1 branch below skips onTimeoutAfterTx and the
      // consumer hears only onTimeoutBeforeTx.
      vCncCommTaskRef.setDispatchTimeoutTask(network.getRxFrameManager().AddTask(
              vCncCommTaskRef.getTransactionTimeoutTicks(),
              transaction,
              () -> {
                if (log.isLoggable(Level.FINE)) {
                  log.fine(String.format("A request was not dispatched in the required time, comms may be down/timed out. Message id: %s.",
                                         TransactionId.toDebugString(transaction)));
                }

                vCncCommTaskRef.dispatchTimeout();
                taskConsumer.onTimeoutBeforeTx();
                pt.notifyOfNewState(-1);
              }));

      // Every change of pt's state comes through this callback. The branches call the consumer and
      // the task in a set order, and the consumer counts depend on the timeout fields being
      // cleared exactly as done here.
      pt.ReservedTransactionSystemNotification = (taskState, ct) ->
      {
        if (log.isLoggable(Level.FINEST) && ct instanceof PrimaryCommunicationTask) {
          PrimaryCommunicationTask pct = (PrimaryCommunicationTask) ct;

          if (pct != null && pct.getRequestMessage() != null) {
            log.finest(String.format(
                    "The comms transaction for the message with id %s has entered the state \"%s\".",
                    TransactionId.toDebugString(transaction),
                    ICommunicationTaskMonitor.toDebugString(taskState)));
          }
        }

        switch (taskState) {
          // Both -10 and -1 end the transaction. Matcher and continuation-frame entries for the id
          // are removed so that later frames are not matched to it. onTimeoutAfterTx fires only if
          // state 1 already cleared the dispatch timeout. The task is cancelled with 1 for -1 and
          // with 10 for -10.
          case -10:
          case -1:
            if (pt.getTxMatcher() != null) {
              pt.getTxMatcher().RetrieveAndRemovePctForTransactionId(transaction);
            }

            if (pt.getReceivedContinuationFrames() && pt.cfm != null) {
              pt.cfm.ensureNoDataForTransactionId(transaction);
              pt.setContinuationFrameManager(null);
            }

            if (vCncCommTaskRef.getDispatchTimeoutTask() == null) {
              taskConsumer.onTimeoutAfterTx();
            }

            vCncCommTaskRef.taskCancelled(taskState == -1 ? 1 : 10);
            break;

          // The consumer's onMessageTx and onRequestSent sit inside the check for a live dispatch
          // timeout, which is then cleared, so they fire at most once per transaction.
          case 1:
            vCncCommTaskRef.requestDispatched();

            if (vCncCommTaskRef.getDispatchTimeoutTask() != null) {
              if (log.isLoggable(Level.FINEST)) {
                log.finest("Removing dispatch timeout for request with id " + TransactionId.toDebugString(transaction) + '.');
              }
              network.getRxFrameManager().RemoveTask(vCncCommTaskRef.getDispatchTimeoutTask());
              vCncCommTaskRef.setDispatchTimeoutTask(null);

              taskConsumer.onMessageTx();

              if (rm.isReplyExpected()) {
                taskConsumer.onRequestSent();
              }
            }

            // Without a reply, pt goes straight to state 3 and completes. Otherwise it goes to
            // state 2 and a response timeout is armed.
            if (!vCncCommTaskRef.isReplyExpected()) {
              pt.notifyOfNewState(3, true);
            } else {
              pt.notifyOfNewState(2, true);
              try {
                if (log.isLoggable(Level.FINEST)) {
                  // The response deadline is an absolute tick count, so the time left is logged as
                  // deadline minus now: a deadline of 15000 with Clock.ticks() at 10000 logs 5000.
                  log.finest(String.format("Setting up response timeout of %s for the message with id %s.",
                                           BRelTime.make(vCncCommTaskRef.getTransactionResponseTimeoutTicks() - Clock.ticks()),
                                           TransactionId.toDebugString(transaction)));
                }
                vCncCommTaskRef.setResponseTimeoutTask(network.getRxFrameManager().AddTask(
                        vCncCommTaskRef.getTransactionResponseTimeoutTicks(),
                        transaction,
                        new TransactionTimeoutTask(vCncCommTaskRef, transaction, network, pt, log)));
              } catch (Exception e1) {
                if (log.isLoggable(Level.FINEST)) {
                  log.log(Level.FINEST, String.format("Unexpected error setting up response timeout for message with id %s.", TransactionId.toDebugString(transaction)), e1);
                }
                // If the response timeout cannot be armed, the task is cancelled with code 101 and
                // the consumer gets onError. pt's state is not changed here.
                vCncCommTaskRef.taskCancelled(101);
                taskConsumer.onError();
              }
            }
            break;

          case 2:
            vCncCommTaskRef.taskDispatched();
            break;

          // Completion. An error while removing the response timeout is reported with onError but
          // does not stop completion. The matcher entry is removed only for a real id, and
          // onReplyReceived is sent only when a reply was expected, before taskCompleted.
          case 3:
            try {
              try {
                if (vCncCommTaskRef.getResponseTimeoutTask() != null) {
                  if (log.isLoggable(Level.FINEST)) {
                    log.finest("Removing response timeout for request with id " + TransactionId.toDebugString(transaction) + '.');
                  }
                  network.getRxFrameManager().RemoveTask(vCncCommTaskRef.getResponseTimeoutTask());
                  vCncCommTaskRef.setResponseTimeoutTask(null);
                }
              } catch (Exception e1) {
                if (log.isLoggable(Level.FINEST)) {
                  log.log(Level.FINEST, "An unexpected error occurred removing the response timeout for the message " + TransactionId.toDebugString(transaction), e1);
                }
                taskConsumer.onError();
              }

              if (transaction != TransactionId.NONE && pt.getTxMatcher() != null) {
                pt.getTxMatcher().RetrieveAndRemovePctForTransactionId(transaction);
              }

              if (vCncCommTaskRef.isReplyExpected()) {
                taskConsumer.onReplyReceived();
              }

              vCncCommTaskRef.taskCompleted();
            } catch (Exception e1) {
              if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Unexpected error handling completion of comms task.", e1);
              }
              taskConsumer.onError();
            }
            break;

          default:
            break;
        }
      };

      // Records when frames arrive so that TransactionTimeoutTask can extend the response
      // deadline. Frame type 10 only updates lastRespRecvTicks. Type 20 also stores the frame as
      // the response and calls onMessageRx.
      pt.NewFrameRxEventListeners.add((IRawFrameReceptionMonitor) (rxFrameType, r) -> {

        switch (rxFrameType) {
          case 10:
            vCncCommTaskRef.lastRespRecvTicks = r.getReceptionTicks();
            break;

          case 20:
            vCncCommTaskRef.setResponseMessage(r);

            vCncCommTaskRef.lastRespRecvTicks = r.getReceptionTicks();

            taskConsumer.onMessageRx();
            break;

          default:
            break;
        }
      });

      // The callbacks and the listener are attached before the hand-over, so state changes made
      // during consume are not missed.
      taskConsumer.consume(pt);

      // The task moves to state 0 and is marked queued only if consume left it IDLE. A task that
      // consume has already moved on is left as it is.
      if (vCncCommTaskRef.getCurrentState() == CompletableMessagingManagerTask.TaskState.IDLE) {
        pt.notifyOfNewState(0, false);

        vCncCommTaskRef.queuedForDispatch();
      }
    }
    catch (Exception e) {
      // The task is cancelled with 1 only when its transaction has not started (started ticks of
      // -1). In every other case the exception is only logged.
      if (vCncCommTaskRef.getTransactionStartedTicks() == -1) {
        vCncCommTaskRef.taskCancelled(1);
      }
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE, "An unexpected error occurred when dispatching comms message.", e);
      }
    }
  }

  /**
   * A message that implements IUniqueTransactionSequence and asks for it gets its id from the
   * generator tied to its destination device's pug. Otherwise, or if that generator returns NONE,
   * the id is encoded from site id, LAN, device and header hash. For example, site 5, LAN 3,
   * device 10 and header "B12" give 0x0000_0503_0A42_3132.
   */
  private static long setupTransaction(BTrendSystem siteRef, VCncCommunicationTask vCncCommTaskRef, RequestMessage rm) {

    long transactionId = TransactionId.NONE;

    // Some messages require a unique transaction sequence.
    if (vCncCommTaskRef.getRequestMessage() instanceof IUniqueTransactionSequence &&
            ((IUniqueTransactionSequence) vCncCommTaskRef.getRequestMessage()).getRequiresUidSequence()) {
      UniqueTransactionIdGenerator utig =
              ((IUniqueTransactionSequence) vCncCommTaskRef.getRequestMessage())
                      .getUidGenerator(siteRef.getPug(vCncCommTaskRef.getRequestMessage().getDestTrendDeviceAddress()));

      transactionId = utig.setupTransactionIdForMessage(siteRef, rm);
    }

    // If no unique id was set up, generate a transaction from the message information.
    if (transactionId == TransactionId.NONE) {
      transactionId = TransactionId.encode(
              siteRef.getVCncConnectionManager().getSiteId(),
              (short)rm.getDestLanAddr(),
              (short)rm.getDestAddr(),
              TransactionId.calculateMessageTypeHash(rm.getT1(), rm.getT2(), rm.getT3()));
    }

    return transactionId;
  }

  /**
   * Runs at the response deadline. It either times the transaction out or re-arms itself while
   * reply frames keep arriving.
   */
  private static final class TransactionTimeoutTask implements Runnable {

    private final VCncCommunicationTask vCncCommTaskRef;
    private final long transaction;
    private final BTrendNetwork network;
    private final PrimaryCommunicationTask pt;
    private final TrendContextualisedLogger log;

    public TransactionTimeoutTask(final VCncCommunicationTask vCncCommTaskRef, final long transaction, final BTrendNetwork network, final PrimaryCommunicationTask pt, final TrendContextualisedLogger log) {
      this.vCncCommTaskRef = vCncCommTaskRef;
      this.transaction = transaction;
      this.network = network;
      this.pt = pt;
      this.log = log;
    }

    @Override
    public void run() {
      // A lastRespRecvTicks of -1 means no frame has arrived yet. Otherwise the deadline is worked
      // out again from the last arrival. If getTransactionResponseTimeoutTicks(9000) gives 14000
      // and it is now 12000, a new task is added for 14000. If it gives 11000, pt goes to state
      // -1.
      if (vCncCommTaskRef.lastRespRecvTicks != -1 && vCncCommTaskRef.getTransactionResponseTimeoutTicks(vCncCommTaskRef.lastRespRecvTicks) > Clock.ticks()) {
        if (log.isLoggable(Level.FINEST)) {
          log.finest("Extending response timeout for message with id " + TransactionId.toDebugString(transaction) + '.');
        }
        try {
          vCncCommTaskRef.setResponseTimeoutTask(network.getRxFrameManager().AddTask(
                  vCncCommTaskRef.getTransactionResponseTimeoutTicks(vCncCommTaskRef.lastRespRecvTicks),
                  transaction,
                  new TransactionTimeoutTask(vCncCommTaskRef, transaction, network, pt, log)));
        } catch (Exception e) {
          // A failure to re-arm is only logged; pt's state is not changed.
          if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "Unexpected error when extending response timeout for message with id " + TransactionId.toDebugString(transaction) + '.', e);
          }
        }
      } else {
        if (log.isLoggable(Level.FINEST)) {
          log.finest("Response timeout reached for message with id " + TransactionId.toDebugString(transaction) + '.');
        }
        pt.notifyOfNewState(-1);
      }
    }
  }

  /**
   * run() calls monitoredRun and ignores any exception it throws. In finally it always tells its
   * StageMonitor that it has finished, then clears sm, so a second run cannot report twice.
   */
  private static abstract class DispatcherTask implements Runnable {

    protected StageMonitor sm;

    @Override
    public final void run() {
      try
      {
        monitoredRun();
      }
      catch (Exception e) {
        // ignore
      } finally {
        if (sm != null) {
          sm.notifyTaskFinished(Thread.currentThread(), this);
        }

        sm = null;
      }
    }

    public abstract void monitoredRun();
  }

  /**
   * Completion fires when notifyAllTasksSubmitted has been called and the count of unfinished
   * tasks is zero. Each task's notifyTaskSubmitted must come before that task finishes. For
   * example, two submits, then all-submitted, then two finishes go 2, 1, 0, and the runnable runs
   * on the last finish.
   */
  public static final class StageMonitor {

    public StageMonitor(final String debugId) {

    }

    private boolean completedSequence = false;
    private int remainingTasks = 0;
    private Runnable completionTask = null;

    private final Object processLock = new Object();
    private final Object notificationLock = new Object();

    /**
     * If every task has already been submitted and finished, the runnable runs at once on the
     * caller's thread while processLock is held.
     */
    public void setCompletionRunnable(final Runnable r) {
      synchronized (processLock) {
        completionTask = r;
        notifyIfAllFinished();
      }
    }

    /**
     * Called only with processLock held. The runnable is cleared in finally, so one that runs this
     * way runs once, and an exception it throws is ignored.
     */
    private void notifyIfAllFinished() {
      if (!completedSequence) {
        return;
      }

      if (remainingTasks == 0) {
        synchronized (notificationLock) {
          if (completionTask != null) {
            try {
              completionTask.run();
            } catch (Exception e) {
              // ignore
            } finally {
              completionTask = null;
            }
          }
        }
      }
    }

    /**
     * Returns this so the call can be chained.
     */
    public StageMonitor notifyTaskSubmitted() {
      synchronized (processLock) {
        ++remainingTasks;
      }

      return this;
    }


    public void notifyAllTasksSubmitted() {
      synchronized (processLock) {
        completedSequence = true;
        notifyIfAllFinished();
      }
    }

    public void notifyTaskFinished(final Thread thread, final DispatcherTask task)  {
      synchronized (processLock) {
        --remainingTasks;
        notifyIfAllFinished();
      }
    }

    /**
     * Integer.MIN_VALUE marks "no error"; any other code replaces the stored one, so the last
     * non-sentinel code reported is kept.
     */
    public void notifyTaskFinished(final Thread thread, final DispatcherTask task, final int errorCode) {
      synchronized (processLock) {
        --remainingTasks;

        if (errorCode != Integer.MIN_VALUE) {
          this.errorCode = errorCode;
        }

        notifyIfAllFinished();
      }
    }

    public boolean hasErrorCode() {
      return errorCode != Integer.MIN_VALUE;
    }

    private int errorCode = Integer.MIN_VALUE;

    public int getErrorCode() {
      return errorCode;
    }
  }

  private TransactionDispatcher() {
    // not used
  }

}
