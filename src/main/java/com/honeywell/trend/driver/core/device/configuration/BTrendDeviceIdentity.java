/*
 * Holds a device's network identity as component properties: the address, the overview reply
 * stored as hex text, the identifier, version, device group, site GUID, MAC address and several
 * attribute strings. Edits flow outward. The validators from getPropertyValidator drop the old
 * site GUID or MAC from the system or network. changed() then registers the new value, tells the
 * device that its group changed, or schedules a history metadata refresh. getDeviceSpecification
 * decodes the stored overview and looks up a device specification.
 * getControllerModulesSpecification builds on that result. Both return null on any failure instead
 * of throwing.
 */
package com.honeywell.trend.driver.core.device.configuration;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.history.BTrendHistoryNetworkExt;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;

/**
 * The device identity structure collates all the properties relating to the network
 * identification of the device. This component describes the current value of the networking
 * WCOMMS overview.
 */
@NiagaraType
@NiagaraProperties
({
        // The default of -1 lies outside the 1 to 126 range that the facets declare, so a freshly
        // created identity holds an address that the editor itself would not accept.
        @NiagaraProperty(name = "deviceAddress", type = "int",
                defaultValue = "-1", flags = 264,
                facets = {
                        @Facet(name = "BFacets.MIN", value = "1"),
                        @Facet(name = "BFacets.MAX", value = "126"),
                        @Facet(name = "BFacets.PRECISION", value = "0"),
        }),
        // Encoded Overview WComms
        @NiagaraProperty(name = "hexEncodedWComms", type = "String",
                defaultValue = "3f3030303030303000", flags = 265),
        @NiagaraProperty(name = "deviceIdentifier", type = "String",
                defaultValue = "", flags = 265),
        @NiagaraProperty(name = "versionString", type = "String",
                defaultValue = "", flags = 265),
        @NiagaraProperty(name = "deviceGroup", type = "BPrimaryDeviceClassEnum",
                defaultValue = "BPrimaryDeviceClassEnum.Unknown", flags = 265),
        @NiagaraProperty(name = "siteGUID", type = "String",
                defaultValue = "", flags = 265),
        @NiagaraProperty(name = "macAddress", type = "String",
                defaultValue = "", flags = 265),
        @NiagaraProperty(name = "attribute2", type = "String", defaultValue = "", flags = 265),
        @NiagaraProperty(name = "attribute3", type = "String", defaultValue = "", flags = 265),
        @NiagaraProperty(name = "attribute4", type = "String", defaultValue = "", flags = 265),
        @NiagaraProperty(name = "attribute5", type = "String", defaultValue = "", flags = 265),
        @NiagaraProperty(name = "attribute6", type = "String", defaultValue = "", flags = 265),
        @NiagaraProperty(name = "attribute7", type = "String", defaultValue = "", flags = 265),
})
public class BTrendDeviceIdentity
        extends BComponent
{
    /**
     * Slot for the <code>deviceAddress</code> property.
     */
    public static final Property deviceAddress = newProperty(264,-1,
            BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, 126)), BFacets.make(BFacets.PRECISION, 0)));

    /**
     * @return the value of the <code>deviceAddress</code> property.
     * @see #deviceAddress
     */
    public int getDeviceAddress()
    {
        return getInt(deviceAddress);
    }

    /**
     * Set the <code>deviceAddress</code> property.
     *
     * @see #deviceAddress
     */
    public void setDeviceAddress(int v)
    {
        setInt(deviceAddress, v, null);
    }

    /**
     * Slot for the <code>hexEncodedWComms</code> property.
     */
    public static final Property hexEncodedWComms = newProperty(265,
            "3f3030303030303000",
            null);

    /**
     * @return the value of the <code>hexEncodedWComms</code> property.
     * @see #hexEncodedWComms
     */
    public String getHexEncodedWComms()
    {
        // The value is hex text for the raw overview bytes, not the overview string itself;
        // getDeviceSpecification converts it back to bytes and decodes them as UTF-8 before any
        // field is parsed.
        return getString(hexEncodedWComms);
    }

    /**
     * Set the <code>hexEncodedWComms</code> property.
     *
     * @see #hexEncodedWComms
     */
    public void setHexEncodedWComms(String v)
    {
        // changed() has no case for this property, so a new value reaches only super.changed; it
        // is read again only when a specification is looked up.
        setString(hexEncodedWComms, v, null);
    }

    /**
     * Slot for the <code>deviceIdentifier</code> property.
     */
    public static final Property deviceIdentifier = newProperty(265,
            "",
            null);

    /**
     * @return the value of the <code>deviceIdentifier</code> property.
     * @see #deviceIdentifier
     */
    public String getDeviceIdentifier()
    {
        return getString(deviceIdentifier);
    }

    /**
     * Set the <code>deviceIdentifier</code> property.
     *
     * @see #deviceIdentifier
     */
    public void setDeviceIdentifier(String v)
    {
        setString(deviceIdentifier, v, null);
    }

    /**
     * Slot for the <code>versionString</code> property.
     */
    public static final Property versionString = newProperty(265,
            "",
            null);

    /**
     * @return the value of the <code>versionString</code> property.
     * @see #versionString
     */
    public String getVersionString()
    {
        // getControllerModulesSpecification passes this string, together with the device
        // specification's index, to pick the controller specification, so a stale version can
        // select a different controller spec for the same device type.
        return getString(versionString);
    }

    /**
     * Set the <code>versionString</code> property.
     *
     * @see #versionString
     */
    public void setVersionString(String v)
    {
        setString(versionString, v, null);
    }

    /**
     * Slot for the <code>deviceGroup</code> property.
     */
    public static final Property deviceGroup = newProperty(265,
            BPrimaryDeviceClassEnum.Unknown,
            null);

    /**
     * @return the value of the <code>deviceGroup</code> property.
     * @see #deviceGroup
     */
    public BPrimaryDeviceClassEnum getDeviceGroup()
    {
        // A value of Unknown makes getDeviceSpecification, and therefore
        // getControllerModulesSpecification, return null without parsing the overview at all.
        return (BPrimaryDeviceClassEnum)get(deviceGroup);
    }

    /**
     * Set the <code>deviceGroup</code> property.
     *
     * @see #deviceGroup
     */
    public void setDeviceGroup(BPrimaryDeviceClassEnum v)
    {
        set(deviceGroup, v, null);
    }

    /**
     * Slot for the <code>siteGUID</code> property.
     */
    public static final Property siteGUID = newProperty(265,
            "",
            null);

    /**
     * @return the value of the <code>siteGUID</code> property.
     * @see #siteGUID
     */
    public String getSiteGUID()
    {
        return getString(siteGUID);
    }

    /**
     * Set the <code>siteGUID</code> property.
     *
     * @see #siteGUID
     */
    public void setSiteGUID(String v)
    {
        // On a mounted identity in a running station, the change reaches changed(), which adds the
        // new GUID to the system and asks the system to update its site GUIDs.
        setString(siteGUID, v, null);
    }

    /**
     * Slot for the <code>macAddress</code> property.
     */
    public static final Property macAddress = newProperty(265, "", null);

    /**
     * @return the value of the <code>macAddress</code> property.
     * @see #macAddress
     */
    public String getMacAddress()
    {
        return getString(macAddress);
    }

    /**
     * Set the <code>macAddress</code> property.
     *
     * @see #macAddress
     */
    public void setMacAddress(String v)
    {
        // On a mounted identity in a running station, changed() registers the owning device under
        // the new MAC with the network; the validator removes the old entry.
        setString(macAddress, v, null);
    }

    /**
     * Slot for the <code>attribute2</code> property.
     */
    public static final Property attribute2 = newProperty(265, "", null);

    /**
     * @return the value of the <code>attribute2</code> property.
     * @see #attribute2
     */
    public String getAttribute2()
    {
        return getString(attribute2);
    }

    /**
     * Set the <code>attribute2</code> property.
     *
     * @see #attribute2
     */
    public void setAttribute2(String v)
    {
        // This attribute, like deviceIdentifier and attribute3 to attribute7, is matched by
        // isAttributeProperty, so changing it schedules a history metadata update for the owning
        // device.
        setString(attribute2, v, null);
    }

    /**
     * Slot for the <code>attribute3</code> property.
     */
    public static final Property attribute3 = newProperty(265, "", null);

    /**
     * @return the value of the <code>attribute3</code> property.
     * @see #attribute3
     */
    public String getAttribute3()
    {
        return getString(attribute3);
    }

    /**
     * Set the <code>attribute3</code> property.
     *
     * @see #attribute3
     */
    public void setAttribute3(String v)
    {
        setString(attribute3, v, null);
    }

    /**
     * Slot for the <code>attribute4</code> property.
     */
    public static final Property attribute4 = newProperty(265, "", null);

    /**
     * @return the value of the <code>attribute4</code> property.
     * @see #attribute4
     */
    public String getAttribute4()
    {
        return getString(attribute4);
    }

    /**
     * Set the <code>attribute4</code> property.
     *
     * @see #attribute4
     */
    public void setAttribute4(String v)
    {
        setString(attribute4, v, null);
    }

    /**
     * Slot for the <code>attribute5</code> property.
     */
    public static final Property attribute5 = newProperty(265, "", null);

    /**
     * @return the value of the <code>attribute5</code> property.
     * @see #attribute5
     */
    public String getAttribute5()
    {
        return getString(attribute5);
    }

    /**
     * Set the <code>attribute5</code> property.
     *
     * @see #attribute5
     */
    public void setAttribute5(String v)
    {
        setString(attribute5, v, null);
    }

    /**
     * Slot for the <code>attribute6</code> property.
     */
    public static final Property attribute6 = newProperty(265, "", null);

    /**
     * @return the value of the <code>attribute6</code> property.
     * @see #attribute6
     */
    public String getAttribute6()
    {
        return getString(attribute6);
    }

    /**
     * Set the <code>attribute6</code> property.
     *
     * @see #attribute6
     */
    public void setAttribute6(String v)
    {
        setString(attribute6, v, null);
    }

    /**
     * Slot for the <code>attribute7</code> property.
     */
    public static final Property attribute7 = newProperty(265, "", null);

    /**
     * @return the value of the <code>attribute7</code> property.
     * @see #attribute7
     */
    public String getAttribute7()
    {
        return getString(attribute7);
    }

    /**
     * Set the <code>attribute7</code> property.
     *
     * @see #attribute7
     */
    public void setAttribute7(String v)
    {
        setString(attribute7, v, null);
    }

    @Override
    public Type getType()
    {
        return TYPE;
    }

    // The type is loaded once when the class initialises, and getType returns this same instance
    // for every identity.
    public static final Type TYPE = Sys.loadType(BTrendDeviceIdentity.class);

    /**
     * Copy the device group, site GUID and MAC address from another identity.
     */
    public void cloneFrom(BTrendDeviceIdentity sourceIdentity)
    {
        // Only these three values are copied; the address, encoded overview, identifier, version
        // and attributes keep their current values. Each setter goes through changed(), so a clone
        // on a mounted component also re-registers the GUID and MAC.
        setDeviceGroup(sourceIdentity.getDeviceGroup());

        setSiteGUID(sourceIdentity.getSiteGUID());
        setMacAddress(sourceIdentity.getMacAddress());
    }

    /**
     * Callback after a property changes.
     */
    @Override
    public void changed(Property property, Context context)
    {
        // Every branch, including the call to super.changed, is skipped outside a running station
        // or before the component is mounted, so edits made while loading have no side effects.
        if (Sys.getStation() != null && isMounted())
        {
            if (property.equals(siteGUID))
            {
                // The system is reached by walking up from this component; if none is found, the
                // new GUID is not recorded anywhere but in this property.
                BTrendSystem systemRef = TrendUtil.getTrendSystem(this);
                if (systemRef != null)
                {
                    // The new GUID is added first and the system refresh runs after it, so the
                    // refresh already sees the new value. The old GUID was handled earlier by the
                    // siteGUID validator.
                    systemRef.addSiteGuid(BString.make(getSiteGUID())) ;
                    systemRef.updateSiteGuid() ;
                }
            }
            else if (property.equals(macAddress))
            {
                BTrendNetwork network = TrendUtil.getTrendNetwork(this) ;
                if (network != null)
                {
                    // The device is looked up again on every change instead of being cached, so
                    // the registration always names the device that currently owns this identity.
                    network.registerDeviceForMac(getMacAddress(), TrendUtil.getTrendDevice(this));
                }
            }
            else if (property.equals(deviceGroup))
            {
                BTrendDevice device = TrendUtil.getTrendDevice(this) ;
                if (device != null)
                {
                    // The device is notified after the new group is stored, so any getDeviceGroup
                    // call made during the update sees the new value.
                    device.deviceGroupUpdated();
                }
            }
            else if(isAttributeProperty(property))
            {
                final BTrendNetwork network = TrendUtil.getTrendNetwork(this);
                if (network != null)
                {
                    // The network's history extension is cast to BTrendHistoryNetworkExt; the
                    // update is only scheduled here, not run, so several attribute edits in a row
                    // each just request a refresh.
                    final BTrendHistoryNetworkExt ext = (BTrendHistoryNetworkExt)network.getHistoryNetworkExt();
                    ext.scheduleHistoryMetadataUpdate(TrendUtil.getTrendDevice(this));
                }
            }
            else
            {
                // Only properties without a case above get here, such as deviceAddress,
                // hexEncodedWComms and versionString; the handled properties do not call
                // super.changed.
                super.changed(property,context);
            }
        }
    }

    /**
     * Returns the property validator for the given property.<p>
     * Before the site GUID or MAC address is set, the current value is
     * unregistered from the system or network.
     */
    @Override
    public IPropertyValidator getPropertyValidator(Property property, Context context)
    {
        if (property.equals(siteGUID))
        {
            return
                new IPropertyValidator()
                {
                    @Override
                    public void validateSet(Validatable valid, Context cx)
                    {
                        // getExistingComplex returns the component as it is before the set
                        // applies, so getSiteGUID here still reads the old GUID that is about to
                        // be replaced.
                        final BTrendDeviceIdentity currentObj = (BTrendDeviceIdentity) valid.getExistingComplex();
                        final BTrendSystem system = TrendUtil.getTrendSystem(currentObj);
                        // The old GUID is passed to a conditional removal, and changed() adds the
                        // new one afterwards; together the two steps swap this identity's entry in
                        // the system.
                        if (system != null) system.removeSiteGuidIfNotUsed(BString.make(currentObj.getSiteGUID()));
                    }
                };
        }
        else if (property.equals(macAddress))
        {
            return
                new IPropertyValidator()
                {
                    @Override
                    public void validateSet(
                        Validatable valid, Context cx)
                    {
                        final BTrendDeviceIdentity currentObj = (BTrendDeviceIdentity) valid.getExistingComplex();
                        // The old MAC is removed here even when the new value is the same, and
                        // changed() registers the device again afterwards, so the network holds
                        // one entry per device.
                        final BTrendNetwork network = TrendUtil.getTrendNetwork(currentObj) ;
                        // always remove the current entry see #registerDeviceForMac()
                        if (network != null) network.removeDeviceForMac(currentObj.getMacAddress(), TrendUtil.getTrendDevice(currentObj));
                    }
                };
        }
        // Every other property keeps the inherited validation.
        return super.getPropertyValidator(property, context);
    }
    
    /**
     * Retrieve the controller specification embedded within the device specification for the device type (and firmware)
     * @param specs the specifications read in
     * @return  the controller spec object, or null if no valid specification could be found
     */
    public ControllerSpecification getControllerModulesSpecification(final TrendSystemModelSpecs specs)
    {
        // The catch covers the IllegalStateException that getDeviceSpecification throws when
        // unmounted, so this method never throws, and a null result cannot tell unmounted, unknown
        // group and no match apart.
        try
        {
            final DeviceSpecification ds = getDeviceSpecification(specs);
            if(ds == null)
            {
                return null;
            }
            // The device specification's index and the current version string pick the controller
            // spec; an empty Optional becomes null.
            final ControllerSpecification cs = specs.getControllerSpec(ds.getSpecIndex(), getVersionString()).orElse(null);
            return cs;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Retrieve the device specification for the device type (and firmware)
     * @param specs the specifications read in
     * @return  the device spec object, or null if the device group is unknown or no specification could be found
     */
    public DeviceSpecification getDeviceSpecification(final TrendSystemModelSpecs specs)
    {
        // Unlike getControllerModulesSpecification, this check is outside the try block, so
        // callers of this method do get the exception when the identity is unmounted.
        if(!isMounted())
        {
            throw new IllegalStateException("Can only use in when mounted!");
        }
    
        try
        {
            final BPrimaryDeviceClassEnum dgroup = getDeviceGroup();
            if(dgroup.equals(BPrimaryDeviceClassEnum.Unknown))
            {
                // An Unknown group returns before the overview is decoded, so the specification
                // lookup only runs for identities whose group has been set.
                return null;
            }
            // get the WComms overview string
            final String tcom = new String(ByteArrayUtil.hexStringToBytes(getHexEncodedWComms()), StandardCharsets.UTF_8);
            
            // pull the things we need for the device specs
            final Character typeChar = OverviewCommsResponse.getDeviceType(tcom);
            // Each OverviewCommsResponse helper parses its field from the same decoded overview
            // text; the four values are then passed together to the specification lookup.
            final Integer version = OverviewCommsResponse.getFirmwareVersionForSpecQuery(tcom);
            final Character diallerChar = OverviewCommsResponse.getDeviceDependantInformation(tcom);
            final Character subtypeChar = OverviewCommsResponse.getDeviceSubType(tcom);
            
            // find the specs
            return specs.getDeviceSpec(typeChar,version,diallerChar,subtypeChar);
        }
        catch (Exception e)
        {
            // Malformed hex text, an overview too short for the parsers, or a failing lookup all
            // end here as null rather than an exception.
            return null;
        }
    }
    
    /**
     * Check that the property present is one of the attribute properties
     * @param property the property to check
     * @return  true if and only if the given property is an attribute property
     */
    private static boolean isAttributeProperty(final Property property)
    {
        // Comparing by reference works because each Property is a single static slot object.
        // deviceIdentifier is included, so identifier edits also trigger the history metadata
        // update.
        return (property == deviceIdentifier) ||(property == attribute2) || (property == attribute3) || (property == attribute4) ||
                (property == attribute5) || (property == attribute6) || (property == attribute7);
    }
}
