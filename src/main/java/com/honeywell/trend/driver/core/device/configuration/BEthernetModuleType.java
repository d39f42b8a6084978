/*
 * Frozen enum of Ethernet module kinds with ordinals 0 to 2. getModuleName maps each kind to a
 * one-letter module name.
 */
package com.honeywell.trend.driver.core.device.configuration;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = { 
    @Range(value="unspecified", ordinal=BEthernetModuleType.UNSPECIFIED),
    @Range(value="ipNetwork", ordinal=BEthernetModuleType.IP_NETWORK),
    @Range(value="networkConnection", ordinal=BEthernetModuleType.NETWORK_CONNECTION)
  },
  defaultValue="unspecified"
)
public final class BEthernetModuleType extends BFrozenEnum
{

  public static final int UNSPECIFIED = 0;
  public static final int IP_NETWORK = 1;
  public static final int NETWORK_CONNECTION = 2;

  // These constants are the only instances; make returns one of them, so identity comparison
  // against them works.
  public static final BEthernetModuleType unspecified = new BEthernetModuleType(UNSPECIFIED);
  public static final BEthernetModuleType ipNetwork = new BEthernetModuleType(IP_NETWORK);
  public static final BEthernetModuleType networkConnection = new BEthernetModuleType(NETWORK_CONNECTION);

  public static BEthernetModuleType make(int ordinal)
  {
    // Lookup goes through the range built from the annotation; unspecified merely provides access
    // to that shared range.
    return (BEthernetModuleType)unspecified.getRange().get(ordinal, false);
  }

  public static BEthernetModuleType make(String tag)
  {
    return (BEthernetModuleType)unspecified.getRange().get(tag);
  }

  private BEthernetModuleType(int ordinal)
  {
    super(ordinal);
  }

  // Matches the annotation's defaultValue.
  public static final BEthernetModuleType DEFAULT = unspecified;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEthernetModuleType.class);

    /**
     * Return the module name for this module type.
     * @return the module name, or "?" if unspecified.
     */
    public String getModuleName()
    {
    	// Worked cases: ipNetwork (ordinal 1) gives "n", networkConnection (2) gives "a", and
    	// unspecified (0) falls to the default and gives "?".
    	switch (this.getOrdinal())
		{
		  case IP_NETWORK:
			  return "n";
		  case NETWORK_CONNECTION:
			  return "a";
		  default:
			  return "?";
		}
    }
}
