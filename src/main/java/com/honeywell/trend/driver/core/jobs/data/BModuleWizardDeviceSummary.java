/*
 * Carries one device's state during a module wizard run: its label and identifier, its LAN and
 * device addresses, a progress value, a stage name, and how many points, histories and schedules
 * were found compared with how many already exist. setIdentifierFromDevice fills in the addresses
 * and builds the identifier from a BTrendDevice. The three getTotalNew*Count methods derive how
 * many items would be new by subtracting the existing counts from the found counts. As a BStruct
 * its values travel together as one unit, and every stored slot uses flag mask 264.
 */
package com.honeywell.trend.driver.core.jobs.data;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;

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
        // Defaults written as "\"\"" and "\"Points\"" are Java source text, so they yield an empty
        // string and the string Points, matching the newProperty defaults below.
        @NiagaraProperty(
            name = "label",
            type = "String",
            defaultValue = "\"\"",
            flags = 264),
        @NiagaraProperty(
            name = "identifier",
            type = "String",
            defaultValue = "\"\"",
            flags = 264),
        @NiagaraProperty(
            name = "lanAddress",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "deviceAddress",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "progress",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "totalPointsFound",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "totalHistoriesFound",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "totalSchedulesFound",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "existingPointCount",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "existingHistoryCount",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "existingScheduleCount",
            type = "int",
            defaultValue = "0",
            flags = 264),
        @NiagaraProperty(
            name = "stage",
            type = "String",
            defaultValue = "\"Points\"",
            flags = 264),
    }
)
public class BModuleWizardDeviceSummary extends BStruct
{
    //region label
    public String getLabel() { return getString(label); }

    public void setLabel(String v) {
        setString(label, v, null);
    }

    public static final Property label = newProperty(264, "", null);

    //endregion

    //region identifier
    public String getIdentifier() { return getString(identifier); }

    public void setIdentifier(String v) {
        setString(identifier, v, null);
    }

    public static final Property identifier = newProperty(264, "", null);

    //endregion

    //region lanAddress
    public int getLanAddress() { return getInt(lanAddress); }

    public void setLanAddress(int v) {
        setInt(lanAddress, v, null);
    }

    public static final Property lanAddress = newProperty(264, 0, null);

    //endregion

    //region deviceAddress
    public int getDeviceAddress() { return getInt(deviceAddress); }

    public void setDeviceAddress(int v) {
        setInt(deviceAddress, v, null);
    }

    public static final Property deviceAddress = newProperty(264, 0, null);

    //endregion

    //region progress
    public int getProgress() { return getInt(progress); }
    // Stores any int without clamping; nothing here limits progress to a percentage range.
    public void setProgress(int v) { setInt(progress, v, null); }

    public static final Property progress = newProperty(264, 0, null);

    //endregion

    //region totalPointsFound
    public int getTotalPointsFound() { return getInt(totalPointsFound); }

    public void setTotalPointsFound(int v) {
        setInt(totalPointsFound, v, null);
    }

    public static final Property totalPointsFound = newProperty(264, 0, null);

    //endregion

    //region totalHistoriesFound
    public int getTotalHistoriesFound() { return getInt(totalHistoriesFound); }

    public void setTotalHistoriesFound(int v) {
        setInt(totalHistoriesFound, v, null);
    }

    public static final Property totalHistoriesFound = newProperty(264, 0, null);
    //endregion

    //region totalSchedulesFound
    public int getTotalSchedulesFound() { return getInt(totalSchedulesFound); }

    public void setTotalSchedulesFound(int v) {
        setInt(totalSchedulesFound, v, null);
    }

    public static final Property totalSchedulesFound = newProperty(264, 0, null);
    //endregion

    //region existingPointCount
    public int getExistingPointCount() { return getInt(existingPointCount); }

    public void setExistingPointCount(int v) {
        setInt(existingPointCount, v, null);
    }

    public static final Property existingPointCount = newProperty(264, 0, null);
    //endregion

    //region existingHistoryCount

    public int getExistingHistoryCount() { return getInt(existingHistoryCount); }
    public void setExistingHistoryCount(int v) {
        setInt(existingHistoryCount, v, null);
    }

    public static final Property existingHistoryCount = newProperty(264, 0, null);
    //endregion

    //region existingScheduleCount

    public int getExistingScheduleCount() { return getInt(existingScheduleCount); }
    public void setExistingScheduleCount(int v) {
        setInt(existingScheduleCount, v, null);
    }

    public static final Property existingScheduleCount = newProperty(264, 0, null);
    //endregion

    //region stage
    public String getStage() { return getString(stage); }

    public void setStage(String v) {
        setString(stage, v, null);
    }

    // Stage is a free-form string that starts as Points. No code here checks it against a fixed
    // set of names.
    public static final Property stage = newProperty(264, "Points", null);

    //endregion

    @Override public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BModuleWizardDeviceSummary.class);

    // Looks up the system and LAN through TrendUtil and the identity through the device
    // configuration, with no null checks. A null from any of those lookups therefore throws
    // NullPointerException at its first use, before the identifier is written.
    public void setIdentifierFromDevice(BTrendDevice device)
    {
        BTrendSystem system = TrendUtil.getTrendSystem(device);
        BTrendLan lan = TrendUtil.getTrendLan(device);
        BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();

        // The addresses are stored first and then read back through the getters. That way the
        // identifier is always built from exactly the values now held in lanAddress and
        // deviceAddress.
        setLanAddress(lan.getLanAddress());
        setDeviceAddress(identity.getDeviceAddress());

        // %03d pads each number to at least three digits: system id 7, LAN 12 and device 3 give
        // SITE007-L012-O003, while a value such as 1234 keeps all four digits.
        setIdentifier(String.format("SITE%03d-L%03d-O%03d", system.getTrendSystemId(), getLanAddress(), getDeviceAddress()));
    }

    // Clamps at zero so that a device already holding more points than were found reports none as
    // new. For example, found 40 and existing 12 give 28, while found 40 and existing 45 give 0
    // rather than -5.
    public int getTotalNewPointCount()
    {
        return Math.max(0, getTotalPointsFound() - getExistingPointCount());
    }

    public int getTotalNewHistoryCount()
    {
        // Same clamping rule applied to histories: a negative difference is reported as 0.
        return Math.max(0, getTotalHistoriesFound() - getExistingHistoryCount());
    }

    public int getTotalNewScheduleCount()
    {
        // Same clamping rule applied to schedules: a negative difference is reported as 0.
        return Math.max(0, getTotalSchedulesFound() - getExistingScheduleCount());
    }
}
