/*
 * A callback invoked when a message finishes; result is either the response or a Throwable, so a
 * receiver must check its type before using it.
 */
package com.honeywell.trend.driver.comm.linklayer;

//*************************************************************************************************
//
// CLASS: MessageCompleteCallback
//
// This callback will be invoked when a message has finished and a completion future can be fulfilled.
// The message result can be a response or the Throwable of an error.
//
//*************************************************************************************************
public interface MessageCompleteCallback
{
    void complete(Object result);
}
