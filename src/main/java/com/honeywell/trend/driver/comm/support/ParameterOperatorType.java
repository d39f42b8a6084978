/*
 * Enum of the ways a header reference can relate a parameter name to an optional value.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Describes the relationship between the parameter name and optional value assignment supplied in a
 * header-context reference
 */
public enum ParameterOperatorType {
    NONE, ASSIGNMENT, GREATER_THAN, LESS_THAN;
}
