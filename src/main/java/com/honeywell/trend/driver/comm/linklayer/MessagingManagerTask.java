/*
 * Declares a prioritised task that exposes its request message and a JSON-style debug dump,
 * together with the integer failure codes such tasks report.
 */
package com.honeywell.trend.driver.comm.linklayer;

/**
 * Prioritised comms task carrying a request message, along with the failure codes such a task can report.
 */
public interface MessagingManagerTask
    extends PrioritisedCommsTask
{
	public static final int TS_FAIL_CANCELLED = 1;
	
	public static final int TS_FAIL_COMMS_SHUTDOWN = 10;
	public static final int TS_FAIL_COMMS_NO_WORKING_UPLINKS = 11;
	public static final int TS_FAIL_COMMS_NON_UNIQUE_ID = 100;
	public static final int TS_FAIL_COMMS_RESP_TIMEOUT_ERROR = 101;
	public static final int TS_FAIL_COMMS_QUEUE_ERROR = 102;
	public static final int TS_FAIL_COMMS_FRAME_MISSING_ROUTE_DATA = 103;
	public static final int TS_FAIL_COMMS_NO_ROUTE_LOCATED = 104;

    // *** MSG related errors that should result in a message failure as no amount of acting will help
	public static final int NO_RETRY_ERRORS = 1000;

    /**
     * Built as offsets from NO_RETRY_ERRORS, so a test for values above 1000 picks out these codes
     * and no others.
     */
    public static final int TS_FAIL_COMMS_TS_SYSTEM_ADJUSTING = NO_RETRY_ERRORS + 1;
	public static final int TS_FAIL_COMMS_MESSAGING_USED_TOO_EARLY_FOR_MODEL = NO_RETRY_ERRORS + 2;
	

	RequestMessage getRequestMessage();
	/**
	 * The implementation in PrimaryCommunicationTask appends to the given buffer and returns it,
	 * so calls can be chained.
	 */
	StringBuffer toDebugJSON(StringBuffer strBuf);
}
