/*
 * Gathers proxy extensions that share a poll group type and code into one shared group, held in a
 * static two-level registry keyed by type id and then by code, so that one scheduler subscription
 * polls all of them. Extensions call getPollGroup to find or create their group, registerProxy to
 * join it, and readSubscribed or readUnSubscribed to start and stop polling. The first subscriber
 * adds the group to the network's poll scheduler, and the last one to leave removes it. On each
 * tick, poll sends one read of every subscribed extension to a background thread pool. It skips
 * the tick while the device's point-poll-in-progress flag is set.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.point.read.ITrendPointRead;
import com.honeywell.trend.driver.core.point.read.TrendPointReadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Groups Trend proxy extensions that share a poll group type and code so
 * their points are polled together.
 */
@NiagaraType
public class BTrendPointPollGroup extends BStruct implements BITrendPollable {
	@Override
	public Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BTrendPointPollGroup.class);

	private Object code = null; // the poll group code this group is keyed by

	/**
	 * True while this group is subscribed to the network poll scheduler; readSubscribed sets it
	 * once, and readUnSubscribed clears it when the subscribed list becomes empty.
	 */
	private boolean subscribed = false;

	// Proxy extensions currently subscribed for polling by this group.
	private List<BTrendProxyExt> subscribedExtensions = Collections.synchronizedList(new ArrayList<BTrendProxyExt>());

	// All proxy extensions registered with this group.
	private List<BTrendProxyExt> proxies = Collections.synchronizedList(new ArrayList<BTrendProxyExt>());

	/**
	 * A static registry shared by every group: poll group Type id maps to a code-to-group map, so
	 * each type and code pair resolves to a single group instance.
	 */
	private static ConcurrentMap<Integer, ConcurrentHashMap<Object, BTrendPointPollGroup>> typesToCodes = new ConcurrentHashMap<Integer, ConcurrentHashMap<Object, BTrendPointPollGroup>>();
	private TrendContextualisedLogger log;

	public BTrendPointPollGroup() {
		this.subscribed = false;
		this.log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_POINT_READ_WRITE, "[Groups]");
	}

	/**
	 * Lazily creates the per-type map and then the group, so two extensions with the same type and
	 * code, for example code 5, get the same instance; the new group comes from
	 * pollGroupType.getInstance() and must be castable to this class.
	 */
	public static BTrendPointPollGroup getPollGroup(BTrendProxyExt proxyExt) {
		Type pollGroupType = proxyExt.getPollGroupType();
		Object pollGroupCode = proxyExt.getPollGroupCode();
		ConcurrentHashMap<Object, BTrendPointPollGroup> codesToGroups = typesToCodes.get(pollGroupType.getId());

		if (codesToGroups == null) {
			codesToGroups = new ConcurrentHashMap<Object, BTrendPointPollGroup>();
			typesToCodes.put(pollGroupType.getId(), codesToGroups);
		}

		BTrendPointPollGroup pollGroup = codesToGroups.get(pollGroupCode);
		if (pollGroup == null) {
			pollGroup = (BTrendPointPollGroup) pollGroupType.getInstance();
			pollGroup.code = pollGroupCode;
			codesToGroups.put(pollGroupCode, pollGroup);
		}

		return pollGroup;
	}

	public Object getCode() {
		return this.code;
	}

	/**
	 * Returns the fastest poll frequency of all the subscribed points. A copy
	 * of the list, taken under its lock, is iterated.
	 */
	public BPollFrequency getPollFrequency() {
		// Starts from slow, so an empty subscribed list yields slow; a frequency only replaces it
		// when it compares lower, for example slow then fast gives fast.
		BPollFrequency fastFrequency = BPollFrequency.slow;

		for (Iterator i = new ArrayList<>(subscribedExtensions).iterator(); i.hasNext();) {
			BTrendProxyExt proxy = (BTrendProxyExt) i.next();
			BPollFrequency frequency = proxy.getPollFrequency();

			if (frequency.compareTo(fastFrequency) < 0) {
				fastFrequency = frequency;
			}
		}

		return fastFrequency;
	}

	public void readSubscribed(BTrendProxyExt proxyExt) {
		// Duplicate subscriptions are ignored, and the scheduler subscription below happens only
		// once until the group empties again.
		if (!this.subscribedExtensions.contains(proxyExt)) {
			this.subscribedExtensions.add(proxyExt);
		}

		if (!this.subscribed) {
			proxyExt.getTrendNetwork().getPollScheduler().subscribe(this);
			this.subscribed = true;
		}
	}

	public void readUnSubscribed(BTrendProxyExt proxyExt) {
		this.subscribedExtensions.remove(proxyExt);

		// Only the removal of the last subscribed extension stops the scheduler polling this
		// group.
		if (this.subscribedExtensions.isEmpty()) {
			proxyExt.getTrendNetwork().getPollScheduler().unsubscribe(this);
			// Release the device's point poll lock so it is not left set
			// once nothing in this group is polled any more.
			proxyExt.getTrendDevice().setPointPollInProgress(false);
			this.subscribed = false;
		}
	}

	public void registerProxy(BTrendProxyExt proxyExt) {
		if (!this.proxies.contains(proxyExt)) {
			this.proxies.add(proxyExt);
		}
	}

	public void unregisterProxy(BTrendProxyExt proxyExt) {
		// Ensure points are no longer being subscribed.
		this.readUnSubscribed(proxyExt);
		this.proxies.remove(proxyExt);

		Type pollGroupType = proxyExt.getPollGroupType();
		Object pollGroupCode = proxyExt.getPollGroupCode();
		ConcurrentMap<Object, BTrendPointPollGroup> map = typesToCodes.get(pollGroupType.getId());
		if (null != map) {
			BTrendPointPollGroup group = map.get(pollGroupCode);
			if (null != group && group.proxies.isEmpty() && group.subscribedExtensions.isEmpty()) {
				map.remove(pollGroupCode);
			}

			if (map.isEmpty()) {
				typesToCodes.remove(pollGroupType.getId());
			}
		}
	}

	/**
	 * Part of the BITrendPollable interface.
	 */
	@Override
	public void poll() {
		// An empty group does nothing on a tick; the first subscribed extension supplies the
		// device for the whole group read.
		BTrendProxyExt[] current = this.subscribedExtensions.toArray(new BTrendProxyExt[0]);
		if (current.length > 0) {
			BTrendDevice device = current[0].getTrendDevice();

			if (device == null) {
				if (this.log.isLoggable(Level.FINEST)) {
					this.log.log(Level.FINEST, "Cannot perform point poll request as the parent device is null.");
				}
				return;
			}
			// Skips this tick instead of queuing, so reads for a device do not stack up while an
			// earlier one is still marked in progress.
			if (device.getPointPollInProgress()) {
				if (this.log.isLoggable(Level.FINEST)) {
					this.log.log(Level.FINEST, String.format(
							"%s Skipping point group poll as the previous one is still in progress.",
							device.getLoggerPrefix()));
				}
				return;
			}

			// Just dispatch the request to the background task thread pool so
			// quickly coming out of the poll() method.
			BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
				TransactionDispatcher.StageMonitor readMonitor = new TransactionDispatcher.StageMonitor(
						TrendUtil.getSourcePrefixedDebugName(device, "Trend.PointReadWrite"));
				try {
					// The completion callback clears the device flag once the monitor finishes,
					// with or without an error code.
					readMonitor.setCompletionRunnable(() -> {
						if (readMonitor.hasErrorCode() && log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, String.format(
									"%s Error while polling point group. Error code = %d.",
									device.getLoggerPrefix(), Integer.valueOf(readMonitor.getErrorCode())));
						}

						device.setPointPollInProgress(false);
					});

					// Mark a point poll as in progress on the device until the
					// monitor completes.
					device.setPointPollInProgress(true);

					// Builds the read from the device and the live subscribed list; pollPoints
					// submits tasks to the monitor, and notifyAllTasksSubmitted then tells it no
					// more will follow.
					ITrendPointRead objPointRead = TrendPointReadFactory.getPointReadInstance(device,
							subscribedExtensions);

					// Perform the read.
					objPointRead.pollPoints(readMonitor, TransactionPriority.NORMAL);

					// Signal that all read tasks have been submitted.
					readMonitor.notifyAllTasksSubmitted();

				} catch (Exception e) {
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST,
								String.format("%s Unexpected error while polling point group.",
										device.getLoggerPrefix()),
								e);
					}
					// Closes submission and reports a finished task with error code 141 on the
					// monitor, then clears the device flag directly.
					readMonitor.notifyAllTasksSubmitted();
					readMonitor.notifyTaskFinished(Thread.currentThread(), null, 141);

					// Release the point poll lock after the unexpected error.
					device.setPointPollInProgress(false);
				}
			});
		}
	}
}
