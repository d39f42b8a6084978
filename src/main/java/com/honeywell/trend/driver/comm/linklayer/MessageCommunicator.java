/*
 * Lets callers hand a request to the link layer. requestMessage expects a typed response, while
 * sendMessage only signals completion. Each returns a CompletableFuture holding the result or a
 * Throwable. The three-argument forms delegate to the four-argument forms with
 * DEFAULT_MAX_ATTEMPTS, so implementers need to provide only those two.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;

import java.util.concurrent.CompletableFuture;

//*************************************************************************************************
//
// CLASS: MessageCommunicator
//
// Provides API to send and or receive messages with a CNC or device. Implementors of this interface
// handle all the necessary stuff to process a message.
//
//*************************************************************************************************
public interface MessageCommunicator
{
    /**
     * Send a request message and await its response
     * @param priority Transaction priority
     * @param msg Request message to send
     * @param timeouts Message timeouts
     * @return A future object promising a response message or other Throwable.
     */
    default <T extends ResponseMessage> CompletableFuture<T> requestMessage(TransactionPriority priority,
        RequestMessage msg, Timeouts timeouts)
    {
        // Passing DEFAULT_MAX_ATTEMPTS means a request without an explicit count allows up to
        // three delivery attempts, as maxAttempts is documented.
        return requestMessage(priority, msg, timeouts, DEFAULT_MAX_ATTEMPTS);
    }

    /**
     * Send a request message and await its response
     * @param priority Transaction priority
     * @param msg Request message to send
     * @param timeouts Message timeouts
     * @param maxAttempts Maximum delivery attempts (timeouts)
     * @return A future object promising a response message or other Throwable.
     */
    <T extends ResponseMessage> CompletableFuture<T> requestMessage(TransactionPriority priority,
        RequestMessage msg, Timeouts timeouts, int maxAttempts);

    /**
     * Send a message
     * @param priority Transaction priority
     * @param msg Request message to send
     * @param timeouts Message timeouts
     * @return A future object completing when the message is done, or with a Throwable.
     */
    default CompletableFuture<Void> sendMessage(TransactionPriority priority,
        RequestMessage msg, Timeouts timeouts)
    {
        // Same default as requestMessage, so both paths allow three delivery attempts unless the
        // caller passes its own count.
        return sendMessage(priority, msg, timeouts, DEFAULT_MAX_ATTEMPTS);
    }

    /**
     * Send a message
     * @param priority Transaction priority
     * @param msg Request message to send
     * @param timeouts Message timeouts
     * @param maxAttempts Maximum delivery attempts (timeouts)
     * @return A future object completing when the message is done, or with a Throwable.
     */
    CompletableFuture<Void> sendMessage(TransactionPriority priority,
        RequestMessage msg, Timeouts timeouts, int maxAttempts);

    /**
     * Default number of delivery attempts.
     */
    static final int DEFAULT_MAX_ATTEMPTS = 3;

}
