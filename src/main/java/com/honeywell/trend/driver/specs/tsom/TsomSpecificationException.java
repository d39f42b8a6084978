/*
 * Checked exception that the TSOM spec lookups throw for invalid input, such as a negative spec
 * id; it carries only a message.
 */
package com.honeywell.trend.driver.specs.tsom;

/**
 * Thrown when a system specification behaves in an unexpected manner. Typically this will be centered around specification
 * input parameters causing an invalid result.
 */
public class TsomSpecificationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Simply to extend the base class */
    public TsomSpecificationException(String msg) {
        super(msg);
    }
}
