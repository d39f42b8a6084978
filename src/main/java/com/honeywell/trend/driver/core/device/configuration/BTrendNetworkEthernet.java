/*
 * Holds an Ethernet interface's configuration: instance, IP address, hostname, DHCP flag and
 * module type. updateProperitiesTo writes the discovered hostname, address and DHCP setting, then
 * renames this component's slot after the hostname. getConnectionHostOrIp uses the DHCP flag to
 * decide whether the hostname or the IP address is tried first when connecting.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrendNetworkEthernet
 * <p>
 * config type for both fixed address allocation and dhcp address allocation
 */
@NiagaraType
@NiagaraProperties
({
    // The default of -1 lies outside the 1 to 100 range of the facets, and the text fields carry
    // width facets only, so none of these properties enforces a format.
    @NiagaraProperty(name = "Instance", type = "int",
        defaultValue = "-1", flags = 329,
        facets = {
            @Facet(name = "BFacets.MIN", value = "1"),
            @Facet(name = "BFacets.MAX", value = "100"),
            @Facet(name = "BFacets.PRECISION", value = "0"),
    }),
    @NiagaraProperty(name = "ipAddress", type = "String", defaultValue = "", flags = 329,
            facets = {
                @Facet(name = "BFacets.FIELD_WIDTH", value = "16"),
            }),
    @NiagaraProperty(name = "Hostname", type = "String", defaultValue = "", flags = 329,
            facets = {
                @Facet(name = "BFacets.FIELD_WIDTH", value = "64"),
            }),
    @NiagaraProperty(name = "DynamicHostConfigurationProtocol", type = "boolean", defaultValue = "false", flags = 329),
    @NiagaraProperty(name = "moduleType", type = "BEthernetModuleType", defaultValue= "BEthernetModuleType.DEFAULT", flags = 329),
})
public class BTrendNetworkEthernet extends BTrendInterface implements BITrendNetworkInterface
{
    /**
     * Slot for the <code>Instance</code> property.
     * @see #getInstance
     * @see #setInstance
     */
    public static final Property Instance = newProperty(329, -1,
        BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, 100)), BFacets.make(BFacets.PRECISION, 0)));

    /**
     * Get the <code>Instance</code> property.
     * @see #Instance
     */
    @Override
    public int getInstance() { return getInt(Instance); }

    /**
     * Set the <code>Instance</code> property.
     * @see #Instance
     */
    public void setInstance(int v) { setInt(Instance, v, null); }

    /**
     * Slot for the <code>ipAddress</code> property.
     * @see #getIpAddress
     * @see #setIpAddress
     */
    public static final Property ipAddress = newProperty(329, "",
        BFacets.make(BFacets.FIELD_WIDTH, 16));

    /**
     * Get the <code>ipAddress</code> property.
     * @see #ipAddress
     */
    public String getIpAddress() { return getString(ipAddress); }

    /**
     * Set the <code>ipAddress</code> property.
     * @see #ipAddress
     */
    public void setIpAddress(String v) { setString(ipAddress, v, null); }

    /**
     * Slot for the <code>Hostname</code> property.
     * @see #getHostname
     * @see #setHostname
     */
    public static final Property Hostname = newProperty(329, "",
            BFacets.make(BFacets.FIELD_WIDTH, 64));

    /**
     * Get the <code>Hostname</code> property.
     * @see #Hostname
     */
    public String getHostname() { return getString(Hostname); }

    /**
     * Set the <code>Hostname</code> property.
     * @see #Hostname
     */
    public void setHostname(String v) { setString(Hostname, v, null); }

    /**
     * Slot for the <code>DynamicHostConfigurationProtocol</code> property.
     * @see #getDynamicHostConfigurationProtocol
     * @see #setDynamicHostConfigurationProtocol
     */
    public static final Property DynamicHostConfigurationProtocol = newProperty(329, false, null);

    /**
     * Get the <code>DynamicHostConfigurationProtocol</code> property.
     * @see #DynamicHostConfigurationProtocol
     */
    public boolean getDynamicHostConfigurationProtocol() { return getBoolean(DynamicHostConfigurationProtocol); }

    /**
     * Set the <code>DynamicHostConfigurationProtocol</code> property.
     * @see #DynamicHostConfigurationProtocol
     */
    public void setDynamicHostConfigurationProtocol(boolean v) { setBoolean(DynamicHostConfigurationProtocol, v, null); }

    /**
     * Slot for the <code>moduleType</code> property.
     * @see #getModuleType
     * @see #setModuleType
     */
    public static final Property moduleType =  newProperty(329, BEthernetModuleType.DEFAULT, null);

    /**
     * Get the <code>moduleType</code> property.
     * @see #moduleType
     */
    public BEthernetModuleType getModuleType() { return (BEthernetModuleType)get(moduleType); }

    /**
     * Set the <code>moduleType</code> property.
     * @see #moduleType
     */
    public void setModuleType(BEthernetModuleType v) { set(moduleType, v, null); }

    @Override
    public Type getType() { return TYPE; }
    // getType returns this single instance, which is loaded once when the class initialises.
    public static final Type TYPE = Sys.loadType(BTrendNetworkEthernet.class);

    public void updateProperitiesTo(final String hostname, final String ipAddress, final boolean dhcpAllocated)
    {
        // An empty hostname is replaced with "NA" for the slot name only; the property keeps the
        // empty value. For example, calling with hostname "" stores "" and renames the slot to
        // "NA".
        String newHostName = (hostname.length() == 0) ? "NA" : hostname;
        setHostname(hostname);
        setIpAddress(ipAddress);
        setDynamicHostConfigurationProtocol(dhcpAllocated);

        // Renaming needs a parent, so an unmounted component only gets its properties updated.
        // SlotPath.escape turns characters that are not allowed in a slot name into an escaped
        // form.
        if(isMounted())
        {
            ((BComponent) getParent()).rename(getPropertyInParent(), SlotPath.escape(newHostName));
        }
    }

    /**
     * Returns the hostname or ip address the driver should use when attempting to connect, taking into account
     * the devices dhcpAllocated setting. A null return value indicated neither has been set.
     */
    public String getConnectionHostOrIp()
    {
        // With DHCP on, the hostname is tried first and the IP address is the fallback. For
        // example, DHCP true with hostname "ctl" and any IP returns "ctl"; DHCP true with an empty
        // hostname returns the IP.
        if (getDynamicHostConfigurationProtocol())
        {
            String dhcpHostname = this.getHostname();
            if (dhcpHostname != null && dhcpHostname.length() > 0)
            {
                return dhcpHostname;
            }

            String ipAddr = this.getIpAddress();
            if (ipAddr != null && ipAddr.length() > 0)
            {
                return ipAddr;
            }
        }
        else
        {
            // With DHCP off, the order is reversed: a non-empty IP address wins, and the hostname
            // is used only when the IP is empty.
            String ipAddr = this.getIpAddress();
            if (ipAddr != null && ipAddr.length() > 0)
            {
                return ipAddr;
            }

            String dhcpHostname = this.getHostname();
            if (dhcpHostname != null && dhcpHostname.length() > 0)
            {
                return dhcpHostname;
            }
        }

        // Both properties default to "", so an interface that has never been updated returns null.
        // After updateProperitiesTo runs, null is returned only if both values passed were empty.
        return null;
    }
}
