/*
 * Base for asynchronous module enumerators. It holds the communicator, device address, logger and
 * an opaque caller argument, and reports results to one optional listener. Subclasses implement
 * enumerateAsync, check the cancelled flag themselves, and report through the fire methods. The
 * future returned by the progress listener lets a subclass wait for the listener before
 * continuing. Listener exceptions are caught and logged, and failures are unwrapped into an
 * Exception before the completion event is fired.
 */
package com.honeywell.trend.driver.comm.support.enumerators;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.Collection;
import java.util.EventListener;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * A base class for classes that perform list-walks of target modules to enable the driver to discover the modules and
 * parameters available in the device.
 */
public abstract class ModuleFamilyEnumerator {

    protected final MessageCommunicator communicator;

    protected final TrendDeviceAddress address;

    /**
     * An opaque value supplied by the caller and passed back unchanged in every progress and
     * completion event.
     */
    protected final Object arg;

    /**
     * cancel only sets this flag; stopping is left to the subclass that reads it, and the base
     * class fires no completion event on cancellation.
     */
    protected boolean cancelled;

    /**
     * May stay null, in which case every event is dropped.
     */
    protected Listener listener;

    protected final TrendContextualisedLogger logger;

    protected ModuleFamilyEnumerator(
            MessageCommunicator communicator,
            TrendDeviceAddress address,
            TrendContextualisedLogger logger,
            Object arg) {
        this.communicator = communicator;
        this.address = address;
        this.logger = logger;
        this.arg = arg;

        this.cancelled = false;
        this.listener = null;
    }

    /**
     * Kick off the enumeration process for these modules. The results are reported via progress and enumeration
     * complete events.
     */
    public abstract void enumerateAsync();

    /**
     * Joins the modules' full names and item indices with commas, for log messages.
     */
    protected static String getModuleSummary(Collection<ModuleElement> moduleElements) {
        return moduleElements.stream().map(AbstractStrategyElement::getFullNameAndItemIndex)
                .collect(Collectors.joining(", "));
    }

    /**
     * Cancels the current enumeration.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Sets the event listener to notify when the state of the current enumeration changes.
     */
    public void setEventListener(Listener eventListener) {
        this.listener = eventListener;
    }

    /**
     * Fires the ModuleFamilyEnumerator complete event with the specified success value.
     */
    protected void fireEnumerationCompleteEvent(boolean success) {
        // Listener exceptions are logged at FINE and not rethrown, so they do not break the
        // enumerator's own callback chain.
        try {
            if (listener != null) {
                listener.moduleEnumerationComplete(new ModuleFamilyEnumeratorCompleteEvent(this, success, arg));
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        "Unexpected error during the completion of the current module discovery.", e);
            }
        }
    }

    /**
     * Fires the ModuleFamilyEnumerator complete event with the specified exception.
     */
    protected void fireEnumerationCompleteEvent(Exception err) {
        try {
            if (listener != null) {
                listener.moduleEnumerationComplete(new ModuleFamilyEnumeratorCompleteEvent(this, err, arg));
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,
                        "Unexpected error during the completion of the current module discovery.", e);
            }
        }
    }

    /**
     * Fires the ModuleFamilyEnumerator progress event with the specified array of new module elements and a progress
     * value (percentage complete).
     */
    protected CompletableFuture<Void> fireEnumerationProgressEvent(
            Collection<ModuleElement> foundModules,
            int progress) {
        // The listener's future is returned as it is, so the caller can wait on it. With no
        // listener, or when the listener throws, an already completed future lets the caller
        // continue at once.
        try {
            if (listener != null) {
                return listener.moduleEnumerationProgress(
                        new ModuleFamilyEnumeratorProgessEvent(this, foundModules, progress, arg));
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Unexpected error during the current module discovery.", e);
            }
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Handles the failure of a module discovery message with the specified error.
     */
    protected void handleFailure(Throwable err) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,
                    String.format("Failed to get response for module discovery message. Error = %s.", err.toString()));
        }

        // Always ends with a failure completion event carrying the unwrapped error.
        fireEnumerationCompleteEvent(transformError(err));
    }

    private static Exception transformError(Throwable err) {

        // Removes one CompletionException layer added by future chaining; for example, a
        // CompletionException wrapping an IOException yields the IOException. A
        // CompletionException with no cause is kept itself. A non-Exception throwable such as an
        // Error is wrapped in ModuleEnumerationException.
        if (err instanceof CompletionException) {
            if (err.getCause() != null)
                err = err.getCause();
        }

        if (err instanceof Exception) {
            return (Exception) err;
        } else {
            return new ModuleEnumerationException(err);
        }
    }

    /**
     * An event listener for when the state of the enumeration changes.
     */
    public static interface Listener extends EventListener {
        /**
         * Called when a module enumeration makes progress and new modules are discovered or the percentage complete
         * changes.
         */
        CompletableFuture<Void> moduleEnumerationProgress(ModuleFamilyEnumeratorProgessEvent progressEvent);

        /**
         * Called when a module enumeration has completed.
         */
        void moduleEnumerationComplete(ModuleFamilyEnumeratorCompleteEvent completeEvent);
    }
}
