package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.specs.SpecParameterResolver;
import com.honeywell.trend.driver.specs.tsom.BaseCompositeElementFamilySpec;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.virtual.BVirtualComponent;

/**
 * Base class for virtual nodes representing composite parameters.
 */
@NiagaraType
@NiagaraProperty(name = "labelSpecId", type = "int", defaultValue = "-1", flags = 7)
public abstract class BTrendVirtualCompositeComponent extends BVirtualComponent implements SpecParameterResolver.ResolvedCompositeItem {

    private AbstractStrategyElement strategyElement;

    private BaseCompositeElementFamilySpec familySpec;
    private int subtype = -1;
    /*+ **********************************************************************
     * DO NOT EDIT OR REMOVE THIS COMMENT! / @formatter:off
     ****************************************************************************/

    //////////////////////////////////////////////////////////////////
    // labelSpecId
    //////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code labelSpecId} property.
     * @see #getLabelSpecId
     * @see #setLabelSpecId
     */
    public static final Property labelSpecId = newProperty(7, -1, null);

    /**
     * Get the {@code labelSpecId} property.
     * @see #labelSpecId
     */
    public int getLabelSpecId() { return getInt(labelSpecId); }

    /**
     * Set the {@code labelSpecId} property.
     * @see #labelSpecId
     */
    public void setLabelSpecId(int v) { setInt(labelSpecId, v, null); }

    //////////////////////////////////////////////////////////////////
    // Type
    //////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTrendVirtualCompositeComponent.class);

    /*+ **********************************************************************
     * DO NOT EDIT OR REMOVE THIS COMMENT! / @formatter:on
     ****************************************************************************/

    /*+ ************************************************************************
     * BEGIN EDITABLE CODE BLOCK -- BTrendVirtualCompositeComponent
     ****************************************************************************/

    @Override
    public BaseCompositeElementFamilySpec getFamilySpec() { return familySpec; }
    @Override
    public void setFamilySpec(BaseCompositeElementFamilySpec familySpec) {
        this.familySpec = familySpec;
        this.setLabelSpecId(familySpec.getLabelParameterSpecIndex());
    }

    /**
     * @return the sub type.
     */
    @Override
    public int getSubType() {
        return subtype;
    }

    /**
     * Set the sub type.
     *
     * @param subtype The sub type to set.
     */
    @Override
    public void setSubType(int subtype)
    {
        this.subtype = subtype;
    }

    @Override
    public AbstractStrategyElement getTextCommsTreeElement() { return strategyElement; }
    @Override
    public void setTextCommsTreeElement(AbstractStrategyElement strategyElement) {
        this.strategyElement = strategyElement;
    }

    // Builds the filter path: the name and subtype of each enclosing structured
    // parameter, outermost first, followed by the given path elements.
    protected List<FilterParamPathElement> getParamPathForFilter(FilterParamPathElement... initialPath) {

        if (this instanceof BTrendVirtualModule && initialPath.length == 1) {
            return Arrays.asList(initialPath);
        }

        final ArrayList<FilterParamPathElement> path = new ArrayList<>();
        for (int i = initialPath.length - 1; i >= 0; i--) {
            path.add(initialPath[i]);
        }

        BComplex comp = this;
        while (comp instanceof BTrendVirtualStructuredParameter) {
            final BTrendVirtualStructuredParameter param = (BTrendVirtualStructuredParameter)comp;
            path.add(new FilterParamPathElement(param.getParamSpec().getTextName(), param.getSubType()));
            comp = comp.getParent();
        }

        Collections.reverse(path);
        return path;
    }

    /*+ ************************************************************************
     * END EDITABLE CODE BLOCK
     ****************************************************************************/

    /*+ ************************************************************************
     * BEGIN EDITABLE CODE BLOCK -- Trend virtual gateway composite component implementation
     ****************************************************************************/

    protected abstract BTrendVirtualModule getVirtualModule();

    //////////////////////////////////////////////////////////
    // ResolvedCompositeItem interface
    //////////////////////////////////////////////////////////

    @Override
    public BComponent getComponent() { return this; }

    @Override
    public boolean isParameterSlotLoaded(String slotName) {
        return get(slotName) != null;
    }

    @Override
    public SpecParameterResolver.ResolvedLeafParameter makeLeafParameter() { return new BTrendVirtualParameter(); }

    @Override
    public SpecParameterResolver.ResolvedStructuredParameter makeStructuredParameter() { return new BTrendVirtualStructuredParameter(); }

    @Override
    public Property addChildComponent(String slotName, BComponent child) { return add(slotName, child, 2); }

    @Override
    public void setChildDisplayName(Property property, BFormat format, Context cx) { setDisplayName(property, format, cx); }

    @Override
    public boolean isLeafParameterEnabled(ParameterSpecification paramSpec) {

        final BBaseTrendVirtualGateway gateway = (BBaseTrendVirtualGateway)getVirtualGateway();
        final BPrimaryDeviceClassEnum deviceClass = gateway.getDeviceClass();
        List<FilterParamPathElement> path = getParamPathForFilter(new FilterParamPathElement(paramSpec.getTextName()));

        BTrendVirtualModule module = getVirtualModule();
        return VirtualPointFilterCollection.getInstance().isEnabled(
                deviceClass,
                module.getModuleFamilyIdentifier(),
                module.getSubType(),
                path,
                false);
    }

    @Override
    public boolean isStructuredParameterEnabled(ParameterSpecification paramSpec, int subType) {

        final BBaseTrendVirtualGateway gateway = (BBaseTrendVirtualGateway)getVirtualGateway();
        final BPrimaryDeviceClassEnum deviceClass = gateway.getDeviceClass();
        List<FilterParamPathElement> path = getParamPathForFilter(new FilterParamPathElement(paramSpec.getTextName(), subType));

        BTrendVirtualModule module = getVirtualModule();
        return VirtualPointFilterCollection.getInstance().isEnabled(
                deviceClass,
                module.getModuleFamilyIdentifier(),
                module.getSubType(),
                path,
                false);
    }

    /*+ ************************************************************************
     * END EDITABLE CODE BLOCK
     ****************************************************************************/
}
