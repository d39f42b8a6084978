/*
 * Immutable pair of millisecond limits passed with each request to the communicator. One limits
 * how long a request may wait to be dispatched, and the other how long its reply may take. Preset
 * pairs cover several media, each with a request variant and an NS variant.
 */
package com.honeywell.trend.driver.comm;

/**
 * A timeouts composition class. This contains the values which need to be
 * satisfied to ensure transactions are properly timed out.
 * <p>
 * For convenience, timeout pairs are provided for well-known timeout types (i.e.
 * for a given medium).
 * <p>
 * Timeout constants are defined for both NS and Request transactions.
 *
 */
public class Timeouts
{
	public Timeouts(int dispatchTimeoutMillis, int requestTimeoutMillis)
	{
		this.dispatchTimeoutMillis = dispatchTimeoutMillis;
		this.requestTimeoutMillis = requestTimeoutMillis;
	}

	/**
	 * The request timeout becomes 0; what 0 means is left to the code that reads it.
	 */
	public Timeouts(int dispatchTimeoutMillis)
	{
		this(dispatchTimeoutMillis, 0);
	}

	/**
	 * Get the request dispatch timeout in milliseconds.
	 */
	public int getDispatchTimeoutMillis()
	{
		return this.dispatchTimeoutMillis;
	}

	/**
	 * Get the request/reply timeout in milliseconds.
	 */
	public int getRequestTimeoutMillis()
	{
		return this.requestTimeoutMillis;
	}

	/*******************************************************************************/
	// Predefined Timeouts constants for default request timeouts for a number of media

	public static final Timeouts DEFAULT_ETHERNET_REQ = new Timeouts(60000, 5000);
	/**
	 * Every preset shares a 60000 ms dispatch limit, and each NS variant allows a longer reply
	 * time than its request variant, for example 15000 against 5000 ms on Ethernet. DEFAULT_REQ
	 * and DEFAULT_NS hold the same values as the LonWorks pair.
	 */
	public static final Timeouts DEFAULT_ETHERNET_NS = new Timeouts(60000, 15000);

	public static final Timeouts DEFAULT_TREND_LAN_REQ = new Timeouts(60000, 5000);
	public static final Timeouts DEFAULT_TREND_LAN_NS = new Timeouts(60000, 20000);

	public static final Timeouts DEFAULT_MSTP_REQ = new Timeouts(60000, 10000);
	public static final Timeouts DEFAULT_MSTP_NS = new Timeouts(60000, 30000);

	public static final Timeouts DEFAULT_LONWORKS_REQ = new Timeouts(60000, 10000);
	public static final Timeouts DEFAULT_LONWORKS_NS = new Timeouts(60000, 25000);

	public static final Timeouts DEFAULT_REQ = new Timeouts(60000, 10000);
	public static final Timeouts DEFAULT_NS = new Timeouts(60000, 25000);

	/*******************************************************************************/

	private final int dispatchTimeoutMillis;
	private final int requestTimeoutMillis;
}
