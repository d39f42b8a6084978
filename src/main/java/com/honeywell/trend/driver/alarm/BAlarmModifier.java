/*
 * Provides the default BAlarmPreProcessor, whose transformToNiagaraAlarmRecord leaves both the
 * frame and the record untouched and always reports success.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implementation of the {@link BAlarmPreProcessor} that does absolutely nothing.
 */
@NiagaraType
public class BAlarmModifier extends BAlarmPreProcessor
{

	@Override
	public Type getType() { return TYPE; } public static final Type TYPE = Sys.loadType(BAlarmModifier.class);
	
	/**
	 * Returning true with no changes passes the record on as it was given.
	 */
	@Override
	protected boolean transformToNiagaraAlarmRecord(
		AlarmFrame af,
		BAlarmRecord record)
	{
		// DO NOTHING.
		return true;
	}
	
}
