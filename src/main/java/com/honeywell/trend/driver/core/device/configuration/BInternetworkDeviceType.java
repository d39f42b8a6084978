/*
 * Frozen enum of internetwork device kinds, plus a classifier that derives the kind from an
 * overview response. The classifier first switches on the firmware major version. Some majors are
 * then split further by the minor version or by the device-dependent character. Any combination
 * that is not recognised yields unknown. The result feeds BNetworkTechnology.getTechnologyForInc.
 */
package com.honeywell.trend.driver.core.device.configuration;

import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraEnum(
  range = { 
    @Range(value="unknown", ordinal=BInternetworkDeviceType.UNKNOWN),
    @Range(value="inc", ordinal=BInternetworkDeviceType.INC),
    @Range(value="inc2", ordinal=BInternetworkDeviceType.INC_2),
    @Range(value="linc", ordinal=BInternetworkDeviceType.LINC),
    @Range(value="lonworksVirtualInc", ordinal=BInternetworkDeviceType.LONWORKS_VIRTUAL_INC),
    @Range(value="einc", ordinal=BInternetworkDeviceType.EINC),
    @Range(value="topsTonnVirtualInc", ordinal=BInternetworkDeviceType.TOPS_TONN_VIRTUAL_INC),
    @Range(value="topsBacnetVirtualInc", ordinal=BInternetworkDeviceType.TOPS_BACNET_VIRTUAL_INC),
    @Range(value="topsGenericVirtualInc", ordinal=BInternetworkDeviceType.TOPS_GENERIC_VIRTUAL_INC),
    @Range(value="topsLogicOneVirtualInc", ordinal=BInternetworkDeviceType.TOPS_LOGIC_ONE_VIRTUAL_INC),
    @Range(value="iqProxyInc", ordinal=BInternetworkDeviceType.IQ_PROXY_INC),
    @Range(value="iqviewProxyInc", ordinal=BInternetworkDeviceType.IQVIEW_PROXY_INC),
    @Range(value="xtend", ordinal=BInternetworkDeviceType.XTEND),
    @Range(value="binc", ordinal=BInternetworkDeviceType.BINC),
    @Range(value="iq4nc", ordinal=BInternetworkDeviceType.IQ_4NC)
  },
  defaultValue="unknown"
)
public final class BInternetworkDeviceType extends BFrozenEnum
{

  // Ordinals are not contiguous: 6, 10, 11, 13 and 14 have no entry, so values must come from
  // these constants rather than be assumed sequential.
  public static final int UNKNOWN = 0;
  public static final int INC = 1;
  public static final int INC_2 = 2;
  public static final int LINC = 3;
  public static final int LONWORKS_VIRTUAL_INC = 4;
  public static final int EINC = 5;
  public static final int TOPS_TONN_VIRTUAL_INC = 7;
  public static final int TOPS_BACNET_VIRTUAL_INC = 8;
  public static final int TOPS_GENERIC_VIRTUAL_INC = 9;
  public static final int TOPS_LOGIC_ONE_VIRTUAL_INC = 12;
  public static final int IQ_PROXY_INC = 15;
  public static final int IQVIEW_PROXY_INC = 16;
  public static final int XTEND = 17;
  public static final int BINC = 18;
  public static final int IQ_4NC = 19;

  public static final BInternetworkDeviceType unknown = new BInternetworkDeviceType(UNKNOWN);
  public static final BInternetworkDeviceType inc = new BInternetworkDeviceType(INC);
  public static final BInternetworkDeviceType inc2 = new BInternetworkDeviceType(INC_2);
  public static final BInternetworkDeviceType linc = new BInternetworkDeviceType(LINC);
  public static final BInternetworkDeviceType lonworksVirtualInc = new BInternetworkDeviceType(LONWORKS_VIRTUAL_INC);
  public static final BInternetworkDeviceType einc = new BInternetworkDeviceType(EINC);
  public static final BInternetworkDeviceType topsTonnVirtualInc = new BInternetworkDeviceType(TOPS_TONN_VIRTUAL_INC);
  public static final BInternetworkDeviceType topsBacnetVirtualInc = new BInternetworkDeviceType(TOPS_BACNET_VIRTUAL_INC);
  public static final BInternetworkDeviceType topsGenericVirtualInc = new BInternetworkDeviceType(TOPS_GENERIC_VIRTUAL_INC);
  public static final BInternetworkDeviceType topsLogicOneVirtualInc = new BInternetworkDeviceType(TOPS_LOGIC_ONE_VIRTUAL_INC);
  public static final BInternetworkDeviceType iqProxyInc = new BInternetworkDeviceType(IQ_PROXY_INC);
  public static final BInternetworkDeviceType iqviewProxyInc = new BInternetworkDeviceType(IQVIEW_PROXY_INC);
  public static final BInternetworkDeviceType xtend = new BInternetworkDeviceType(XTEND);
  public static final BInternetworkDeviceType binc = new BInternetworkDeviceType(BINC);
  public static final BInternetworkDeviceType iq4nc = new BInternetworkDeviceType(IQ_4NC);

  public static BInternetworkDeviceType make(int ordinal)
  {
    // Every constant shares the annotation-built range; unknown only serves as the way into it.
    return (BInternetworkDeviceType)unknown.getRange().get(ordinal, false);
  }

  public static BInternetworkDeviceType make(String tag)
  {
    return (BInternetworkDeviceType)unknown.getRange().get(tag);
  }

  private BInternetworkDeviceType(int ordinal)
  {
    super(ordinal);
  }

  public static final BInternetworkDeviceType DEFAULT = unknown;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInternetworkDeviceType.class);

  /**
   * Return the INC type from the overview response.
   * 
   * @param response the overview response
   * @return the type.
   */
  public static BInternetworkDeviceType getIncTypeFromOverviewResponse(OverviewCommsResponse response)
  {
    int major = response.getFirmwareVersionMajor();
    int minor = response.getFirmwareVersionMinor();
    // May be null, so both places that compare it check for null before unboxing, which would
    // otherwise throw NullPointerException.
    Character deviceDependantInfo = response.getDeviceDependantInformation();

    // Majors 2, 4, 6 and 7 map directly; majors 3, 5 and 8 are refined further; any other major,
    // such as 1 or 9, gives unknown.
    switch (major)
    {
      case 2:
        return inc;
      // A null device-dependent character falls through to linc.
      case 3:
        //One byte is used for two bits of information denoting whether this is either an 
        //'Installed Module Type Number'or a 'LONworks Device Number'. So 'I', or 0x49 is the 'Installed Module 
        //Type Number'.
        if (deviceDependantInfo != null && deviceDependantInfo == 0x49)
        {
          return lonworksVirtualInc;
        }
        else
        {
          return linc;
        }
      case 4:
        return einc;
      case 5:
        // Minor bands: 0 to 9, 20 to 29, 30 to 39 and 40 to 49. A minor of 10 to 19, 50 or above,
        // or a negative minor gives unknown. For example, 5.25 is iqProxyInc and 5.15 is unknown.
        if (minor >= 0 && minor <= 9) 
        {
          return lonworksVirtualInc;
        }
        else if (minor >= 20 && minor <= 29)
        {
          return iqProxyInc;
        }
        else if (minor >= 30 && minor <= 39)
        {
          return iqviewProxyInc;
        }
        else if ((minor >= 40 && minor <= 49) && deviceDependantInfo != null)
        {
          //TOPS virtual types
          switch (deviceDependantInfo)
          {
            // An unmatched character leaves the inner switch and yields unknown; a null character
            // in the 40 to 49 band also ends in unknown via the else branch.
            case 0x42: return topsBacnetVirtualInc;
            case 0x47: return topsGenericVirtualInc;
            case 0x41: return topsTonnVirtualInc;
            case 0x4E: return topsLogicOneVirtualInc;
          }
          return unknown;
        }
        else
        {
          return unknown;
        }
      case 6:
        return inc2;
      case 7:
        return xtend;
      case 8:
        // Splits at minor 10: 8.12 gives iq4nc, while 8.3 (and any negative minor) gives binc.
        if (minor >= 10)
        {
          return iq4nc;
        }
        else
        {
          return binc;
        }
      default:
        return unknown;
    }
  }
}
