/*
 * Makes equal alarm timestamps from one connection, LAN and device distinct by adding a growing
 * number of milliseconds to repeats. Counters live in one static map shared by all callers, keyed
 * by "uid/lan/device", and the map drops its oldest-inserted entry once it holds more than maxSize
 * counters (500 on embedded hardware, 5000 otherwise).
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

public final class SourceDeviceAlarmCounterMap {
	private static final int MAX_SIZE_EMBEDDED = 500;
	private static final int MAX_SIZE_DEFAULT = 5000;
	/**
	 * The map's insertion order decides eviction; putting back an existing key does not move it.
	 */
	private static final CounterMap map = new CounterMap();
	private static int maxSize = MAX_SIZE_DEFAULT;
	
	static {
		if (TrendUtil.isEmbeddedHardwarePlatform()) {
			maxSize = MAX_SIZE_EMBEDDED;
		}
	} 
	
	private SourceDeviceAlarmCounterMap() {}
	
	/**
	 * Adds milliseconds to the timestamp of an alarm frame when earlier alarms
	 * from the same source device carried the same timestamp, so that they can
	 * be told apart. The count wraps after 1000 alarms.
	 * 
	 * @param connectionUid UID of the client connection.
	 * @param alarmFrame Alarm frame to add milliseconds to.
	 */
	public static void adjustAlarmTimestamp(String connectionUid, AlarmFrame alarmFrame) {
		BAbsTime timestamp = alarmFrame.getTimeStamp();
		// For example, connection "abc", LAN 2 and device 7 give the key "abc/2/7".
		String key = String.format("%s/%d/%d", connectionUid, alarmFrame.getLanAddress(), alarmFrame.getDeviceAddress());
		int ms = getMillisAdjustmentForAlarm(key, timestamp.getMillis());
		if (ms > 0) {
			timestamp = timestamp.add(BRelTime.make(ms));
			alarmFrame.setTimeStamp(timestamp);
		}
	}
	
	/**
	 * Trace for one key: three alarms all stamped T get 0, 1 and 2, so they become T, T+1 ms and
	 * T+2 ms; a different timestamp resets the count to 0. The stored timestamp is the unadjusted
	 * one, and the method is synchronized because the map is shared.
	 */
	private synchronized static int getMillisAdjustmentForAlarm(String key, long timestamp) {
		int MILLISECOND_WRAP = 1000;
		AlarmCounter counter = map.getOrDefault(key, new AlarmCounter());
		if (timestamp != counter.timestamp) {
			counter.count = 0;
		} else {
			// The 1000th repeat of the same timestamp wraps back to 0 and collides with the first.
			counter.count = (counter.count + 1) % MILLISECOND_WRAP;
		}
		counter.timestamp = timestamp;
        map.put(key, counter);
		return counter.count;
	}
	
	private final static class AlarmCounter {
		private long timestamp;
		private int count;
	}
	
	private final static class CounterMap extends LinkedHashMap<String, AlarmCounter> {
		private static final long serialVersionUID = 1L;

		@Override
	    protected boolean removeEldestEntry(Map.Entry<String, AlarmCounter> eldest) {
	        return size() > SourceDeviceAlarmCounterMap.maxSize;
	    }
	};
}
