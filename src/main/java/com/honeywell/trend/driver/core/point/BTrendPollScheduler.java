/*
 * Runs Niagara poll scheduler ticks for the Trend driver: doPoll calls poll() only on pollables
 * implementing BITrendPollable, such as point poll groups, and silently ignores any other
 * pollable.
 */
package com.honeywell.trend.driver.core.point;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
/**
 * Poll scheduler for Trend.
 */
public class BTrendPollScheduler extends BPollScheduler {
	@Override
	public javax.baja.sys.Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BTrendPollScheduler.class);

	@Override
	public void doPoll(BIPollable pollable) throws Exception {
		if (pollable instanceof BITrendPollable) {
			((BITrendPollable) pollable).poll();
		}
	}
}
