/*
 * Virtual container for the modules of one module family. The gateway sets its device spec, family
 * spec and instance count before adding it. These values live in plain Java fields rather than
 * slots, so they exist only in memory and are there when the module resolver is handed this
 * component.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualComponent;

/**
 * A container to hold the modules of one module family.
 */
@NiagaraType
public class BTrendVirtualModuleFamily extends BVirtualComponent
{
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendVirtualModuleFamily.class);

//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private ModuleFamilySpecification familySpec;
  private DeviceSpecification deviceSpec;
  /**
   * Instance count for the family from the controller spec; it is 0 until setCount is called.
   */
  private int count;

  /**
   * Public no-argument constructor; the fields stay null and 0 until the setters run.
   */
  public BTrendVirtualModuleFamily()
  {
  }

  public DeviceSpecification getDeviceSpec()
  {
    return deviceSpec;
  }

  public void setDeviceSpec(DeviceSpecification deviceSpec)
  {
    this.deviceSpec = deviceSpec;
  }

  public ModuleFamilySpecification getFamilySpec()
  {
    return familySpec;
  }

  public void setFamilySpec(ModuleFamilySpecification familySpec)
  {
    this.familySpec = familySpec;
  }

  public int getCount()
  {
    return count;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  /**
   * Helper spy printing
   * @param out the spy writer to append data to.
   * @throws Exception if something goes wrong at spy time.
   */
  public void spy(SpyWriter out)
      throws Exception
  {
    out.startProps("Trend Virtual Module Family");
    // Shows the same lexicon key the gateway uses for the display name; for example, spec index 12
    // gives VirtualModuleFamily.name.12. familySpec must have been set.
    out.prop("Lexicon key", String.format("VirtualModuleFamily.name.%d", familySpec.getSpecIndex()));
    out.prop("Family Spec Name", familySpec.getFamilyName());
    out.prop("Family Spec Identifier", familySpec.getFamilyIdentifier());
    out.prop("Family Spec Id", familySpec.getSpecIndex());
    out.endProps();
    super.spy(out);
  }


}
