/*
 * Completion event for a module family enumeration, with the enumerator as its source and either a
 * success flag or the exception that ended it. The exception constructor always sets success to
 * false, while the boolean constructor leaves the exception null, so a false result may carry no
 * exception. The caller's argument is transient and is not serialized with the event.
 */
package com.honeywell.trend.driver.comm.support.enumerators;

import java.util.EventObject;

/**
 * An event that indicates that a module family enumeration has completed.
 */
public class ModuleFamilyEnumeratorCompleteEvent extends EventObject {

    /**
     * Determines whether the enumeration has completed successfully.
     */
    private final boolean success;

    /**
     * The exception, if any, which caused the enumeration to complete, or null if successful.
     */
    private final Exception ex;

    /**
     * An additional argument associated with the enumeration.
     */
    private final transient Object arg;

    private static final long serialVersionUID = 1L;

    /**
     * Initialise a new ModuleFamilyEnumeratorCompleteEvent.
     */
    ModuleFamilyEnumeratorCompleteEvent(Object source, boolean success, Object arg) {
        // Package-private, so only the enumerators in this package build these events.
        super(source);

        this.success = success;
        this.arg = arg;

        this.ex = null;
    }

    /**
     * Initialise a new ModuleFamilyEnumeratorCompleteEvent.
     */
    ModuleFamilyEnumeratorCompleteEvent(Object source, Exception ex, Object arg) {
        super(source);

        this.success = false;
        this.arg = arg;

        this.ex = ex;
    }

    /**
     * @return whether or not this module discovery request was successful.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @return the argument that was associated with the discovery.
     */
    public Object getArg() {
        return arg;
    }

    /**
     * @return the exception that was thrown during the enumeration.
     */
    public Exception getException() {
        return ex;
    }
}
