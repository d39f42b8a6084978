/*
 * Enum of the six parameter types a Strategy header call can take.
 */
package com.honeywell.trend.driver.comm.support;

/** Simple enumeration of different parameter types supplied to a header call to the Strategy */
public enum ParameterType {
    DEFAULT, VALUE, CONNECTION, ENUM_TEXT, STRUCTURED, STATUS;
}
