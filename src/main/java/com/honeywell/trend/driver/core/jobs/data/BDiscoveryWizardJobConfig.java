/*
 * Holds the settings a discovery wizard job reads: an ord to the target system, an
 * initialConnectionTua string, CNC username and password, the system type, flags recording whether
 * the username or password was updated, an insecure VCnc opt-in, and an optional existing CNC
 * handle. Each value is a Niagara property slot, and the accessors read and write through those
 * slots. hasExistingCncHandle is the only derived check. Everything else is plain storage that
 * callers fill in and read back.
 */
package com.honeywell.trend.driver.core.jobs.data;

import com.honeywell.trend.driver.core.BTrendSystemType;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The name, type, default and flags in each annotation entry must match the newProperty call for
 * the same slot below. The masks are 267 for systemOrd, 266 for most others and 10 for
 * cncPassword, and editing only one side leaves the two out of step.
 */
@NiagaraType
@NiagaraProperties(
    {@NiagaraProperty(
            name = "systemOrd",
            type = "BOrd",
            defaultValue = "BOrd.NULL",
            flags = 267),
        @NiagaraProperty(
            name = "initialConnectionTua",
            type = "String",
            defaultValue = "",
            flags = 266),
        @NiagaraProperty(
            name = "cncUsername",
            type = "String",
            defaultValue = "",
            flags = 266),
        @NiagaraProperty(
            name = "cncPassword",
            type = "BPassword",
            defaultValue = "BPassword.DEFAULT",
            flags = 10),
        @NiagaraProperty(
            name = "allowInsecureVcncUse",
            type = "boolean",
            defaultValue = "false",
            flags = 266
        ),
        @NiagaraProperty(
            name = "passwordUpdated",
            type = "boolean",
            defaultValue = "false",
            flags = 266
        ),
        @NiagaraProperty(
            name = "usernameUpdated",
            type = "boolean",
            defaultValue = "false",
            flags = 266
        ),
        @NiagaraProperty(
            name = "systemType",
            type = "BTrendSystemType",
            defaultValue = "BTrendSystemType.iq4AndEarlier",
            flags = 266
        ),
        @NiagaraProperty(
                name = "existingCncHandle",
                type = "String",
                defaultValue = "",
                flags = 266
        ),
    }
)
public class BDiscoveryWizardJobConfig extends BComponent
{

    //region system ord
    public BOrd getSystemOrd() { return (BOrd)get(systemOrd); }
    public void setSystemOrd(BOrd v) { set(systemOrd, v, null); }

    ///////////////////////////////////////////////////////////////////////////
    // Property "systemOrd"
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code systemOrd} property.
     * @see BDiscoveryWizardJobConfig#getSystemOrd
     * @see BDiscoveryWizardJobConfig#setSystemOrd
     */
    public static final Property systemOrd = newProperty(267, BOrd.NULL, null);
    //endregion

    //region initial connection tua

    public String getInitialConnectionTua() {
        return getString(initialConnectionTua);
    }

    public void setInitialConnectionTua(String v) {
        setString(initialConnectionTua, v, null);
    }

    // Defaults to the empty string, which matches the annotation default, so a new config starts
    // with no initial connection value.
    public static final Property initialConnectionTua = newProperty(266, "", null);
    //endregion

    //region cnc username

    public String getCncUsername() { return getString(cncUsername); }
    public void setCncUsername(String v) { setString(cncUsername, v, null); }

    public static final Property cncUsername = newProperty(266, "", null);


    //endregion

    //region cnc password
    public BPassword getCncPassword() { return (BPassword)get(cncPassword); }
    public void setCncPassword(BPassword v) { set(cncPassword, v, null); }

    // cncPassword is the only slot here whose mask is 10 rather than 266 or 267, so it lacks the
    // 256 bit that every other property carries. Keep that difference when editing either
    // declaration.
    public static final Property cncPassword = newProperty(10, BPassword.DEFAULT, null);
    //endregion

    //region allow insecure VCnc use

    public boolean getAllowInsecureVcncUse() {
        return getBoolean(allowInsecureVcncUse);
    }

    public void setAllowInsecureVcncUse(boolean v) {
        setBoolean(allowInsecureVcncUse, v, null);
    }

    public static final Property allowInsecureVcncUse = newProperty(266, false, null);
    //endregion

    //region password updated
    public boolean getPasswordUpdated() { return getBoolean(passwordUpdated); }
    // This flag is independent storage: setCncPassword never sets it, so code that changes the
    // password must set it as well if later steps rely on it.
    public void setPasswordUpdated(boolean v) {
        setBoolean(passwordUpdated, v, null);
    }

    public static final Property passwordUpdated = newProperty(266, false, null);


    //endregion

    //region username updated
    public boolean getUsernameUpdated() { return getBoolean(usernameUpdated); }
    // Like passwordUpdated, this flag is not touched by setCncUsername and must be kept in step by
    // the caller.
    public void setUsernameUpdated(boolean v) { setBoolean(usernameUpdated, v, null); }

    public static final Property usernameUpdated = newProperty(266, false, null);
    //endregion

    //region system type
    public BTrendSystemType getSystemType() {
        return (BTrendSystemType)get(systemType);
    }
    public void setSystemType(BTrendSystemType v) { set(systemType, v, null); }

    // The default is iq4AndEarlier in both this call and the annotation, so a fresh config targets
    // that system type until setSystemType is called.
    public static final Property systemType = newProperty(266, BTrendSystemType.iq4AndEarlier, null);
    //endregion

    //region existing cnc handle

    public String getExistingCncHandle() {
        return getString(existingCncHandle);
    }

    public void setExistingCncHandle(String v) {
        setString(existingCncHandle, v, null);
    }

    public static final Property existingCncHandle = newProperty(266, "", null);

    //endregion


    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDiscoveryWizardJobConfig.class);

    // Treats both null and the empty string as no handle. A value made only of spaces counts as
    // present because isEmpty does not trim, so " " returns true while "" returns false.
    public boolean hasExistingCncHandle()
    {
        String h = getExistingCncHandle();
        return h != null && !h.isEmpty();
    }
}
