/*
 * Abstract Niagara component base that adds no slots or behavior and only registers its own Type.
 */
package com.honeywell.trend.driver.core.util;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BTrendComponent extends BComponent
{
	@Override
	public Type getType()
	{
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BTrendComponent.class);
}
