/*
 * Stores a vCNC TCP/IP interface's instance, address, port number, security mode and network
 * connection as plain integer properties, with no behaviour beyond getting and setting them. Every
 * default is -1, so a new component holds values outside the ranges its facets declare until
 * someone sets them.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTrendVcncTcpIp
 * <p>
 * TCP/IP interface configuration of a vCNC.
 */
@NiagaraType
@NiagaraProperties
({
    // Instance is limited to 1 to 100, Address to 1 to 119 and PortNumber to 1 to 65535.
    // SecurityMode and networkConnection carry no facets, so any integer is accepted for them.
    @NiagaraProperty(name = "Instance", type = "int",
        defaultValue = "-1", flags = 329,
        facets = {
            @Facet(name = "BFacets.MIN", value = "1"),
            @Facet(name = "BFacets.MAX", value = "100"),
            @Facet(name = "BFacets.PRECISION", value = "0"),
    }),
    @NiagaraProperty(name = "Address", type = "int",
        defaultValue = "-1", flags = 329,
        facets = {
                @Facet(name = "BFacets.MIN", value = "1"),
                @Facet(name = "BFacets.MAX", value = "119"),
                @Facet(name = "BFacets.PRECISION", value = "0"),
        }),
    @NiagaraProperty(name = "PortNumber", type = "int",
        defaultValue = "-1", flags = 329,
        facets = {
            @Facet(name = "BFacets.MIN", value = "1"),
            @Facet(name = "BFacets.MAX", value = "65535"),
            @Facet(name = "BFacets.PRECISION", value = "0"),
    }),
    @NiagaraProperty(name = "SecurityMode", type = "int",
        defaultValue = "-1", flags = 329),
    @NiagaraProperty(name = "networkConnection", type = "int", defaultValue = "-1", flags = 329),
})
public class BTrendVcncTcpIp extends BTrendInterface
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
    public int getInstance() { return getInt(Instance); }

    /**
     * Set the <code>Instance</code> property.
     * @see #Instance
     */
    public void setInstance(int v) { setInt(Instance, v, null); }

    /**
     * Slot for the <code>Address</code> property.
     * @see #getAddress
     * @see #setAddress
     */
    public static final Property Address = newProperty(329, -1,
            BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, 119)), BFacets.make(BFacets.PRECISION, 0)));

    /**
     * Get the <code>Address</code> property.
     * @see #Address
     */
    public int getAddress() { return getInt(Address); }

    /**
     * Set the <code>Address</code> property.
     * @see #Address
     */
    public void setAddress(int v) { setInt(Address, v, null); }

    /**
     * Slot for the <code>PortNumber</code> property.
     * @see #getPortNumber
     * @see #setPortNumber
     */
    public static final Property PortNumber = newProperty(329, -1,
        BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, 1), BFacets.make(BFacets.MAX, 65535)), BFacets.make(BFacets.PRECISION, 0)));

    /**
     * Get the <code>PortNumber</code> property.
     * @see #PortNumber
     */
    public int getPortNumber() { return getInt(PortNumber); }

    /**
     * Set the <code>PortNumber</code> property.
     * @see #PortNumber
     */
    public void setPortNumber(int v) { setInt(PortNumber, v, null); }

    /**
     * Slot for the <code>SecurityMode</code> property.
     * @see #getSecurityMode
     * @see #setSecurityMode
     */
    public static final Property SecurityMode = newProperty(329, -1, null);

    /**
     * Get the <code>SecurityMode</code> property.
     * @see #SecurityMode
     */
    public int getSecurityMode() { return getInt(SecurityMode); }

    /**
     * Set the <code>SecurityMode</code> property.
     * @see #SecurityMode
     */
    public void setSecurityMode(int v) { setInt(SecurityMode, v, null); }

    /**
     * Slot for the <code>networkConnection</code> property.
     * @see #getNetworkConnection
     * @see #setNetworkConnection
     */
    public static final Property networkConnection = newProperty(329, -1, null);

    /**
     * Get the <code>networkConnection</code> property.
     * @see #networkConnection
     */
    public int getNetworkConnection() { return getInt(networkConnection); }

    /**
     * Set the <code>networkConnection</code> property.
     * @see #networkConnection
     */
    public void setNetworkConnection(int v) { setInt(networkConnection, v, null); }

    // Unlike BTrendNetworkEthernet, this class does not implement BITrendNetworkInterface, so its
    // getInstance is a plain method and not an override.
    @Override
    public Type getType() { return TYPE; }
    // getType returns this single instance, which is loaded once when the class initialises.
    public static final Type TYPE = Sys.loadType(BTrendVcncTcpIp.class);
}
