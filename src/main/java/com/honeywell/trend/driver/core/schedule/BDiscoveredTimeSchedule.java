package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.core.jobs.BDiscoveredModule;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BNumber;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * @see {@link BDiscoveredModule}
 * 
 */
@NiagaraType
@NiagaraProperties
({
  @NiagaraProperty
  (
    name="dataType", 
    type="int", 
    defaultValue="BOOLEAN_SCHEDULE_SUBTYPE"
  ),
  @NiagaraProperty
  (
    name="stateCategory", 
    type="int", 
    defaultValue="-1"
  )
})
public class BDiscoveredTimeSchedule
  extends BDiscoveredModule
{
  /*+ ------------------------------------------------------------
    BEGIN GENERATED CODE - DO NOT EDIT BELOW THIS LINE!!!    
    ------------------------------------------------------------ */

  // Attribute definitions.
  public static final int BOOLEAN_SCHEDULE_SUBTYPE = 0;
  public static final int ENUM_SCHEDULE_SUBTYPE = 1;
  public static final int NUMERIC_SCHEDULE_SUBTYPE = 2;

  public static final Property dataType = newProperty(0, 0, null);

  public int getDataType() {
    return getInt(dataType);
  }

  public void setDataType(int v) {
    setInt(dataType, v, null);
  }

  public static final Property stateCategory = newProperty(0, -1, null);

  public int getStateCategory() {
    return getInt(stateCategory);
  }

  public void setStateCategory(int v) {
    setInt(stateCategory, v, null);
  }

  // Type definition.
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDiscoveredTimeSchedule.class);

  public boolean is(BComponent comp) {
    // Find (possible underlying component)...
    BComponent ext = (BComponent) comp.get("ext");
    if (ext == null) {
      ext = comp;
    }
    String compItemType = ((BString) ext.get("itemType")).getString();
    int compItemNumber = ((BNumber) ext.get("itemNumber")).getInt();
    return ((compItemType.equals(this.getModuleType())) && compItemNumber == this.getModuleNumber());
  }

} //BDiscoveredTimeSchedule
