/*
 * Holds one Trend calendar module found during schedule discovery and adds a text copy of its
 * schedule connections to the discovered-module fields. The is method checks whether an existing
 * component, or its ext child, refers to the same calendar by module type and number.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.core.jobs.BDiscoveredModule;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BNumber;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Calendar module discovered from a Trend device
 *
 */
@NiagaraType
@NiagaraProperty(name = "scheduleConnections", type = "BString", defaultValue = "BString.make(\"[]\")")
public class BDiscoveredCalendar extends BDiscoveredModule {

    /* ----------------------------------------------------------------
     * Properties
     * ---------------------------------------------------------------- */

    /**
     * Slot for the {@code scheduleConnections} property.
     * The schedule connections
     * @see #getScheduleConnections
     * @see #setScheduleConnections
     */
    public static final Property scheduleConnections = newProperty(0, BString.make("[]"), null);

    public String getScheduleConnections() {
        return getString(scheduleConnections);
    }

    /**
     * Set the {@code scheduleConnections} property.
     * The schedule connections.
     */
    public void setScheduleConnections(String v) {
        // ScheduleDiscoveryTask fills this with the Sc parameter's text comms string; until it is
        // set, the value is "[]".
        setString(scheduleConnections, v, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public static final Type TYPE = Sys.loadType(BDiscoveredCalendar.class);

    /**
     * Reads itemType and itemNumber from the component's ext child if it has one, and from the
     * component itself otherwise. Both slots must exist and hold BString and BNumber values, or
     * the casts throw.
     */
    public boolean is(BComponent component) {
        BComponent item = (BComponent) component.get("ext");
        if (item == null) {
            item = component;
        }
        String moduleType = ((BString) item.get("itemType")).getString();
        int moduleNumber = ((BNumber) (Object) item.get("itemNumber")).getInt();

        return moduleType.equals(this.getModuleType())
                && moduleNumber == this.getModuleNumber();
    }

}
