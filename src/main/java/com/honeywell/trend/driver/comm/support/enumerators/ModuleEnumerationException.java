/*
 * Checked exception for a failed module enumeration; it can wrap a non-Exception Throwable so the
 * failure fits an Exception-typed completion event.
 */
package com.honeywell.trend.driver.comm.support.enumerators;

/**
 * Exception raised when module enumeration fails.
 */
public class ModuleEnumerationException extends Exception {

    private static final long serialVersionUID = 7435202281653116954L;

    public ModuleEnumerationException(String message) {
        super(message);
    }

    public ModuleEnumerationException(Throwable cause) {
        super(cause);
    }
}
