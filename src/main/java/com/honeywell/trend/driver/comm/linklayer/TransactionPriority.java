/*
 * Transaction priority levels, each carrying a fixed numeric level.
 */
package com.honeywell.trend.driver.comm.linklayer;

/**
 * Priority of a transaction; {@link #getOrdinal()} gives its numeric level.
 */
public enum TransactionPriority {
	NONE(0),
	/**
	 * An urgent transaction.
	 */
	URGENT(10),
	HIGH(30),
	NORMAL(50);

	/**
	 * This is not Enum.ordinal(): it holds the given level, so URGENT is 10 here though it is
	 * declared second.
	 */
	private final int ordinal;

	private TransactionPriority(int ordinal) {
		this.ordinal = ordinal;
	}

	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public String toString() {
		// Matching is by level value, so NONE, whose 0 matches none of the tests, prints as "-".
		if (ordinal == URGENT.ordinal)
			return "URGENT";
		else if (ordinal == HIGH.ordinal)
			return "HIGH";
		else if (ordinal == NORMAL.ordinal)
			return "NORMAL";
		else
			return "-";
	}
}
