/*
 * Records one element found while scanning a strategy (a module, a leaf parameter or a structured
 * parameter) as a component, with the elements found beneath it held in its children vector. One
 * of the inner Discovery subclasses is attached through setAsModule, setAsLeafParameter or
 * setAsStructuredParameter, and each call replaces discoveredElement, so the last one wins. The
 * attached record implements the SpecParameterResolver callback interfaces. Through it the
 * resolver creates child points with makeLeafParameter or makeStructuredParameter, adds them with
 * addChildComponent and labels them with setChildDisplayName. Setting the tree element on a
 * parameter record also writes this point's reference, and facets are derived from the stored
 * value data type by setFacetsForDataType.
 */
package com.honeywell.trend.driver.core.point;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.jobs.BDiscoveredModule;
import com.honeywell.trend.driver.specs.SpecParameterResolver;
import com.honeywell.trend.driver.specs.tsom.BaseCompositeElementFamilySpec;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterArraySpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;
import com.honeywell.trend.driver.specs.tsom.TsomDataType;

import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;

/**
 * Object describing a Trend parameter instance discovered while scanning a CLS.
 *
 * When evaluating the CLS, the driver needs to be able to store information describing parameters and structures present in the CLS.
 */
@NiagaraType
@NiagaraProperties({
                       // valueDataType stores a ParameterValueType ordinal and defaults to DOUBLE;
                       // children holds the nested discovered points keyed by slot name.
                       @NiagaraProperty(
                           name = "valueDataType",
                           type = "int",
                           defaultValue = "ParameterValueType.DOUBLE.getOrdinal()"
                       ),
                       @NiagaraProperty(
                           name = "isWritable",
                           type = "boolean",
                           defaultValue = "false"),
                       @NiagaraProperty(
                           name = "children",
                           type = "BVector",
                           defaultValue = "new BVector()")
                   })
public class BDiscoveredPoint
    extends BDiscoveredModule
{
    // Null until one of the setAs methods runs; in that state getDiscoveredElement and
    // getTextTreeElement return null and setSubType does nothing. It is a plain field, not a slot,
    // so it is not part of the component's properties.
    private BDiscoveredPoint.Discovery discoveredElement;
    
    // One shared instance given by setFacetsForDataType to strings, connection strings and bit
    // strings of two to eight bits.
    private final static BFacets UNQUOTED_STRING_FACETS = BFacets.make("unquoted", true);
   
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final Property valueDataType = newProperty(0, ParameterValueType.DOUBLE.getOrdinal(), null);

    public int getValueDataType() {
        return getInt(valueDataType);
    }

    public void setValueDataType(int v) {
        setInt(valueDataType, v, null);
    }

    public static final Property isWritable = newProperty(0, false, null);

    public boolean getIsWritable() { return getBoolean(isWritable); }

    public void setIsWritable(boolean v) { setBoolean(isWritable, v, null); }

    // TODO Consider encapsulating BVector as member of this class & hiding it from consumers?
    public static final Property children = newProperty(0, new BVector(), null);

    // Entries are expected to be BDiscoveredPoint instances, because setChildDisplayName casts
    // them; addChildComponent and isParameterSlotLoaded both go through this vector.
    public BVector getChildren() { return (BVector)get(children); }

    public void setChildren(BVector v) { set(children, v, null); }
    
    /*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BDiscoveredPoint.class);
    
    public SpecParameterResolver.ResolvedStrategyItem getDiscoveredElement() { return discoveredElement; }
    
    public AbstractStrategyElement getTextTreeElement() {
        return discoveredElement != null ? discoveredElement.strategyElement : null;
    }
    
    // The module record keeps the base setTextCommsTreeElement, so unlike the parameter records it
    // does not write a point reference.
    public DiscoveredModule setAsModule(ModuleFamilySpecification familySpec, ModuleElement moduleElement) {
        DiscoveredModule module = new DiscoveredModule();
        module.setFamilySpec(familySpec);
        module.setTextCommsTreeElement(moduleElement);
        discoveredElement = module;
        
        return module;
    }
    
    // The returned record is unfilled; setParamSpec later copies label, writability, data type and
    // facets onto this point.
    public DiscoveredParameter setAsLeafParameter() {
        DiscoveredParameter parameter = new DiscoveredParameter();
        discoveredElement = parameter;
        return parameter;
    }
    
    public DiscoveredStructuredParameter setAsStructuredParameter() {
        DiscoveredStructuredParameter structuredParam = new DiscoveredStructuredParameter();        
        discoveredElement = structuredParam;
        return structuredParam;
    }
    
    // Only modules and structured parameters keep a sub type; for a leaf parameter, or before any
    // setAs call, the value is dropped.
    public void setSubType(int subType) {
        if (discoveredElement instanceof DiscoveredComposite) {
            ((DiscoveredComposite)discoveredElement).setSubType(subType);
        }
    }

    /**
     * Returns true if the given component is a control point whose Trend proxy refers to this discovered point.
     */
    public boolean is(BComponent component) {
        // Matching compares the proxy's item reference string with this point's reference, so any
        // control point whose proxy carries the same reference counts as this point; other proxy
        // types and non-points give false.
        if ((Object)component instanceof BControlPoint) {
            BControlPoint point = (BControlPoint)(Object)component;
            if (point.getProxyExt() instanceof BTrendProxyExt) {
                BTrendProxyExt proxyExt = (BTrendProxyExt)point.getProxyExt();
                return proxyExt.getTrendItemReference().equals(getPointReference());
            }
        }
        return false;
    }

    // Merges units, min, max and a fixed precision of 1 over the current facets; the new values
    // replace same-named keys, and other keys are kept.
    public void updateNumericFacets(double max, double min, BUnit unit) {
        BFacets facets = getFacets();
        facets = BFacets.make(facets,
                              BFacets.make(new String[] {"units", "min", "max", "precision"},
                                           new BIDataValue[] {unit, BDouble.make(min), BDouble.make(max), BInteger.make(1)}));
        setFacets(facets);
    }

    // Non-static base record tied to its enclosing point: the slot path, component and children
    // all come from BDiscoveredPoint.this. friendlyName is set only by setChildDisplayName on a
    // child's record and is read when labels are built.
    private abstract class Discovery
        implements SpecParameterResolver.ResolvedStrategyItem
    {
        private AbstractStrategyElement strategyElement;
        private String friendlyName;
        
        public AbstractStrategyElement getTextCommsTreeElement() { return strategyElement; }
        public void setTextCommsTreeElement(AbstractStrategyElement strategyElement) {
            this.strategyElement = strategyElement;
        }
        
        public SlotPath getSlotPath() { return BDiscoveredPoint.this.getSlotPath(); }
        public BComponent getComponent() { return BDiscoveredPoint.this; }
        /**
         * Returns the property created in this point's children vector for the new child.
         */
        public Property addChildComponent(String slotName, BComponent child) {
            return BDiscoveredPoint.this.getChildren().add(slotName, child);
        }
        
        /**
         * True when the children vector already has an entry under that slot name.
         */
        public boolean isParameterSlotLoaded(String slotName) {
            return BDiscoveredPoint.this.getChildren().get(slotName) != null;
        }
        
        /**
         * Creates a fresh point with module type USR and a leaf record, attached to nothing.
         * getComponent on the returned record gives back that point for addChildComponent. Its
         * label, writability and facets stay at their defaults until setParamSpec is called.
         */
        public SpecParameterResolver.ResolvedLeafParameter makeLeafParameter() {                
            BDiscoveredPoint discoveredPoint = new BDiscoveredPoint();
            discoveredPoint.setModuleType("USR");
            
            DiscoveredParameter paramElement = discoveredPoint.setAsLeafParameter();
            return paramElement;
        }
        
        /**
         * Structured points are set up here as read-only, with the STRUCTURED data type and null
         * facets, because their setParamSpec only stores the spec and derives nothing.
         */
        public SpecParameterResolver.ResolvedStructuredParameter makeStructuredParameter() {                
            BDiscoveredPoint discoveredPoint = new BDiscoveredPoint();
            discoveredPoint.setModuleType("USR");
            discoveredPoint.setValueDataType(ParameterValueType.STRUCTURED.getOrdinal());
            discoveredPoint.setFacets(BFacets.NULL);
            discoveredPoint.setIsWritable(false);
            DiscoveredStructuredParameter structureElement = discoveredPoint.setAsStructuredParameter();
            return structureElement;
        }
        
        /**
         * The child is looked up by property, so it must already be in this point's children and
         * have a record attached. The format is evaluated with a null base object, and the result
         * becomes the friendly name that formatChildLabel starts from.
         */
        public void setChildDisplayName(Property property, BFormat format, Context cx) {
            BDiscoveredPoint child = (BDiscoveredPoint)BDiscoveredPoint.this.getChildren().get(property);
            child.discoveredElement.friendlyName = format.format(null, cx);
            child.setLabel(formatChildLabel(child));
        }
        
        /**
         * Starts from the child's friendly name, or its current label, then walks up the parents.
         * It appends each discovered ancestor's friendly name in brackets and stops at the first
         * module, whose label is appended instead. Example: child Setpoint under a structured
         * parameter named Loop under a module labelled S1 gives Setpoint [Loop] [S1].
         */
        private String formatChildLabel(BDiscoveredPoint child) {
            String initialLabel = child.discoveredElement.friendlyName != null ?
                                  child.discoveredElement.friendlyName : child.getLabel();

            StringBuilder sb = new StringBuilder(initialLabel);
            
            // Parents that are not discovered points, such as the children vectors between them,
            // are passed over. Ancestors with no friendly name add nothing.
            for (BComplex comp = child.getParent(); comp != null; comp = comp.getParent()) {
                if (comp instanceof BDiscoveredPoint) {
                    BDiscoveredPoint point = (BDiscoveredPoint)comp;
                    DiscoveredModule biggestParent = (DiscoveredModule)(point.discoveredElement instanceof DiscoveredModule ? point.discoveredElement : null);
                    
                    if (biggestParent != null) {
                        sb.append(" [").append(point.getLabel()).append(']');
                        break;
                    }
                    else {
                        if (point.discoveredElement.friendlyName != null) {
                            sb.append(" [").append(point.discoveredElement.friendlyName).append(']');
                        }
                    }
                }
            }
            
            return sb.toString();
        }
    }
    
    // Shared by modules and structured parameters; both report every leaf and structured
    // sub-parameter as enabled, so no spec entry is filtered out at this level.
    private abstract class DiscoveredComposite
        extends Discovery
    {
        /**
         * Stays -1 until setSubType is called.
         */
        private int subType = -1;
        private BaseCompositeElementFamilySpec familySpec;

        public BaseCompositeElementFamilySpec getFamilySpec() { return familySpec; }
        public void setFamilySpec(BaseCompositeElementFamilySpec familySpec) { this.familySpec = familySpec; }
        
        public int getSubType() { return subType; }
        public void setSubType(int subType) { this.subType = subType; }

        public boolean isLeafParameterEnabled(ParameterSpecification paramSpec) { return true;}
        public boolean isStructuredParameterEnabled(ParameterSpecification subParamSpec, int subType) { return true;}
    }
    
    // Adds nothing to the composite; it carries the ResolvedModule interface, and formatChildLabel
    // uses its presence to find where a label ends.
    private class DiscoveredModule
        extends DiscoveredComposite
        implements SpecParameterResolver.ResolvedModule
    {
    }
    
    private class DiscoveredStructuredParameter
        extends DiscoveredComposite
        implements SpecParameterResolver.ResolvedStructuredParameter
    {
        private ParameterSpecification paramSpec;
        
        /**
         * Besides storing the element, rebuilds this point's reference from the element's
         * ancestry, so the reference is only set once the tree element has been given.
         */
        public void setTextCommsTreeElement(AbstractStrategyElement strategyElement) {
            super.setTextCommsTreeElement(strategyElement);
            BDiscoveredPoint.this.setPointReference(getPointReferenceForStrategyElement(strategyElement));
        }
        
        public void setParamSpec(ParameterSpecification paramSpec) { this.paramSpec = paramSpec; }
        public ParameterSpecification getParamSpec() { return paramSpec; }        
    }
    
    private class DiscoveredParameter
        extends Discovery
        implements SpecParameterResolver.ResolvedLeafParameter
    {
        private ParameterArraySpecification arraySpec;
        private ParameterSpecification paramSpec;
        
        /**
         * Copies spec details onto the point: the type name becomes the label, writability is the
         * inverse of read-only, and facets are rebuilt from the data type. The TSOM data type
         * ordinal stored in valueDataType is read back by setFacetsForDataType as a
         * ParameterValueType ordinal.
         */
        public void setParamSpec(ParameterSpecification paramSpec) {
            this.paramSpec = paramSpec;
            
            BDiscoveredPoint bdPoint = BDiscoveredPoint.this;
            bdPoint.setLabel(paramSpec.getTypeName());
            bdPoint.setIsWritable(!paramSpec.isReadOnly());
            TsomDataType tsomDataType = TsomDataType.fromOrdinalValue(paramSpec.getDataType());
            bdPoint.setValueDataType(tsomDataType.getOrdinal());
            bdPoint.setFacetsForDataType();

        }
        public ParameterSpecification getParamSpec() { return paramSpec; }
        
        /**
         * As for structured parameters, setting the element also rewrites this point's reference
         * from the element's ancestry.
         */
        public void setTextCommsTreeElement(AbstractStrategyElement strategyElement) {
            super.setTextCommsTreeElement(strategyElement);
            BDiscoveredPoint.this.setPointReference(getPointReferenceForStrategyElement(strategyElement));
        }
        
        public void setArraySpec(ParameterArraySpecification arraySpec) { this.arraySpec = arraySpec; }
        public ParameterArraySpecification getArraySpec() { return arraySpec; }
        /**
         * A leaf counts as an array exactly when an array spec has been set.
         */
        public boolean isArray() { return arraySpec != null; }
    }
    
    /**
     * Builds the point reference by nesting the names of the element and its ancestors,
     * e.g. {@code outer(inner(element))}, stopping at the tree root.
     */
    public static String getPointReferenceForStrategyElement(AbstractStrategyElement discoveredElement) {
        StringBuilder sb = new StringBuilder();

        AbstractStrategyElement element = discoveredElement;
        
        // Each pass after the first wraps the text built so far in parentheses and puts the
        // ancestor's name in front. Example: element A under B under C, whose parent is the root,
        // gives A, then B(A), then C(B(A)). Names come from getFullNameAndItemIndex, and the
        // do-while always includes the starting element.
        do {
            if (element != discoveredElement) {
                sb.insert(0, '(');
            }
            
            sb.insert(0, element.getFullNameAndItemIndex());
            
            if (element != discoveredElement) {
                sb.append(')');
            }

            element = element.getParent();
        } while (element != null && !(element instanceof StrategyElementTreeRoot));
        
        return sb.toString();
    }
    
    // Called by setParamSpec after the data type is stored; valueDataType must hold a
    // ParameterValueType ordinal.
    public void setFacetsForDataType() {
        ParameterValueType valueType = ParameterValueType.fromOrdinalValue(getValueDataType());
        
        switch (valueType) {
            // Doubles get numeric facets with two decimal places, unlike the precision of 1 that
            // updateNumericFacets sets.
            case DOUBLE : {
                setFacets(BFacets.makeNumeric(2));
                break;
            }
            case LONG_INT : {
                setFacets(BFacets.makeInt());
                break;
            }
            case BIT_STRING_1_BIT : {
                setFacets(BFacets.makeBoolean());
                break;
            }
            case UNQUOTED_STRING :
            case CONNECTION_STRING :
            case BIT_STRING_2_BITS :
            case BIT_STRING_3_BITS :
            case BIT_STRING_4_BITS :
            case BIT_STRING_5_BITS :
            case BIT_STRING_6_BITS :
            case BIT_STRING_7_BITS :
            case BIT_STRING_8_BITS : {
                setFacets(UNQUOTED_STRING_FACETS);
                break;
            }
            // Covers STRUCTURED and any other type not listed, leaving the point with null facets.
            default : {
                setFacets(BFacets.NULL);
                break;
            }
        }
    }

    @Override
    public BIcon getIcon() {
        // Icon follows the module type, so points made by makeLeafParameter and
        // makeStructuredParameter show the icon for USR.
        return TrendUtil.getIconForModuleType(getModuleType());
    }
}
