/*
 * Models one Trend LAN as a device folder under a Trend system, found or created by address
 * through getLanFor and holding devices whose slot names start with "O". Devices can sit directly
 * on the LAN or inside nested folders: getDeviceByAddress checks only direct children, while
 * getTrendDeviceList walks the whole subtree. Adding or removing a device updates the parent
 * system's site GUID bookkeeping, and removal also drops the network's MAC mapping. While running,
 * the LAN keeps a snapshot of its display-name map so history extensions can see each rename.
 * Request timeouts, the active timezone and the logger prefix all come from this LAN's own
 * properties, falling back to the system, then the network.
 */
package com.honeywell.trend.driver.core;

import com.honeywell.trend.driver.alarm.BTrendAlarmSourceInfo;
import com.honeywell.trend.driver.alarm.ITrendAlarmSupportProvider;
import com.honeywell.trend.driver.alarm.TrendAlarmSupport;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.ILanConstants;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.device.configuration.BInternetworkDeviceType;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.core.device.configuration.IOperatingTimezone;
import com.honeywell.trend.driver.core.history.BTrendHistoryNetworkExt;
import com.honeywell.trend.driver.core.jobs.BLanDiscoveryJob;
import com.honeywell.trend.driver.core.jobs.BUpdateDevicesJob;
import com.honeywell.trend.driver.core.ping.PingSupport;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceFolder;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BNameMap;

/**
 * A LAN network.  This is the highest level of point modeling and a good place for LAN specific configurations
 */
@NiagaraType
@NiagaraProperties({
  // The address range is 0 to 126, but the default of -1 lies outside that range, so a LAN keeps
  // -1 until getLanFor or a caller assigns a real address.
  @NiagaraProperty(
    name = "lanAddress",
    type = "int",
    defaultValue = "-1",
    flags = 328,
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.MAX", value = "126"),
      @Facet(name = "BFacets.PRECISION", value = "0")
    }
  ),
  @NiagaraProperty(
    name = "lanLabel",
    type = "String",
    defaultValue = "",
    flags = 265
  ),
  @NiagaraProperty(
    name = "Pin",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT",
    flags = 264
  ),
  @NiagaraProperty(
    name = "timezone",
    type = "BTimeZone",
    defaultValue = "BTimeZone.NULL",
    flags = 8
  ),
  @NiagaraProperty(
    name = "alarmSourceInfo",
    type = "BAlarmSourceInfo",
    defaultValue = "BTrendAlarmSourceInfo.makeDefaultLanProperty()",
    flags = 8
  ),
  @NiagaraProperty(
    name = "incType",
    type = "BInternetworkDeviceType",
    defaultValue = "BInternetworkDeviceType.DEFAULT",
    flags = 8
  ),
  @NiagaraProperty(
    name = "networkTechnology",
    type = "BNetworkTechnology",
    defaultValue = "BNetworkTechnology.DEFAULT",
    flags = 8
  ),
  @NiagaraProperty(
    name = "queueHistoryCollectionsByLan",
    type = "boolean",
    defaultValue = "false"
  )

})
@NiagaraActions({
  // Both submit actions return the ORD of the job they queue, so a caller can track it; the update
  // action takes a default BUpdateDevicesJob as its parameter.
  @NiagaraAction(
    name = "submitDeviceUpdateJob",
    parameterType = "BUpdateDevicesJob",
    defaultValue = "new BUpdateDevicesJob()",
    flags = 4,
    returnType = "BOrd"
  ),
  @NiagaraAction(
    name = "submitLanDiscoveryJob",
  flags = 4,
    returnType = "BOrd"
  ),
  @NiagaraAction(
    name = "pingAllDevices"
  ),
  @NiagaraAction(
    name = "forcePingOk",
    flags=4
  )
})
@SuppressWarnings("unused")
public final class BTrendLan extends BDeviceFolder implements ILanConstants, IOperatingTimezone, BIAlarmSource, ITrendAlarmSupportProvider
{

  // Returns the LAN with the given address under trendSystem, creating and attaching one if none
  // exists. For address 5 the new slot is "L005", its display name is "(005) LAN 5", and its
  // lanAddress is set to 5. The display name is registered before the child is added. The address
  // is set only after the add, so it is not yet set while the LAN is being parented.
  public static BTrendLan getLanFor(int lanAddress, BTrendSystem trendSystem)
  {
    if (Sys.getStation() == null) // in test env station will be null
    {
      return null;
    }

    // Checking for an existing LAN first makes repeat calls with the same address return the same
    // instance instead of adding a duplicate slot.
    BTrendLan trendLanRepresentation = trendSystem.getLan(lanAddress);

    if (trendLanRepresentation != null)
    {
      return trendLanRepresentation;
    }

    BTrendLan newTrendLan = new BTrendLan();
    // zero pad the numeric component of the slot name
    String paddedLanNumber = TextUtil.padZeros(String.valueOf(lanAddress), 3);
    String newSlotName = "L" + paddedLanNumber;
    String lanDisplayName = "(" + paddedLanNumber + ") LAN " + lanAddress;

    DisplayNameUtils.updateDisplayName(trendSystem, newSlotName, lanDisplayName);
    trendSystem.add(newSlotName, newTrendLan, 265, null);

    newTrendLan.setLanAddress(lanAddress);

    return newTrendLan;
  }


  /*
  ------------------------------------------------------------------------
  Properties
  ------------------------------------------------------------------------
   */

  // region lanAddress

  /**
   * Slot:lanAddress
   *
   * @see #getLanAddress
   * @see #setLanAddress
   */
  public static final Property lanAddress = newProperty(328, -1,
                                                        BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, 0),
                                                                                  BFacets.make(BFacets.MAX, 126)),
                                                                     BFacets.make(BFacets.PRECISION, 0)));

  /**
   * Get the {@code lanAddress} property.
   *
   * @see #lanAddress
   */
  public int getLanAddress() { return getInt(lanAddress); }

  /**
   * Set the {@code lanAddress} property.
   *
   * @see #lanAddress
   */
  public void setLanAddress(int v) { setInt(lanAddress, v, null); }

  //endregion

  //region lanLabel

  /**
   * Slot: lanLabel: used for display in the UI.
   *
   * @see #getLanLabel
   * @see #setLanLabel
   */
  public static final Property lanLabel = newProperty(265, "", null);

  /**
   * Get the {@code lanLabel} property.
   *
   * @see #lanLabel
   */
  public String getLanLabel() { return getString(lanLabel); }

  /**
   * Set the {@code lanLabel} property.
   *
   * @see #lanLabel
   */
  public void setLanLabel(String v) { setString(lanLabel, v, null); }

  //endregion


  //region pin
  //region Slot:Pin
  /**
   * Slot:Pin
   *
   * @see #getPin
   * @see #setPin
   */
  public static final Property Pin = newProperty(264, BPassword.DEFAULT, null);

  /**
   * Get the {@code Pin} property.
   *
   * @see #Pin
   */
  public BPassword getPin() { return (BPassword)get(Pin); }

  /**
   * Set the {@code Pin} property.
   *
   * @see #Pin
   */
  public void setPin(BPassword v) { set(Pin, v, null); }
  //endregion
 // endregion


  //region timezone

  /**
   * Slot: timezone: if set, presents an optional timezone override a device LAN
   *
   * @see #getTimezone
   * @see #setTimezone
   */
  public static final Property timezone = newProperty(8, BTimeZone.NULL, null);

  /**
   * Get the {@code timezone} property.
   *
   * @see #timezone
   */
  public BTimeZone getTimezone() { return (BTimeZone)get(timezone); }

  /**
   * Set the {@code timezone} property.
   *
   * @see #timezone
   */
  public void setTimezone(BTimeZone v) { set(timezone, v, null); }

  //endregion

  //region alarmSourceInfo

  /**
   * Slot: alarmSourceInfo
   *
   * @see #getAlarmSourceInfo
   * @see #setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(8, BTrendAlarmSourceInfo.makeDefaultLanProperty(), null);

  /**
   * Get the {@code alarmSourceInfo} property.
   *
   * @see #alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }

  /**
   * Set the {@code alarmSourceInfo} property.
   *
   * @see #alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  //endregion

  //region incType

  /**
   * Property is used to store the info about INC Class of the device
   * Slot: incType
   *
   * @see #getIncType
   * @see #setIncType
   */
  public static final Property incType = newProperty(8, BInternetworkDeviceType.DEFAULT, null);

  /**
   * Get the {@code incType} property.
   *
   * @see #incType
   */
  public BInternetworkDeviceType getIncType() { return (BInternetworkDeviceType)get(incType); }

  /**
   * Set the {@code incType} property.
   *
   * @see #incType
   */
  public void setIncType(BInternetworkDeviceType v) { set(incType, v, null); }
  //endregion

  //region networkTechnology

  /**
   * Slot: networkTechnology
   *
   * @see #getNetworkTechnology
   * @see #setNetworkTechnology
   */
  public static final Property networkTechnology = newProperty(8, BNetworkTechnology.DEFAULT, null);

  /**
   * Get the {@code networkTechnology} property.
   *
   * @see #networkTechnology
   */
  public BNetworkTechnology getNetworkTechnology() { return (BNetworkTechnology)get(networkTechnology); }

  /**
   * Set the {@code networkTechnology} property.
   *
   * @see #networkTechnology
   */
  public void setNetworkTechnology(BNetworkTechnology v) { set(networkTechnology, v, null); }

  //endregion

  //region queueHistoryCollectionsByLan
  public static final Property queueHistoryCollectionsByLan = newProperty(0, false, null);

  // Stored as a plain boolean property, false by default, with flags 0, unlike the other
  // properties.
  public boolean getQueueHistoryCollectionsByLan() { return getBoolean(queueHistoryCollectionsByLan); }

  public void setQueueHistoryCollectionsByLan(boolean v) { setBoolean(queueHistoryCollectionsByLan, v, null); }
  //endregion

  /*
  ------------------------------------------------------------------------
  Actions
  ------------------------------------------------------------------------
   */

  //region submitDeviceUpdateJob

  /**
   * Filter the children of the trend lan, as specified in the passed in job, and queue them up for update, pushing either
   * the device configuration, or the point configuration from the N4 db, into the iq as specified.
   *
   * @see #doSubmitDeviceUpdateJob
   */
  public static final Action submitDeviceUpdateJob = newAction(4, new BUpdateDevicesJob(), null);

  /**
   * Invoke the {@code submitDeviceUpdateJob} action.
   *
   * @see #submitDeviceUpdateJob
   */
  public BOrd submitDeviceUpdateJob(BUpdateDevicesJob parameter) { return (BOrd)invoke(submitDeviceUpdateJob, parameter, null); }

  //endregion

  //region submitLanDiscoveryJob
  /**
   * Queue up a lan discovery job to discover devices/points on this LAN.
   *
   * @see #doSubmitLanDiscoveryJob
   */
  public static final Action submitLanDiscoveryJob = newAction(4, null);

  /**
   * Invoke the {@code submitLanDiscoveryJob} action.
   *
   * @see #submitLanDiscoveryJob
   */
  public BOrd submitLanDiscoveryJob() { return (BOrd)invoke(submitLanDiscoveryJob, null, null); }
  //endregion

  //region pingAllDevices
  /**
   * Ping all devices on this lan.
   *
   * @see #doPingAllDevices
   */
  public static final Action pingAllDevices = newAction(0, null);

  /**
   * Invoke the {@code pingAllDevices} action.
   *
   * @see #pingAllDevices
   */
  public void pingAllDevices() { invoke(pingAllDevices, null, null); }
  //endregion

  //region forcePingOk
  /**
   * Force all devices on this lan to ping OK.
   *
   * @see #doForcePingOk
   */
  public static final Action forcePingOk = newAction(4, null);

  /**
   * Invoke the {@code forcePingOk} action.
   *
   * @see #forcePingOk
   */
  public void forcePingOk() { invoke(forcePingOk, null, null); }
  //endregion

  /*
  ------------------------------------------------------------------------
  Type
  ------------------------------------------------------------------------
   */

  @Override
  public Type getType() { return TYPE; }
  // Every instance shares one registered Niagara type, which getType returns.
  public static final Type TYPE = Sys.loadType(BTrendLan.class);

  // Filled in on the first getSystem call and then kept; nothing else in this class writes it.
  private BTrendSystem siteRef;

  // Built once per LAN with this LAN as its owner; getAs and ackAlarm both go through it.
  private TrendAlarmSupport as = new TrendAlarmSupport(this);

  // Holds the display-name map as of the last check, so a later change can be compared against the
  // old names. It starts as the default map and is refreshed in started.
  private BNameMap cachedDisplayNames = BNameMap.DEFAULT;

  /**
   * The slot name prefix for devices added on this LAN.
   */
  public static final String deviceNamePrefix = "O";

  /*
  ------------------------------------------------------------------------
  Methods
  ------------------------------------------------------------------------
   */

  private String loggerPrefix;


  // Returns the same alarm-support object for the LAN's whole lifetime.
  @Override
  public TrendAlarmSupport getAs()
  {
    return as;
  }

  public BTrendDevice getDeviceByAddress(short address)
  {
    return getDeviceByAddress(address, null);
  }

  // First tries the slot name "O" plus the three-digit padded address plus slotExt, for example
  // address 12 with "a" gives "O012a". That hit is used only if the device's configured address
  // matches. Otherwise it scans mounted direct children by configured address, so a renamed device
  // is still found. Devices in nested folders are not reached here, and null is returned when
  // nothing matches.
  public BTrendDevice getDeviceByAddress(short osAddr, String slotExt)
  {
    String expectedName;

    if (null == slotExt)
    {
      expectedName = deviceNamePrefix + TextUtil.padZeros(String.valueOf(osAddr), 3);
    }
    else
    {
      expectedName = deviceNamePrefix + TextUtil.padZeros(String.valueOf(osAddr), 3).concat(slotExt);
    }

    BTrendDevice device = (BTrendDevice) get(expectedName);
    // The address check guards against a slot whose name no longer matches the device's configured
    // address, for example after a re-addressing.
    if (device != null && device.getConfiguration().getIdentification().getDeviceAddress() == osAddr)
    {
      return device;
    }
    else
    {
      BTrendDevice[] devices = getChildren(BTrendDevice.class);
      for (BTrendDevice dev : devices)
      {
        if (dev.isMounted())
        {
          if (dev.getConfiguration().getIdentification().getDeviceAddress() == osAddr)
          {
            return dev;
          }
        }
      }
    }
    return null;
  }


  /**
   * Check whether the parent of this folder is allowed to be a BTrendSystem.
   */
  public final boolean isParentLegal(BComponent parent)
  {
    // A LAN may only be placed directly under a BTrendSystem.
    return parent instanceof BTrendSystem;
  }

  @Override
  public void childParented(Property property, BValue newChild, Context context)
  {
    // The superclass call runs first, so framework handling of the new child is done before the
    // site GUID is registered.
    super.childParented(property, newChild, context);

    if (newChild instanceof BTrendDevice)
    {
      BTrendSystem sys = TrendUtil.getTrendSystem(this);

      if (sys == null)
      {
        return;
      }

      // On a running system both calls are scheduled one second out as system actions, adding the
      // GUID before recomputing the site GUID. When the system is not running, the GUID is added
      // directly and no updateSiteGuid is issued.
      if (sys.isRunning())
      {
        Clock.schedule(sys, BRelTime.SECOND, BTrendSystem.addSiteGuid, BString.make(((BTrendDevice) newChild).getConfiguration().getIdentification().getSiteGUID()));
        Clock.schedule(sys, BRelTime.SECOND, BTrendSystem.updateSiteGuid, null);
      }
      else
      {
        sys.addSiteGuid(BString.make(((BTrendDevice) newChild).getConfiguration().getIdentification().getSiteGUID()));
      }
    }
  }

  @Override
  public void childUnparented(Property property, BValue oldChild, Context context)
  {
    // Mirrors childParented: the system drops the device's site GUID only if no other device still
    // uses it, then recomputes.
    super.childUnparented(property, oldChild, context);

    if (oldChild instanceof BTrendDevice)
    {
      BTrendDevice dev = (BTrendDevice) oldChild;

      BTrendSystem sys = TrendUtil.getTrendSystem(this);

      if (sys == null)
      {
        return;
      }

      if (sys.isRunning())
      {
        Clock.schedule(sys, BRelTime.SECOND, BTrendSystem.removeSiteGuidIfNotUsed, BString.make(dev.getConfiguration().getIdentification().getSiteGUID()));
        Clock.schedule(sys, BRelTime.SECOND, BTrendSystem.updateSiteGuid, null);
      }
      else
      {
        sys.removeSiteGuidIfNotUsed(BString.make(dev.getConfiguration().getIdentification().getSiteGUID()));
      }

      // Also clears the network's MAC-to-device entry for the removed device, passing the device
      // so the network can match the exact instance.
      BTrendNetwork network = TrendUtil.getTrendNetwork(this);
      network.removeDeviceForMac(((BTrendDevice) oldChild).getConfiguration().getIdentification().getMacAddress(), (BTrendDevice) oldChild);
    }
  }

  @Override
  public void started() throws Exception
  {
    // The logger prefix needs the parent system, and the display-name snapshot gives later changes
    // a baseline to compare against.
    super.started();
    formatLoggerPrefix();
    cachedDisplayNames = DisplayNameUtils.getDisplayNames(this);
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    // Each toTop call puts its agent above the previous ones. The final order is Px views first,
    // then the point viewer if it is available, then the device manager, then the discovery
    // wizard.
    AgentList al = super.getAgents(cx);

    // the last view moved to the top becomes the default one
    al.toTop("TrendN4:TrendModuleDiscoveryWizard");
    al.toTop("TrendN4:TrendDeviceManager");
    if (TrendUtil.isPointListViewAgentAvailable(al))
    {
      al.toTop("galileoPointViewer:PointViewWidget");
    }
    al.toTop(AgentFilter.is("baja:AbstractPxView"));

    return al;
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Reacts only while running, and only when the "displayNames" slot holds a BNameMap; changes
    // to other slots are ignored here.
    if (isRunning() && "displayNames".equals(property.getName()) && get(property) instanceof BNameMap)
    {
      displayNamesModified();
    }
  }

  @Override
  public void added(Property property, Context context)
  {
    super.added(property, context);
    // Adding the "displayNames" slot for the first time is handled the same way as changing it.
    if (isRunning() && "displayNames".equals(property.getName()) && get(property) instanceof BNameMap)
    {
      displayNamesModified();
    }
  }

  // Passes both the new map and the cached old map to the history network extension, which
  // compares them for BTrendDevice children. The cache is replaced only afterwards, so the handler
  // always sees the previous names.
  private void displayNamesModified()
  {
    BNameMap displayNames = DisplayNameUtils.getDisplayNames(this);
    BTrendHistoryNetworkExt.handleDisplayNameChange(this,
      BTrendDevice.class, displayNames, cachedDisplayNames);
    cachedDisplayNames = displayNames;
  }

  public Timeouts getRequestTimeouts()
  {
    // Ordinal 1 selects Trend LAN timeouts, 2 Ethernet, 3 LonWorks and 4 MS/TP. Any other ordinal,
    // such as 0, falls back to DEFAULT_REQ.
    switch (getNetworkTechnology()
      .getOrdinal())
    {
      case 1:
      {
        return Timeouts.DEFAULT_TREND_LAN_REQ;
      }

      case 2:
      {
        return Timeouts.DEFAULT_ETHERNET_REQ;
      }

      case 3:
      {
        return Timeouts.DEFAULT_LONWORKS_REQ;
      }

      case 4:
      {
        return Timeouts.DEFAULT_MSTP_REQ;
      }

      default:
      {
        return Timeouts.DEFAULT_REQ;
      }
    }
  }

  public Timeouts getNetworkMapTimeouts()
  {
    // Uses the same ordinal mapping as getRequestTimeouts, but picks the network-map (NS) timeout
    // sets, with DEFAULT_NS as the fallback.
    switch (getNetworkTechnology()
              .getOrdinal())
    {
      case 1:
      {
        return Timeouts.DEFAULT_TREND_LAN_NS;
      }

      case 2:
      {
        return Timeouts.DEFAULT_ETHERNET_NS;
      }

      case 3:
      {
        return Timeouts.DEFAULT_LONWORKS_NS;
      }

      case 4:
      {
        return Timeouts.DEFAULT_MSTP_NS;
      }

      default:
      {
        return Timeouts.DEFAULT_NS;
      }
    }

  }


  // Array form of getTrendDeviceList, with the same depth-first order.
  public BTrendDevice[] getTrendDevices()
  {
    List<BTrendDevice> list = getTrendDeviceList();
    return list.toArray(new BTrendDevice[list.size()]);
  }

  public List<BTrendDevice> getTrendDeviceList()
  {
    List<BTrendDevice> list = new ArrayList<>();
    getDevices(this, BTrendDevice.TYPE, list);
    return list;
  }

  // Walks component children depth first and collects every component whose type is deviceType. It
  // does not descend into a matched device, so only folders and other non-device components are
  // searched further. loadSlots makes sure the slots are loaded before the cursor reads them.
  private void getDevices(BComponent comp, Type deviceType, List<BTrendDevice> list)
  {
    SlotCursor cursor = comp.loadSlots().getProperties();
    while (cursor.nextComponent())
    {
      BComponent kid = cursor.get().asComponent();
      if (kid.getType().is(deviceType))
      {
        list.add((BTrendDevice) kid);
      }
      else
      {
        getDevices(kid, deviceType, list);
      }
    }
  }


  // The job itself filters this LAN's children and returns the ORD of the submitted job.
  public BOrd doSubmitDeviceUpdateJob(BUpdateDevicesJob job, Context context)
  {
    return job.submit(context);
  }

  // The job gets this LAN's handle ORD so it can resolve the LAN it is discovering on.
  public BOrd doSubmitLanDiscoveryJob(Context context)
  {
    BLanDiscoveryJob job = new BLanDiscoveryJob();
    job.setTrendLanRef(getHandleOrd());
    return job.submit(context);
  }

  // Skips disabled devices and devices whose ping is turned off, then lets PingSupport remove
  // controller CNCs from the list. Only the remaining devices are pinged.
  public void doPingAllDevices()
  {
    List<BTrendDevice> devices = getTrendDeviceList();
    devices.removeIf(x -> x.isDisabled() || !x.getConfiguration().getEnablePing());

    // The raw Collection cast passes the typed list to a method that does not take
    // List<BTrendDevice>; the filtering changes this same list.
    PingSupport.filterOutControllerCncs((Collection) devices);

    devices.forEach(BDevice::ping);
  }

  // Unlike doPingAllDevices, this applies to every device under the LAN, including disabled ones.
  public void doForcePingOk()
  {
    List<BTrendDevice> devices = getTrendDeviceList();
    devices.forEach(BTrendDevice::forcePingOk);
  }

  @Override
  public BIcon getIcon()
  {
    // The icon ORD is built from the module that contains BTrendDevice, pointing at img/Lan.png
    // inside it.
    return BIcon.make("module://" + Sys.getModuleForClass(BTrendDevice.class).getModuleName() + "/img/Lan.png");
  }

  // Uses the first non-null timezone in this order: the LAN override, the Trend system, then the
  // Trend network. If all three are null, or any lookup throws (for example with no system
  // ancestor), the station's local timezone is used. For example, a null LAN zone and a system
  // zone of X gives X.
  @Override
  public final BTimeZone getActiveTimezone()
  {
    BTimeZone potentialResult = getTimezone();

    try
    {
      if (!potentialResult.isNull())
      {
        return potentialResult;
      }

      potentialResult = TrendUtil.getTrendSystem(this)
        .getTimezone();
      if (!potentialResult.isNull())
      {
        return potentialResult;
      }

      potentialResult = TrendUtil.getTrendNetwork(this)
        .getTimezone();
    }
    catch (Exception e)
    {
      potentialResult = BTimeZone.NULL;
    }

    if (potentialResult.isNull())
    {
      potentialResult = BTimeZone.getLocal();
    }

    return potentialResult;
  }

  // Acknowledges through the LAN's alarm support. Returns FALSE when acknowledgement fails or any
  // exception is thrown.
  public BBoolean ackAlarm(BAlarmRecord ackRequest)
  {
    BBoolean result = BBoolean.FALSE;

    try
    {
      result = BBoolean.make(getAs().ackAlarm(ackRequest));
    }
    catch (Exception e)
    {
      TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_ALARMS, getLoggerPrefix()).log(Level.WARNING, "Alarm acknowledgement failed", e);
    }

    return result;
  }

  public String getLoggerPrefix()
  {
    return loggerPrefix;
  }

  // Combines the system's prefix with the three-digit padded LAN address, for example LAN 7 under
  // a system prefixed "S" gives "S [L007]". It needs a Trend system ancestor, and started calls it
  // so getLoggerPrefix is filled in.
  public void formatLoggerPrefix()
  {
    BTrendSystem system = TrendUtil.getTrendSystem(this);

    loggerPrefix = String.format("%s [L%03d]",
      system.getLoggerPrefix(),
      getLanAddress());
  }

  // lazily resolves and caches the parent Trend system
  public BTrendSystem getSystem()
  {
    // The first result is kept even if it is null, in which case the next call looks it up again.
    if (siteRef == null)
    {
      siteRef = TrendUtil.getTrendSystem(this);
    }
    return siteRef;
  }
}
