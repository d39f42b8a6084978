/*
 * Describes one device chosen for module wizard discovery: an ord to the device, a dndDiscovery
 * flag and a point discovery option, all as struct properties with flag mask 0. Callers must run
 * resolveDeviceOrd before getResolvedDevice returns anything. The resolved device is cached in a
 * plain field rather than a property, and isResolved reports whether that has happened.
 */
package com.honeywell.trend.driver.core.jobs.data;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.jobs.BPointDiscoveryOption;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
    {
        @NiagaraProperty(
                name = "deviceOrd",
                type = "BOrd",
                defaultValue = "BOrd.NULL"
        ),
        @NiagaraProperty(
                name = "dndDiscovery",
                type = "boolean",
                defaultValue = "false"
        ),
        @NiagaraProperty(
                name = "pointDiscoveryOption",
                type = "BPointDiscoveryOption",
                defaultValue = "BPointDiscoveryOption.DEFAULT"
        )
    }
)
public class BModuleWizardDiscoverySelection extends BStruct
{
    // Stays null until resolveDeviceOrd completes. Because it is a Java field and not a slot, it
    // is not one of the struct's property values.
    private BTrendDevice device;
    public void resolveDeviceOrd()
    {
        // Resolves against the running station and casts the result. An ord that points at
        // anything other than a BTrendDevice throws ClassCastException and leaves the cached
        // device unchanged.
        device = (BTrendDevice)getDeviceOrd().resolve(Sys.getStation()).get();
    }

    public boolean isResolved()
    {
        // Only reports whether a device was cached. It does not check that the cache still matches
        // the current deviceOrd, because setDeviceOrd never clears it.
        return device != null;
    }

    public BTrendDevice getResolvedDevice()
    {
        return device;
    }

    // region deviceOrd

    public BOrd getDeviceOrd() { return (BOrd)get(deviceOrd); }
    public void setDeviceOrd(BOrd v) { set(deviceOrd, v, null); }

    public static final Property deviceOrd = newProperty(0, BOrd.NULL, null);

    // endregion

    // region [dnd] discovery
    public boolean getDndDiscovery() { return getBoolean(dndDiscovery); }
    public void setDndDiscovery(boolean v) {
        setBoolean(dndDiscovery, v, null);
    }

    public static final Property dndDiscovery = newProperty(0, false, null);

    // endregion

    // region pointDiscoveryOption

    public BPointDiscoveryOption getPointDiscoveryOption() { return (BPointDiscoveryOption) get(pointDiscoveryOption); }

    public void setPointDiscoveryOption(BPointDiscoveryOption v) { set(pointDiscoveryOption, v, null); }

    public static final Property pointDiscoveryOption = newProperty(0, BPointDiscoveryOption.DEFAULT, null);
    // endregion

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BModuleWizardDiscoverySelection.class);
}
