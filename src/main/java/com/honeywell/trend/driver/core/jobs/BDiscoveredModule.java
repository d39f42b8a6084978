/*
 * Defines an abstract Niagara component that holds the shared properties of a discovered module: a
 * type string, a number, a point reference, a label, value facets and an icon. Each property has a
 * static slot with typed getters and setters. Two helpers build display names from the type and
 * number. Only subclasses can be created, because the class is abstract and its constructor is
 * protected.
 */
package com.honeywell.trend.driver.core.jobs;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The abstract parent NiagaraType for discovered modules.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "moduleType",
                type = "String",
                defaultValue = "?"
        ),
        @NiagaraProperty(
                name = "moduleNumber",
                type = "int",
                defaultValue = "0"
        ),
        @NiagaraProperty(
                name = "pointReference",
                type = "String",
                defaultValue = "?"
        ),
        @NiagaraProperty(
                name = "label",
                type = "String",
                defaultValue = ""
        ),
        @NiagaraProperty(
                name = "facets",
                type = "BFacets",
                defaultValue = "makeDefaultFacets()"
        ),
        @NiagaraProperty(
                name = "icon",
                type = "BIcon",
                defaultValue = "BIcon.DEFAULT"
        )
})
public abstract class BDiscoveredModule
        extends BComponent {
    
    /*@formatter:off*/

    /**
     * Slot for the {@code moduleType} property.
     */
    public static final Property moduleType = newProperty(0, "?", null);
    
    public String getModuleType() { return getString(moduleType); }
    
    public void setModuleType(String v) { setString(moduleType, v, null); }
    
    /**
     * Slot for the {@code moduleNumber} property.
     */
    public static final Property moduleNumber = newProperty(0, 0, null);
    
    public int getModuleNumber() { return getInt(moduleNumber); }
    
    public void setModuleNumber(int v) { setInt(moduleNumber, v, null); }
    
    /**
     * Slot for the {@code pointReference} property.
     */
    public static final Property pointReference = newProperty(0, "?", null);
    
    public String getPointReference() { return getString(pointReference); }
    
    public void setPointReference(String v) { setString(pointReference, v, null); }
    
    /**
     * Slot for the {@code label} property.
     */
    public static final Property label = newProperty(0, "", null);
    
    public String getLabel() { return getString(label); }
    
    public void setLabel(String v) { setString(label, v, null); }
    
    /**
     * Slot for the {@code facets} property.
     */
    public static final Property facets = newProperty(0, makeDefaultFacets(), null);
    
    public BFacets getFacets() { return (BFacets) get(facets); }
    
    public void setFacets(BFacets v) { set(facets, v, null); }
    
    /**
     * Slot for the {@code icon} property.
     */
    public static final Property icon = newProperty(0, BIcon.DEFAULT, null);
    
    public BIcon getIcon() { return (BIcon) get(icon); }
    
    public void setIcon(BIcon v) { set(icon, v, null); }
    
    /*@formatter:on*/
    
    @Override
    public Type getType() { return TYPE; }
    
    public static final Type TYPE = Sys.loadType(BDiscoveredModule.class);
    
    // Protected and empty. Every property starts at its slot default ("?", 0, "", numeric facets,
    // the default icon) until a subclass or caller sets it.
    protected BDiscoveredModule() {
        
    }
    
    // Appends the number to the type only when it is positive. For type "A", number 5 gives "A5".
    // Number 0 or any negative number gives "A" alone.
    public String getModuleName() {
        return (getModuleNumber() > 0 ? (getModuleType() + getModuleNumber()) : (getModuleType()));
    }
    
    // Same rule as getModuleName, but the number is zero-padded to at least four digits. Type "A"
    // with number 5 gives "A0005", and 12345 gives "A12345" because wider numbers are not cut.
    // Zero or negative gives the type alone.
    public String getFormatedName() {
        return (getModuleNumber() > 0 ? String.format("%s%04d", getModuleType(), getModuleNumber()) :
                getModuleType());
    }
    
    // Static because the facets slot initializer calls it while the class loads. Each module's
    // facets therefore start as the result of BFacets.makeNumeric().
    public static BFacets makeDefaultFacets() {
        return BFacets.makeNumeric();
    }
    
}
