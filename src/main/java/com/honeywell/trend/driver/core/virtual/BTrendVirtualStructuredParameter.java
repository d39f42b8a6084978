/*
 * Virtual component for a structured parameter of a module that holds its nested parameters as a
 * composite component and exposes its parameter spec to SpecParameterResolver. It finds its owning
 * module by walking up the parent chain and shows its unescaped slot name as its text.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.specs.SpecParameterResolver;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A virtual component for a structured parameter of a module.
 */
@NiagaraType
public class BTrendVirtualStructuredParameter
  extends BTrendVirtualCompositeComponent implements SpecParameterResolver.ResolvedStructuredParameter
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendVirtualStructuredParameter.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private ParameterSpecification paramSpec;

  /**
   * The spec lives in a plain field, not a slot, so it is not persisted and is null until
   * setParamSpec is called.
   */
  @Override
  public ParameterSpecification getParamSpec()
  {
    return paramSpec;
  }

  @Override
  public void setParamSpec(ParameterSpecification paramSpec)
  {
    this.paramSpec = paramSpec;
  }

  /**
   * Returns the nearest BTrendVirtualModule ancestor, passing over any nested structured
   * parameters; it returns null when the component is detached or not under a module.
   */
  @Override
  protected BTrendVirtualModule getVirtualModule()
  {
    BComplex parent = getParent();
    while (parent != null)
    {
      if (parent instanceof BTrendVirtualModule)
        return (BTrendVirtualModule)parent;

      parent = parent.getParent();
    }

    return null;
  }

  @Override
  public String toString(Context cx)
  {
    // Slot names are stored escaped, so unescaping gives readable text.
    return SlotPath.unescape(getName());
  }

  /**
   * Helper spy printing
   * @param out the spy writer to append data to.
   * @throws Exception if something goes wrong at spy time.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    // Prints the full text comms name with item index before the inherited composite details.
    out.startProps("Trend Structured Parameter");
    out.prop("Name", getTextCommsTreeElement().getFullNameAndItemIndex());
    out.endProps();
    super.spy(out);
  }
}
