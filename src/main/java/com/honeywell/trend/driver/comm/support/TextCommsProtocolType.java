package com.honeywell.trend.driver.comm.support;

/**
 * The kinds of text comms protocol.
 */
public enum TextCommsProtocolType {

    /**
     * Enum value that indicates attribute text comms.
     */
	ATTRIBUTE_TEXT_COMMS,
	
    /**
     * Enum value that indicates structured text comms.
     */
    STRUCTURED_TEXT_COMMS;
}
