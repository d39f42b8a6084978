/*
 * Carries the outcome of a VCnc connection test: the host and port tried, a success flag, a
 * message and an integer state. All are struct properties with flag mask 0, and the class has no
 * logic of its own. Because the class is final, callers build and read it only through these
 * accessors.
 */
package com.honeywell.trend.driver.core.jobs.data;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties({
        // host and message are declared as BString, yet they are accessed with getString and
        // setString, so callers pass and receive plain Java strings. Both start from
        // BString.DEFAULT.
        @NiagaraProperty(
                name = "host",
                type = "BString",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "port",
                type = "int",
                defaultValue = "0"
        ),
        @NiagaraProperty(
                name = "success",
                type = "boolean",
                defaultValue = "false"
        ),
        @NiagaraProperty(
                name = "message",
                type = "BString",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "state",
                type = "int",
                defaultValue = "0"
        )
})
public final class BTestConnectVCncResult extends BStruct
{
    //region host
    public String getHost() { return getString(host); }
    public void setHost(String v) {
        setString(host, v, null);
    }

    public static final Property host = newProperty(0, BString.DEFAULT, null);
    //endregion
    //region port

    public int getPort() { return getInt(port); }
    // Port defaults to 0 and accepts any int; no range check is made here.
    public void setPort(int v) { setInt(port, v, null); }

    public static final Property port = newProperty(0, 0, null);
    //endregion

    //region success

    public boolean getSuccess() { return getBoolean(success); }
    public void setSuccess(boolean v) { setBoolean(success, v, null); }

    public static final Property success = newProperty(0, false, null);
    //endregion

    //region message
    public String getMessage() { return getString(message); }
    public void setMessage(String v) { setString(message, v, null); }

    public static final Property message = newProperty(0, BString.DEFAULT, null);
    //endregion

    //region state
    public int getState() {
        return getInt(state);
    }
    public void setState(int v) {
        // State is a bare int whose values are not defined in this class. The success flag is
        // stored separately and is never derived from state.
        setInt(state, v, null);
    }

    public static final Property state = newProperty(0, 0, null);
    //endregion

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestConnectVCncResult.class);

}
