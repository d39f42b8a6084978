/*
 * A callback invoked with a message's ID and its associated state object; as a functional
 * interface it can be written as a lambda.
 */
package com.honeywell.trend.driver.comm.linklayer;

//*************************************************************************************************
//
// CLASS: MessageCancelledCallback
//
// This callback will be invoked when messages are purged from a particular LAN messaging queue.
//
//*************************************************************************************************
@FunctionalInterface
public interface MessageCancelledCallback
{
    void cancelled(int messageID, Object state);
}
