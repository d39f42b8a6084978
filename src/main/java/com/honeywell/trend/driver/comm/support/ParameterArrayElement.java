/*
 * Immutable pair of a ParameterValue and an int nesting depth, used as one entry when parameter
 * values are held in a flat list.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Simple class to store parameter values within a list, together with the nesting depth of each
 * value.
 */
public class ParameterArrayElement {

    private final ParameterValue value;
    private final int depth;

    /**
     * Constructor
     *
     * @param value ParameterValue
     * @param depth int depth
     */
    public ParameterArrayElement(final ParameterValue value, final int depth) {
        this.value = value;
        // The depth is stored as given, with no range check, and toString prints it beside the
        // value.
        this.depth = depth;
    }

    /**
     * @return the value
     */
    public ParameterValue getValue() {
        return value;
    }

    /**
     * @return the depth
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Representation of instance
     *
     * @return String representation of instance
     */
    @Override
    public String toString() {
        return String.format("[ParameterArrayElement Value = %s Depth = %s]", value, depth);
    }
}
