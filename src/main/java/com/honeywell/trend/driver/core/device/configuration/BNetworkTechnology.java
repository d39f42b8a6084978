/*
 * Frozen enum of network technologies with ordinals 0 to 4. getTechnologyForInc picks a technology
 * for an internetwork device type. Known device kinds decide the answer directly. For every other
 * kind, the device specification's dialler character decides, and unspecified is the result when
 * nothing matches.
 */
package com.honeywell.trend.driver.core.device.configuration;

import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = { 
    @Range(value="unspecified", ordinal=BNetworkTechnology.UNSPECIFIED),
    @Range(value="trendLan", ordinal=BNetworkTechnology.TREND_LAN),
    @Range(value="ethernet", ordinal=BNetworkTechnology.ETHERNET),
    @Range(value="lon", ordinal=BNetworkTechnology.LON),
    @Range(value="mstp", ordinal=BNetworkTechnology.MSTP)
  },
  defaultValue="unspecified"
)
public final class BNetworkTechnology extends BFrozenEnum
{

  public static final int UNSPECIFIED = 0;
  public static final int TREND_LAN = 1;
  public static final int ETHERNET = 2;
  public static final int LON = 3;
  public static final int MSTP = 4;

  public static final BNetworkTechnology unspecified = new BNetworkTechnology(UNSPECIFIED);
  public static final BNetworkTechnology trendLan = new BNetworkTechnology(TREND_LAN);
  public static final BNetworkTechnology ethernet = new BNetworkTechnology(ETHERNET);
  public static final BNetworkTechnology lon = new BNetworkTechnology(LON);
  public static final BNetworkTechnology mstp = new BNetworkTechnology(MSTP);

  // Lookup goes through the range shared by all constants; unspecified is only the way into it.
  public static BNetworkTechnology make(int ordinal)
  {
    return (BNetworkTechnology)unspecified.getRange().get(ordinal, false);
  }

  public static BNetworkTechnology make(String tag)
  {
    return (BNetworkTechnology)unspecified.getRange().get(tag);
  }

  private BNetworkTechnology(int ordinal)
  {
    super(ordinal);
  }

  public static final BNetworkTechnology DEFAULT = unspecified;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkTechnology.class);

  /**
   * Get the network technology for the given INC device type.  If no 
   * match is made based on the type of the INC itself, then the device 
   * dialler character is used.
   * 
   * @param incDeviceType the type of the internetwork device.
   * @param deviceModelSpec the device model specification.
   * @return the network technology.
   */
  public static BNetworkTechnology getTechnologyForInc(
    BInternetworkDeviceType incDeviceType, DeviceSpecification deviceModelSpec)
  {
    // For the listed kinds the specification is never consulted, even if it has a dialler
    // character; EINC, for instance, always gives trendLan.
    switch (incDeviceType.getOrdinal())
    {
      case BInternetworkDeviceType.INC:
      case BInternetworkDeviceType.INC_2:
      case BInternetworkDeviceType.EINC:
      case BInternetworkDeviceType.XTEND:
        return trendLan;
      case BInternetworkDeviceType.LINC:
      case BInternetworkDeviceType.LONWORKS_VIRTUAL_INC:
        return lon;
      case BInternetworkDeviceType.IQ_PROXY_INC:
      case BInternetworkDeviceType.IQVIEW_PROXY_INC:
        return ethernet;
      // Covers unknown, the TOPS virtual kinds, binc and iq4nc; for these the answer depends only
      // on the specification.
      default:
        // Try to get return based on dialler character
        if (deviceModelSpec != null && deviceModelSpec.hasDiallerCharacter())
        {
          // 'E' gives ethernet, 'T' gives trendLan, and either 'M' or 'm' gives mstp; any other
          // character leaves the switch. For example, binc with dialler 'm' gives mstp.
          switch (deviceModelSpec.getDiallerCharacter())
          {
	          case 'E':
	            return ethernet;
	          case 'T':
	            return trendLan;
	          case 'M':
	          case 'm':
	            return mstp;
          }
        }
        // Reached when the specification is null, has no dialler character, or has one not listed
        // above; binc with a null specification therefore gives unspecified.
        return unspecified;
    }
  }
}
