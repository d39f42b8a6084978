/*
 * Declares the abstract component that subclasses extend to modify each newly created alarm record
 * in place through transformNewRecord. No transformation behaviour is defined here, only the
 * contract and the registered type.
 */
package com.honeywell.trend.driver.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base for transformations applied to newly created alarm records.
 */

@NiagaraType
public abstract class BAlarmTransformation
	extends BComponent
{
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
	/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
	/*@ $com-honeywell-trend-driver-alarm-BAlarmTransformation.docRoot(doc=BAlarmTransformation)$ */
	@Override
	public Type getType() { return TYPE; }
	/**
	 * Registers the type with the platform so that subclasses can be instantiated as components.
	 */
	public static final Type TYPE = Sys.loadType(BAlarmTransformation.class);

	/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	public abstract void transformNewRecord(BAlarmRecord alarm);
}
