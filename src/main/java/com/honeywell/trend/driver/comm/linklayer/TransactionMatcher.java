/*
 * Keeps a table from transaction id to the PrimaryCommunicationTask that sent the request, so that
 * a response carrying that id can be routed back to its sender. Registering stores the task and
 * gives it a back reference to this matcher. A lookup either only reads the entry or removes it,
 * and once an id is removed it matches no later response. The table is a ConcurrentHashMap, and
 * removal and the JSON dump also take a shared lock object.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Maps transaction ids to the {@link PrimaryCommunicationTask} (PCT) that
 * started the transaction, so that an incoming RX frame can be matched to the
 * PCT that sent the request.
 * <p>
 * Registering a transaction sets this matcher on the PCT through
 * {@link PrimaryCommunicationTask#setTxMatcher(TransactionMatcher)}.
 */
public class TransactionMatcher {
	/**
	 * Constructor.
	 *
	 * @param loggerContext
	 *            prefix for the logger context.
	 */
	public TransactionMatcher(String loggerContext) {
		// Every message from this matcher goes to the C&C channel logger under the caller's
		// context prefix.
		log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_V_CNC, loggerContext);
	}

	/**
	 * Register the fact that this PCT could generate a message with the
	 * specified ID.
	 *
	 * @param transactionId
	 * @param pctInstance
	 */
	public void RegisterNewTransactionForPct(long transactionId, PrimaryCommunicationTask pctInstance) {
		// The level check avoids building the debug string when FINEST is off.
		if (log.isLoggable(Level.FINEST)) {
			log.finest(String.format("Registering a new comms request with id = %s.",
					TransactionId.toDebugString(transactionId)));
		}
		// A second registration with the same id replaces the earlier task, which can then no
		// longer be found by that id.
		lookupMap.put(transactionId, pctInstance);
		// Gives the task its back reference to this matcher; registering the same task under
		// several ids sets it again each time.
		pctInstance.setTxMatcher(this);
	}

	/**
	 * Remove the transaction association (if found) from the routing table.
	 *
	 * @param transactionId
	 *            The transaction id of the originating TM comms request.
	 * @return the PCT that was registered for the id, or null if none was found.
	 */
	public PrimaryCommunicationTask RetrieveAndRemovePctForTransactionId(long transactionId) {
		PrimaryCommunicationTask pct;

		// Removal runs under activeTransactionsLock, the same lock toDebugJSON holds while it
		// walks the table.
		synchronized (activeTransactionsLock) {
			pct = lookupMap.remove(transactionId);
		}

		if (log.isLoggable(Level.FINEST)) {
			// Null means the id was never registered or an earlier remove already took it, for
			// example a second call with the same id.
			if (pct == null)
				log.finest("Removing comms message task. Did not find a matching request " + "the response. ID = "
						+ TransactionId.toDebugString(transactionId) + '.');
			else
				log.finest("Removing comms message task. Found a matching request for the " + "response. ID = "
						+ TransactionId.toDebugString(transactionId) + '.');
		}
		return pct;
	}

	/**
	 * Lookup the PCT for the transaction but don't remove it from the routing
	 * table.
	 *
	 * @param transactionId
	 * @return the PCT registered for the id, or null if none was found.
	 */
	public PrimaryCommunicationTask RetrievePctForTransactionId(long transactionId) {
		// Plain map read without the lock; the entry stays in place, so a later remove for the
		// same id still finds it.
		final PrimaryCommunicationTask pct = lookupMap.get(transactionId);

		if (log.isLoggable(Level.FINEST)) {
			if (pct == null)
				log.finest("Looking up comms task. Did not find a matching request for the id. ID = "
						+ TransactionId.toDebugString(transactionId) + '.');
			else
				log.finest("Looking up comms task. Found a matching request for id. ID = "
						+ TransactionId.toDebugString(transactionId) + '.');
		}
		return pct;
	}

	/**
	 * Maps each transaction id to the PCT that started it.
	 */
	protected final ConcurrentHashMap<Long, PrimaryCommunicationTask> lookupMap = new ConcurrentHashMap<>();

	protected final Object activeTransactionsLock = new Object();

	public final TrendContextualisedLogger log;

	/**
	 * Appends a JSON member, not a whole object, so the caller supplies the enclosing braces and
	 * any comma. Every entry is written under the same key "entry" and entries are joined by
	 * commas, so two entries give "TxMatcher":{"LookupMap":{"entry":{...},"entry":{...}}} and an
	 * empty table gives "LookupMap":{}. Returns the buffer it was given.
	 */
	public StringBuffer toDebugJSON(StringBuffer strBldr) {
		synchronized (activeTransactionsLock) {
			// start json
			strBldr.append("\"TxMatcher\":{");

			// dump the look up map
			strBldr.append("\"LookupMap\":{");
			strBldr.append(lookupMap.entrySet().stream().map(x -> {
				final long txId = x.getKey();
				final PrimaryCommunicationTask pct = x.getValue();
				final StringBuffer sbTemp = new StringBuffer();
				// Each task writes its own JSON into a fresh buffer, which is then embedded as the
				// value of "pct".
				pct.toDebugJSON(sbTemp);
				return "\"entry\":{\"tid\":\"" + TransactionId.toDebugString(txId) + "\",\"pct\":" + sbTemp.toString()
						+ "}";
			}).collect(Collectors.joining(",")));
			strBldr.append("}"); // end lookup map

			// close top level
			strBldr.append("}");
		}

		return strBldr;
	}

}
