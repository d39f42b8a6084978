/*
 * Tracks one request transaction on top of a VCncCommunicationTask. It records its creation ticks,
 * takes its id, sub-task and logger through init, and delegates getRequestMessage to the sub-task,
 * so init must run first. State changes go to the registered listeners and then to the reserved
 * transaction-system monitor, either in the calling thread or on a background pool. States -1 and
 * 3 are checked under a lock and dropped once the task is complete. Raw frames are marked as
 * matched and forwarded to frame listeners, and frame type 10 marks continuation frames as
 * received.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.baja.sys.Clock;

/**
 * Representation of the high level request transaction, which is essentially a thin layer on top of
 * the comms task.
 */
public final class PrimaryCommunicationTask
	extends CommunicationTask
{
	
	////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	
	
	/**
	 * Construct a task with the point this object was constructed acting as the start point.
	 * @param priority Priority level for the transaction (high, standard, etc.)
	 */
	public PrimaryCommunicationTask(TransactionPriority priority)
	{
        // Generation time is taken as the moment of construction.
        this(priority, Clock.ticks());
	}


	/**
	 * Construct
	 * @param priority Priority level for the transaction (high, standard, etc.)
	 * @param generatedTicks System clock ticks at point when this task as generated
	 */
	private PrimaryCommunicationTask(TransactionPriority priority, long generatedTicks)
	{
		super(priority);
		GeneratedTaskTicks = generatedTicks;
	}

	
	/**
	 * Amount of time since the object was constructed.
	 * @return Clock ticks elapsed since generation
	 */
	public long getTicksSinceGeneration()
	{
		return Clock.ticks() - GeneratedTaskTicks;
	}

	
	@Override
	public RequestMessage getRequestMessage()
	{
		// Requires init to have supplied cncCommsTask beforehand.
		return cncCommsTask.getRequestMessage();
	}
	
	
///////////////////////////////////////////////////////////////////////
// INSTANCE METHODS
	
	
	/**
	 * Get the task's automatically assigned id
	 * @return
	 */
	public long getTransactionId()  
	{
		return transactionId;
	}
	

	
	/**
	 * Get the subordinate task associated with this task
	 * @return
	 */
	public VCncCommunicationTask getCncCommsTask()
	{
		return cncCommsTask;
	}


	/**
	 * Set the transaction matcher for this task.
	 * @param txMatcher
	 */
	protected void setTxMatcher(TransactionMatcher txMatcher)
	{
		this.txMatcher = txMatcher;
	}

	public TransactionMatcher getTxMatcher()
	{
		return txMatcher;
	}


	
	public void init(long transactionId, VCncCommunicationTask cncCommsTask, TrendContextualisedLogger logger) 
	{
		this.transactionId = transactionId;
		// Sets the state that getRequestMessage, getTransactionId and the logging in
		// notifyOfNewState depend on.
		this.cncCommsTask = cncCommsTask;
		this.logger = logger; 
	}
	

	
///////////////////////////////////////////////////////////////////////
// INSTANCE FIELDS
	
	
	protected long GeneratedTaskTicks = Long.MIN_VALUE;
	

	/**
	 * Guards the check-and-set of finalStateHit, so that two threads cannot both record a final
	 * state.
	 */
	private final Object fshLock = new Object();
	
	/**
	 * last state hit
	 */
	private int finalStateHit = Integer.MIN_VALUE;

	protected void notifyOfNewState(int state)  
	{
		// By default listeners run on the background pool, not in the caller's thread.
		notifyOfNewState(state, false);
	}

	
	protected void notifyOfNewState(
			int state,
			boolean runInCallingThread)
	{
		switch (state)
		{
			case(-1) :
			case(3) :
				synchronized(fshLock)
				{
					if (isTaskComplete())
					{
						// Further attempt to notify of new state ignored once a final state has been reached.
						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.FINEST, String.format("notifyOfNewState already in final state: current state = %s, new state = %s, msg = %s", finalStateHit, state, cncCommsTask.getRequestMessage().toDebugString()));
						}
					} else  {
						finalStateHit = state;
						// This break leaves the switch, so notification goes ahead after the lock
						// is released; only the already-complete path reaches the return.
						break;
					}
				}
				return;
		}

		if (runInCallingThread) 
		{
			notifyEventListeners(state);		
			if (ReservedTransactionSystemNotification!=null) 
			{
				ReservedTransactionSystemNotification.onTaskEnteredNewState(state, this);	
			}
		} 
		else 
		{
			// The caller returns before the listeners run; the listeners receive this task, which
			// may have moved to another state by then.
			BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() ->
				{
					notifyEventListeners(state);		
					
					if (ReservedTransactionSystemNotification!=null) 
					{
						ReservedTransactionSystemNotification.onTaskEnteredNewState(state, this);		
					}
				}
			);
		}
	}



	private void notifyEventListeners(int state) {
		// Iterate over a clone of array to avoid concurrency issues with adding/removing from the list while it's being walked
		ICommunicationTaskMonitor[] listeners = 
				new ICommunicationTaskMonitor[EventStateCallbackListeners.size()];
		// Works on a snapshot array, so a listener can add or remove listeners without disturbing
		// this loop.
		listeners = EventStateCallbackListeners.toArray(listeners);
			
		// Notify all listeners that there has been a state change
		for (ICommunicationTaskMonitor listener: listeners)
		{
			try 
			{
				// Each listener is guarded on its own, so one throwing listener does not stop the
				// rest.
				listener.onTaskEnteredNewState(state, this);
            } catch (Exception e) 
            {
                // Log it and continue with the remaining listeners
                if (logger!=null && logger.isLoggable(Level.FINEST)) 
                {
                	logger.log(Level.FINEST, "Unexpected error notifiying task listener of new state.", e);
                }
            }	
		}
	}

	
///////////////////////////////////////////////////////////////////////////
// LIFECYCLE OPERATIONS
	


	public boolean isTaskComplete() 
	{
		// finalStateHit starts at Integer.MIN_VALUE and is changed only in notifyOfNewState.
		return finalStateHit!=Integer.MIN_VALUE;
	}

	
	
	/**
	 * Set once continuation frames have been received for this task.
	 */
	private boolean continuationFramesReceived;




///////////////////////////////////////////////////////////////////////////
// EVENT LISTENING CALLBACKS
	
	
	/**
	 *  Listeners registered to this comms task for raw frame reception
	 */
	protected List<IRawFrameReceptionMonitor> NewFrameRxEventListeners = new ArrayList<IRawFrameReceptionMonitor>();
	
	
	/**
	 * Notify event listeners
	 * @param rawRspMsg Raw response message
	 */
	protected void notifyOfNewRawFrameRx(
			int tsRxFrameType,
			ResponseMessage rawRspMsg)
	{
		if (tsRxFrameType==10)
		{
			continuationFramesReceived = true;
		}
		
		// The response is flagged as matched before any listener sees it, which
		// notifyOfNewRawFrame alone does not do.
		rawRspMsg.setMatchedToRequest(true);
		
		notifyOfNewRawFrame(tsRxFrameType, rawRspMsg);
	}


	
	/**
	 * Notify event listeners
	 * @param rawRspMsg Raw response message
	 */
	protected void notifyOfNewRawFrame(
              int tsRxFrameType,
			  ResponseMessage rawRspMsg)
	{
		// There is no exception handling here, so a throwing listener ends the loop and the
		// exception reaches the caller.
		NewFrameRxEventListeners.forEach(listener->
		{
			listener.NewFrameReceived(tsRxFrameType, rawRspMsg);
		});
	}
	

	
	
	@Override
	public StringBuffer toDebugJSON(StringBuffer strBuf)
	{
		strBuf.append("{");

		// Ticks still at Long.MIN_VALUE are written as JSON null; other values are written as
		// quoted strings.
		strBuf.
			append("\"Priority\":"+getQueuedPriority()).
				append(",").
				
			append("\"Transaction ID\":\"").
				append("#"+transactionId).
				append("\",").
				
			append("\"Started Ticks\":").
				append(ProcessingStartedTicks==Long.MIN_VALUE? "null" : "\""+ProcessingStartedTicks+"\"").
				append(",").
        
			append("\"Completed Ticks\":").
                append(ProcessingCompletedTicks==Long.MIN_VALUE? "null" : "\""+ProcessingCompletedTicks+"\"").
    		    append(",").

			append("\"Multi-msg Resp\":\"").
				append(continuationFramesReceived).
				append("\"")
		;

		strBuf.append("}");
		
		return strBuf;
	}
	
	


///////////////////////	
// INSTANCE FIELDS
	
	
	/**
	 * system assigned id
	 */
	private long transactionId;
	
	/**
	 * sub-task doing the actual communications
	 */
	private VCncCommunicationTask cncCommsTask;

	/**
	 * Matcher instance used to get notified of matching frames.
	 */
	private TransactionMatcher txMatcher;
	

	
	/**
	 * Logger for this task's context
	 */
	private TrendContextualisedLogger logger;


	public boolean getReceivedContinuationFrames()  
	{
		return continuationFramesReceived;
	}



	/**
	 * Reserved notification target for the transaction system, told of state changes
	 * on this task after the normal listeners.
	 */
	protected ICommunicationTaskMonitor ReservedTransactionSystemNotification = null;
    
    protected void setContinuationFrameManager(ContinuationFrameManager cfm) 
	{
		this.cfm = cfm;
	}
	protected ContinuationFrameManager cfm;

}
