/*
 * Virtual component for one Trend module that holds its parameters as a composite component and
 * serves as the module that SpecParameterResolver resolves against. When the family spec is set,
 * the indexes of the family's value and unit parameters are copied into hidden, read-only,
 * transient int slots, which stay -1 until then. Because it is a module itself, it ends any upward
 * search for the owning module. Its family spec is expected to be a module family spec.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.specs.SpecParameterResolver;
import com.honeywell.trend.driver.specs.tsom.BaseCompositeElementFamilySpec;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A container to hold all parameters within a module.
 */
@NiagaraType
@NiagaraProperties({
  // All three slots are hidden and transient, so they are kept out of property sheets and are not
  // persisted; they are written by code, not by users.
  @NiagaraProperty(
    name = "facets",
    type = "BFacets",
    defaultValue = "BFacets.DEFAULT",
    flags = Flags.HIDDEN | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "valueSpecId",
    type = "int",
    defaultValue = "-1",
    flags = Flags.HIDDEN | Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "unitsSpecId",
    type = "int",
    defaultValue = "-1",
    flags = Flags.HIDDEN | Flags.READONLY | Flags.TRANSIENT
  )
})
public class BTrendVirtualModule
  extends BTrendVirtualCompositeComponent implements SpecParameterResolver.ResolvedModule
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Property "facets"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code facets} property.
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(Flags.HIDDEN | Flags.TRANSIENT, BFacets.DEFAULT, null);

  /**
   * Get the {@code facets} property.
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

////////////////////////////////////////////////////////////////
// Property "valueSpecId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code valueSpecId} property.
   * @see #getValueSpecId
   * @see #setValueSpecId
   */
  public static final Property valueSpecId = newProperty(Flags.HIDDEN | Flags.READONLY | Flags.TRANSIENT, -1, null);

  /**
   * Get the {@code valueSpecId} property.
   * @see #valueSpecId
   */
  public int getValueSpecId() { return getInt(valueSpecId); }

  /**
   * Set the {@code valueSpecId} property.
   * @see #valueSpecId
   */
  public void setValueSpecId(int v) { setInt(valueSpecId, v, null); }

////////////////////////////////////////////////////////////////
// Property "unitsSpecId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code unitsSpecId} property.
   * @see #getUnitsSpecId
   * @see #setUnitsSpecId
   */
  public static final Property unitsSpecId = newProperty(Flags.HIDDEN | Flags.READONLY | Flags.TRANSIENT, -1, null);

  /**
   * Get the {@code unitsSpecId} property.
   * @see #unitsSpecId
   */
  public int getUnitsSpecId() { return getInt(unitsSpecId); }

  /**
   * Set the {@code unitsSpecId} property.
   * @see #unitsSpecId
   */
  public void setUnitsSpecId(int v) { setInt(unitsSpecId, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendVirtualModule.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void setFamilySpec(BaseCompositeElementFamilySpec familySpec)
  {
    // The base class keeps the spec, and its value and unit parameter indexes are then mirrored in
    // the valueSpecId and unitsSpecId slots, overwriting the -1 defaults.
    super.setFamilySpec(familySpec);
    setValueSpecId(familySpec.getValueParameterSpecIndex());
    setUnitsSpecId(familySpec.getUnitParameterSpecIndex());
  }

  // A module is its own virtual module, so lookups from it need no parent walk; nested structured
  // parameters walk up until they reach this component.
  @Override
  protected BTrendVirtualModule getVirtualModule()
  {
    return this;
  }

  public String getModuleFamilyIdentifier()
  {
    // The cast requires that the spec passed to setFamilySpec was a ModuleFamilySpecification; any
    // other BaseCompositeElementFamilySpec would throw ClassCastException here.
    return ((ModuleFamilySpecification)getFamilySpec()).getFamilyIdentifier();
  }

  /**
   * Helper spy printing
   * @param out the spy writer to append data to.
   * @throws Exception if something goes wrong at spy time.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    // Prints the module's full text comms name with item index, its sub type and its family spec
    // index, then the inherited composite details.
    out.startProps("Trend Virtual Module");
    out.prop("Name", getTextCommsTreeElement().getFullNameAndItemIndex());
    out.prop("Sub Type", getSubType());
    out.prop("Family Spec Id", getFamilySpec().getSpecIndex());
    out.endProps();
    super.spy(out);
  }
}
