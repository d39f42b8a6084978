/*
 * Defines a receiver of messaging tasks. Only consume must be implemented, while the timeout,
 * transmit, receive, request, reply and error notifications default to doing nothing, so
 * implementers override just the ones they track.
 */
package com.honeywell.trend.driver.comm.linklayer;

public interface ICommsTaskConsumer
{
    void consume(MessagingManagerTask message);

    default void onTimeoutBeforeTx()
    {
        //pass
    }

    default void onTimeoutAfterTx()
    {
        //pass
    }

    default void onMessageTx()
    {
        //pass
    }

    default void onMessageRx()
    {
        //pass
    }

    default void onRequestSent()
    {
        //pass
    }

    default void onReplyReceived()
    {
        //pass
    }

    default void onError()
    {
        //pass
    }
}
