/*
 * Base for replies to authentication requests; it records either success or an error text. A
 * subclass parses its datafield with parseResponseAsTextComms, supplying a visitor that walks the
 * resulting tree, and then calls setSuccess or setError. Callers read isSuccess and getError.
 * success starts false and error starts null until one of the setters runs.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.StrategyElementVisitor;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;

/**
 * An abstract AuthenticationResponse class to be extended by all responses to authentication requests.
 */
public abstract class AuthenticationResponse extends ResponseMessage {

	protected boolean success;
	protected String error;


	protected AuthenticationResponse(final ResponseMessage respMsg) {
		super(respMsg);
	}

	/**
	 * Parse the datafield as text comms
	 *
	 * @param datafield
	 * @param visitor
	 */
	protected void parseResponseAsTextComms(final String datafield, final StrategyElementVisitor visitor){
		StrategyElementParser parser = new StrategyElementParser();

		// Wraps the datafield in an x(...) element so that the whole datafield is parsed as the
		// contents of one element, and the visitor is handed that root.
		StrategyElementTreeRoot root = parser.parseElementTree("x(" + datafield + ')', TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS, TextCommsSpecConformanceMode.LENIENT);
		root.accept(visitor);
	}

	public boolean isSuccess() {
		return this.success;
	}

	protected void setSuccess() {
		this.success = true;
	}

	/**
	 * setSuccess leaves error untouched, so getError is only meaningful while isSuccess is false.
	 */
	protected void setError(final String response) {
		this.success = false;
		this.error = response;
	}

	public String getError() {
		return this.error;
	}    
}
