/*
 * Defines an observer that is told each time a communication task enters a new state, along with
 * the integer state codes and a helper that turns a code into a readable name for logs.
 * Non-negative codes follow a task's normal progress from queued, through transmitted and awaiting
 * a response, to completed. Negative codes mark exits such as cancellation, transfer or shutdown.
 */
package com.honeywell.trend.driver.comm.linklayer;

interface ICommunicationTaskMonitor
{
    public static final int TS_UNDEFINED = Integer.MIN_VALUE;
    public static final int TS_COMM_SHUTDOWN = -10;
    public static final int TS_COMM_TRANSFER = -5;
    public static final int TS_CANCELLED = -1;
    public static final int TS_QUEUED = 0;
    public static final int TS_TX_COMPLETE = 1;
    public static final int TS_AWAITING_RESPONSE = 2;
    public static final int TS_COMPLETED = 3;

    void onTaskEnteredNewState(int state, CommunicationTask task);

    /**
     * Unknown codes are not rejected; they come back as "TS_???:" followed by the number, so 7
     * gives "TS_???:7".
     */
    static String toDebugString(int state)
    {
        switch (state)
        {
            case ICommunicationTaskMonitor.TS_UNDEFINED:
                return "TS_UNDEFINED";
            case ICommunicationTaskMonitor.TS_COMM_SHUTDOWN:
                return "TS_COMM_SHUTDOWN";
            case ICommunicationTaskMonitor.TS_COMM_TRANSFER:
                return "TS_COMM_TRANSFER";
            case ICommunicationTaskMonitor.TS_CANCELLED:
                return "TS_CANCELLED";
            case ICommunicationTaskMonitor.TS_QUEUED:
                return "TS_QUEUED";
            case ICommunicationTaskMonitor.TS_TX_COMPLETE:
                return "TS_TX_COMPLETE";
            case ICommunicationTaskMonitor.TS_AWAITING_RESPONSE:
                return "TS_AWAITING_RESPONSE";
            case ICommunicationTaskMonitor.TS_COMPLETED:
                return "TS_COMPLETED";
            default:
                return "TS_???:" + state;
        }
    }
}
