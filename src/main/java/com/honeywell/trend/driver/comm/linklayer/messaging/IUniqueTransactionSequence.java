package com.honeywell.trend.driver.comm.linklayer.messaging;

/**
 * Identifies the requirement for a unique sequence of transaction identifiers to be present
 * for our request/response processing purposes.
 * 
 */
public interface IUniqueTransactionSequence
{
	/**
	 * Returns true if the request requires sequencing of a transaction ID.
	 * 
	 * @return true if unique transaction IDs are to be used for the request; otherwise returns false
	 */
	public boolean getRequiresUidSequence();

	/**
	 * Gets the UID generator used to supply transaction IDs for this request.
	 * 
	 * @param puidg The generator to use to supply the counter.
	 * @return The counter to use with this request.
	 */
	public UniqueTransactionIdGenerator getUidGenerator(ProtocolUidGenerator puidg);
}
