/*
 * Enum of the three connectivity directions a parameter may have.
 */
package com.honeywell.trend.driver.comm.support;

/** Describes the connectivity direction of the parameter	*/
public enum ParameterConnectionType {
	NOT_CONNECTABLE, CONNECTABLE_INPUT, CONNECTABLE_OUTPUT;
}
