/*
 * Records a device's ord together with three counts of new points, histories and schedules, stored
 * as component properties. Nothing in the class computes the counts; they hold whatever a caller
 * sets. Their names match the derived getTotalNew*Count values of BModuleWizardDeviceSummary. The
 * ord slot has flag mask 0, while the three counts use 264.
 */
package com.honeywell.trend.driver.core.jobs.data;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperties(
    {
        @NiagaraProperty(
            name = "ord",
            type = "BOrd",
            defaultValue = "BOrd.NULL"
        ),
        @NiagaraProperty(
            name = "totalNewPointCount",
            type = "int",
            defaultValue = "0",
            flags = 264
        ),
        @NiagaraProperty(
            name = "totalNewHistoryCount",
            type = "int",
            defaultValue = "0",
            flags = 264
        ),
        @NiagaraProperty(
            name = "totalNewScheduleCount",
            type = "int",
            defaultValue = "0",
            flags = 264
        )
    }
)
public class BModuleWizardSerializedDevice extends BComponent
{

    //region ord
    public BOrd getOrd() { return (BOrd)get(ord); }
    public void setOrd(BOrd v) { set(ord, v, null); }

    // Defaults to BOrd.NULL, so a freshly created instance refers to no device until setOrd is
    // called.
    public static final Property ord = newProperty(0, BOrd.NULL, null);


    //endregion

    //region totalNewPointCount
    public int getTotalNewPointCount() { return getInt(totalNewPointCount); }
    // No check keeps these counts non-negative. Unlike the summary's clamped getters, a negative
    // value passed in here is stored as it is.
    public void setTotalNewPointCount(int v) {
        setInt(totalNewPointCount, v, null);
    }

    public static final Property totalNewPointCount = newProperty(264, 0, null);
    //endregion

    //region totalNewHistoryCount
    public int getTotalNewHistoryCount() { return getInt(totalNewHistoryCount); }
    public void setTotalNewHistoryCount(int v) {
        setInt(totalNewHistoryCount, v, null);
    }

    public static final Property totalNewHistoryCount = newProperty(264, 0, null);
    //endregion

    //region totalNewScheduleCount
    public int getTotalNewScheduleCount() { return getInt(totalNewScheduleCount); }
    public void setTotalNewScheduleCount(int v) {
        setInt(totalNewScheduleCount, v, null);
    }

    public static final Property totalNewScheduleCount = newProperty(264, 0, null);
    //endregion
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BModuleWizardSerializedDevice.class);
}
