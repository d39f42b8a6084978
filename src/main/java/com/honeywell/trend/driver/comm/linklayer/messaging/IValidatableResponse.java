package com.honeywell.trend.driver.comm.linklayer.messaging;

import java.util.logging.Logger;

/**
 * Signals that a response may be validated to determine if it is a valid response to a request.
 * 
 */
@FunctionalInterface
public interface IValidatableResponse
{
	/**
	 * Checks whether this message is a correctly formatted response, if validation is possible.
	 * <p>
	 * If the response cannot be tested for validity, silently return {@code true}.
	 * 
	 * @param log the logger for logging progress information
	 * @param logPrefix a String to prefix to each log message from this method
	 * @return {@code true} if the ResponseMessage is a valid response for the given parameters, {@code false} otherwise.
	 */
	public boolean isValidResponse(Logger log, String logPrefix);
}
