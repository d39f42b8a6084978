/*
 * Takes its argument type and default from the parent parameter's value slot, and writes the
 * argument into that slot when invoked. The target argument is ignored. The parent must be a
 * BTrendVirtualParameter, or the casts fail.
 */
package com.honeywell.trend.driver.core.virtual;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Action that sets the value of its parent virtual parameter.
 */
@NiagaraType
public class BSetParameterValueAction extends BAction {

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSetParameterValueAction.class);

    public Type getParameterType() {
        BTrendVirtualParameter parameter = (BTrendVirtualParameter)getParent();
        return parameter.get("value").getType();
    }

    public BValue getParameterDefault() {
        BTrendVirtualParameter parameter = (BTrendVirtualParameter)getParent();
        return parameter.get("value");
    }

    public BValue invoke(BComponent target, BValue arg) throws Exception {
        BTrendVirtualParameter parameter = (BTrendVirtualParameter) getParent();
        parameter.set("value", arg);
        return null;
    }

    /**
     * Null marks the action as returning no value.
     */
    public Type getReturnType() {
        return null;
    }
}
