/*
 * Maps each incoming Trend alarm frame onto the station object it came from, then rewrites the
 * alarm record's source ord and alarm data to match. applyAlarmTransformation first resolves the
 * site from the site GUID, the physical MAC address or the remote session. It then walks down to
 * the LAN, device and proxy point named in the frame and picks the deepest mounted object as the
 * source. generateDefaultDisplayNames builds the source name from the BFormat patterns held in the
 * five format properties, and the resulting names go into the record's alarm data facets. For BBUF
 * alarms the matching history import becomes the source and may be collected on a background
 * thread.
 */
package com.honeywell.trend.driver.alarm;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BackgroundCommsProcessors;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;
import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmStandardFrame;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.history.BTrendDeviceHistoryExt;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.tua.TuaQuery;

import java.util.logging.Level;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Alarm filter for Trend systems.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "enabled",
  type = "boolean",
  defaultValue = "true",
  flags = 4
)
/*
defaultAlarmFormatForSystemAlarms
  @summary The alarm message format for system alarms to be used when the original station is unresolved.
 */
@NiagaraProperty(
  name = "defaultAlarmFormatForSystemAlarms",
  type = "String",
  defaultValue = "BString.make(\"%displayName%\")"
)
/*
defaultAlarmFormatForLanAlarms
  @summary The alarm message format for LAN alarms to be used when the original station is unresolved.
 */
@NiagaraProperty(
  name = "defaultAlarmFormatForLanAlarms",
  type = "String",
  defaultValue = "BString.make(\"%parent.displayName% : %displayName%\")"
)
/*
defaultAlarmFormatForDeviceAlarms
  @summary The alarm message format for device alarms to be used when the original station is unresolved.
 */
@NiagaraProperty(
  name = "defaultAlarmFormatForDeviceAlarms",
  type = "String",
  defaultValue = "BString.make(\"%parent.parent.displayName% : %parent.displayName% : %displayName%\")"
)
/*
defaultAlarmFormatForPointAlarms
  @summary The alarm message format for point alarms to be used when the original station is unresolved.
 */
@NiagaraProperty(
  name = "defaultAlarmFormatForPointAlarms",
  type = "String",
  defaultValue = "BString.make(\"%parent.displayName% [%device.lan.system.displayName% | %device.lan.displayName% | %device.displayName%]\")"
)
/*
defaultAlarmFormatForHistoryAlarms
  @summary The alarm message format for history import alarms to be used when the original station is unresolved.
 */
@NiagaraProperty(
  name = "defaultAlarmFormatForHistoryAlarms",
  type = "String",
  defaultValue = "BString.make(\"%displayName% [%device.lan.system.displayName% | %device.lan.displayName% | %device.displayName%]\")"
)
public final class BAlarmSourceMapper extends BAlarmFilter {

  //region Properties

  /**
   * Returns the value of the "enabled" property.
   */
  public boolean getEnabled() {
    return getBoolean(enabled);
  }

  /**
   * Sets the value of the "enabled" property.
   */
  public void setEnabled(boolean v) {
    setBoolean(enabled, v, null);
  }

  /*
  enabled
    @summary The value of the "enabled" property.
   */
  public static final Property enabled = newProperty(4, true, null);

  /**
   * Returns the value of the "defaultAlarmFormatForSystemAlarms" property.
   * @see #defaultAlarmFormatForSystemAlarms
   */
  public String getDefaultAlarmFormatForSystemAlarms() {
    // The five format properties are BFormat patterns whose %...% scripts are evaluated against
    // the resolved system, LAN, device, proxy extension or history import in
    // generateDefaultDisplayNames.
    return getString(defaultAlarmFormatForSystemAlarms);
  }

  /**
   * Sets the value of the "defaultAlarmFormatForSystemAlarms" property.
   * @see #defaultAlarmFormatForSystemAlarms
   */
  public void setDefaultAlarmFormatForSystemAlarms(String v) {
    setString(defaultAlarmFormatForSystemAlarms, v, null);
  }

  /*
  defaultAlarmFormatForSystemAlarms
    @summary The alarm message format for system alarms to be used when the original station is unresolved.
   */
  public static final Property defaultAlarmFormatForSystemAlarms = newProperty(0, BString.make("%displayName%"), null);

  /**
   * Returns the value of the "defaultAlarmFormatForLanAlarms" property.
   * @see #defaultAlarmFormatForLanAlarms
   */
  public String getDefaultAlarmFormatForLanAlarms() {
    return getString(defaultAlarmFormatForLanAlarms);
  }

  /**
   * Sets the value of the "defaultAlarmFormatForLanAlarms" property.
   * @see #defaultAlarmFormatForLanAlarms
   */
  public void setDefaultAlarmFormatForLanAlarms(String v) {
    setString(defaultAlarmFormatForLanAlarms, v, null);
  }

  /*
  defaultAlarmFormatForLanAlarms
    @summary The alarm message format for LAN alarms to be used when the original station is unresolved.
   */
  public static final Property defaultAlarmFormatForLanAlarms = newProperty(0, BString.make("%parent.displayName% : %displayName%"), null);

  /**
   * Returns the value of the "defaultAlarmFormatForDeviceAlarms" property.
   * @see #defaultAlarmFormatForDeviceAlarms
   */
  public String getDefaultAlarmFormatForDeviceAlarms() {
    return getString(defaultAlarmFormatForDeviceAlarms);
  }

  /**
   * Sets the value of the "defaultAlarmFormatForDeviceAlarms" property.
   * @see #defaultAlarmFormatForDeviceAlarms
   */
  public void setDefaultAlarmFormatForDeviceAlarms(String v) {
    setString(defaultAlarmFormatForDeviceAlarms, v, null);
  }

  /*
  defaultAlarmFormatForDeviceAlarms
    @summary The alarm message format for device alarms to be used when the original station is unresolved.
   */
  public static final Property defaultAlarmFormatForDeviceAlarms = newProperty(0, BString.make("%parent.parent.displayName% : %parent.displayName% : %displayName%"), null);

  /**
   * Returns the value of the "defaultAlarmFormatForPointAlarms" property.
   * @see #defaultAlarmFormatForPointAlarms
   */
  public String getDefaultAlarmFormatForPointAlarms() {
    return getString(defaultAlarmFormatForPointAlarms);
  }

  /**
   * Sets the value of the "defaultAlarmFormatForPointAlarms" property.
   * @see #defaultAlarmFormatForPointAlarms
   */
  public void setDefaultAlarmFormatForPointAlarms(String v) {
    setString(defaultAlarmFormatForPointAlarms, v, null);
  }

  /*
  defaultAlarmFormatForPointAlarms
    @summary The alarm message format for point alarms to be used when the original station is unresolved.
   */
  public static final Property defaultAlarmFormatForPointAlarms = newProperty(0, BString.make("%parent.displayName% [%device.lan.system.displayName% | %device.lan.displayName% | %device.displayName%]"), null);

  /**
   * Returns the value of the "defaultAlarmFormatForHistoryAlarms" property.
   * @see #defaultAlarmFormatForHistoryAlarms
   */
  public String getDefaultAlarmFormatForHistoryAlarms() {
    return getString(defaultAlarmFormatForHistoryAlarms);
  }

  /**
   * Sets the value of the "defaultAlarmFormatForHistoryAlarms" property.
   * @see #defaultAlarmFormatForHistoryAlarms
   */
  public void setDefaultAlarmFormatForHistoryAlarms(String v) {
    setString(defaultAlarmFormatForHistoryAlarms, v, null);
  }

  /*
  defaultAlarmFormatForHistoryAlarms
    @summary The alarm message format for history import alarms to be used when the original station is unresolved.
   */
  public static final Property defaultAlarmFormatForHistoryAlarms = newProperty(0, BString.make("%displayName% [%device.lan.system.displayName% | %device.lan.displayName% | %device.displayName%]"), null);

  //endregion Properties

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmSourceMapper.class);

  //endregion Type

  //region Fields

  private static final String SOURCENAME = "sourceName";
  /**
   * These keys, together with SOURCENAME, are the facet names that applyAlarmTransformation writes
   * into the record's alarm data, so anything reading the record must use these exact strings.
   */
  private static final String SYSTEMNAME = "systemName";
  private static final String LANNAME = "lanName";
  private static final String DEVICENAME = "deviceName";
  private static final String MODULENAME = "moduleName";
  private static final String UNITS = "units";
  /**
   * Unlike the other keys, this one is only read: getTrendPlot takes the plot number of a BBUF
   * alarm from the alarm data under this key.
   */
  private static final String PLOT_NUMBER = "itemNumber";
  private static final String ALARMVALUE = "alarmValue";
  /**
   * Alarm code for which the mapper looks up a history import by plot number and, when the alarm
   * manager allows it, starts a history collection.
   */
  private static final String BUFFER_READY_ALARM_CODE = "BBUF";

  //endregion Fields

  //region Public Methods

  @Override
  public boolean applyAlarmTransformation(final AlarmFrame alarmFrame, final BAlarmRecord newRecord, final BTrendNetwork srcNetwork, final String siteGuid, final String srcMacAddr, final String srcSessionId, ProcessedAlarmResults results) {
    // This is the network that owns this mapper, used only as the last fallback source; the
    // srcNetwork argument supplies the alarm manager and is the base for resolving session ords.
    final BTrendNetwork srcNet = getTrendNetwork();
    // No device is passed, so resolution starts with the site GUID and then tries the MAC address.
    final TrendSiteResolvedResponse resolvedSiteData = getTrendSite(siteGuid, srcMacAddr, null);
    BTrendSystem srcSite = resolvedSiteData.system;
    // When the site was found through the device holding the physical MAC address and the frame
    // carries LAN 0, the frame takes the LAN address of that device's LAN and keeps its own device
    // address, so the LAN lookup below uses the real LAN.
    if ((resolvedSiteData.resolutionMode == ResolutionModeEnum.MacRouter) && (alarmFrame.getLanAddress() == 0)) {
      alarmFrame.readdressSourceLanAndDevice((short)TrendUtil.getTrendLan(resolvedSiteData.router).getLanAddress(), alarmFrame.getDeviceAddress());
    }

    // We were unable to resolve the site. This may be because this is a remote station. Determine if we have a session id.
    // If we have a session id, try to determine the source station, else use the guid that was provided.
    if ((srcSite == null) && (srcSessionId != null)) {
      // Try to get the station ord based on the session.
      final Object srcOfAlarm = srcNetwork.getAlarmManager().getSession(srcSessionId);
      // Only a virtual CNC session object yields a site here; any other non-null session object
      // leaves srcSite null and skips the fallback below.
      if (srcOfAlarm instanceof BTcpVirtualCnc2) {
        // We have found the virtual CNC device in the station. Use the site reference to get the site.
        srcSite = TrendUtil.getTrendSystem((BComponent) srcOfAlarm);
      }

      // If despite everything, we have not yet found the source station, try to extract it from the session.
      if (srcOfAlarm == null) {
        // The first ";"-separated element of the session id is treated as a handle and resolved
        // relative to srcNetwork; any failure, including a result that is not a system, leaves the
        // site unresolved.
        final String[] sessionParams = srcSessionId.split(";");
        try {
          // We can resolve the station if a) it follows the convention that it is the fist element in the session, and b) the instance name matches
          // the original station name. This is a primitive test for this, and to be improved if this is something we want to follow.
          final BObject srcResolved = BOrd.make("h:" + sessionParams[0]).resolve(srcNetwork).get();
          if (srcResolved instanceof BTrendSystem) {
            srcSite = (BTrendSystem) srcResolved;
          }
        } catch (Exception ignored) {

        }
      }
    }

    // Each lookup returns null when its parent is null, so an unresolved site gives a null LAN and
    // device without further checks.
    final BTrendLan srcLan = getTrendLan(srcSite, alarmFrame);
    final BTrendDevice srcDev = getTrendDevice(srcLan, alarmFrame);

    if (srcDev != null) {
      // Critical frames are cast to AlarmStandardFrame and given the resolved device's data before
      // any names are built from them.
      if (alarmFrame.getAlarmFormat() == AlarmFrame.TcAlarmFormats.Critical) {
        ( (AlarmStandardFrame) alarmFrame).updateCriticalAlarmFields(srcDev);
      }
    }

    // For extensibility, create additional methods to locate points, histories, etc.
    final BTrendProxyExt srcPointExt = srcDev != null ? getTrendProxyExt(srcDev, alarmFrame) : null;

    // These defaults remain when no candidate below is mounted: an empty source ord, the "Unknown
    // source" name and an "UNKNOWN" item label.
    BOrd sourceOrd = BOrd.NULL;
    DisplayNames displayNames = new DisplayNames();
    String itemLabel = "UNKNOWN";
    // A device address of zero marks an alarm that is not about a particular device, so the point
    // and device branches below are skipped for it.
    final boolean deviceSpecific = alarmFrame.getDeviceAddress() != 0;

    final String alarmCode = alarmFrame.getAlarmCode();
    BTrendHistoryImport plotObject = null;
    if (srcDev != null) {
      // When we receive alarm with alarm Code as BBUF
      if (BUFFER_READY_ALARM_CODE.equals(alarmCode)) {
        // The BBUF collection is optional and governed by the alarm manager's setting; when it is
        // off, no plot lookup happens and plotObject stays null.
        final boolean isBBUFEnabled = srcNetwork.getAlarmManager().getTriggerHistoryCollectionOnBBUF();
        if (isBBUFEnabled) {
          plotObject = getTrendPlot(newRecord, srcDev);  //this may be null if it cannot find the plot
          // Called even when no plot was found; the background task then only logs that no history
          // import exists for the frame's item.
          triggerHistoryCollectionForRespectivePlot(plotObject, srcDev, alarmFrame.getItemNumChar());
        }
      }
    }

    // The first mounted candidate wins, in the order point, device, LAN, site and network; point
    // and device are only candidates for device-specific alarms.
    if (srcPointExt != null && srcPointExt.isMounted() && deviceSpecific) {
      // The source is a Point, set the source order to be the proxy point.
      sourceOrd = srcPointExt.getNavOrd();
      displayNames = generateDefaultDisplayNames(srcPointExt, alarmFrame, siteGuid, srcMacAddr);
      itemLabel = srcPointExt.getParentPoint().getDisplayName(null);

    } else if (srcDev != null && srcDev.isMounted() && deviceSpecific) {
      sourceOrd = srcDev.getNavOrd();

      // The source is a device & point/history; make the source a history so we can easily show the values/collect history.
      if (alarmFrame.getItemNumChar() != null) {
        final TrendDeviceAddress address = srcDev.getConfiguration().getDeviceAddress();
        // Builds a TUA for the frame's item on this device, so that the source resolves to the
        // item rather than the whole device. For example, LAN 5 and device 12 give
        // "T/////5/12/MOD," followed by the frame's item text.
        final String tua = String.format("T/////%d/%d/MOD,%s", address.getLanAddress(), address.getDeviceAddress(), alarmFrame.getItemNumChar());
        sourceOrd = BOrd.make(sourceOrd, TuaQuery.makeFromTua(tua));
      }
      displayNames = generateDefaultDisplayNames(srcDev, alarmFrame, siteGuid, srcMacAddr);
      // The frame's own label is kept when it has one; otherwise the device name is used.
      itemLabel = alarmFrame.getItemLabel() != null ? alarmFrame.getItemLabel() : srcDev.getDisplayName(null);

    } else if (srcLan != null && srcLan.isMounted()) {
      // LAN specific alarm.
      sourceOrd = srcLan.getNavOrd();
      displayNames = generateDefaultDisplayNames(srcLan, alarmFrame, siteGuid, srcMacAddr);
      itemLabel = srcLan.getDisplayName(null);

    } else if (srcSite != null && srcSite.isMounted()) {
      sourceOrd = srcSite.getNavOrd();
      displayNames = generateDefaultDisplayNames(srcSite, alarmFrame, siteGuid, srcMacAddr);
      itemLabel = srcSite.getDisplayName(null);

    } else if (srcNet != null && srcNet.isMounted()) {
      sourceOrd = srcNet.getNavOrd();
      displayNames = generateDefaultDisplayNames(srcNet, alarmFrame, siteGuid, srcMacAddr);
      itemLabel = srcNet.getDisplayName(null);
    }

    // For BBUF alarms with a matching history import, the import replaces whatever source was
    // chosen above. When no import matched, the frame keeps its own item label rather than taking
    // itemLabel.
    if(BUFFER_READY_ALARM_CODE.equals(alarmCode)){
      if (plotObject != null && plotObject instanceof BTrendHistoryImport) { //Will bed null if none mapped, or if cannot find it
        final BTrendHistoryImport importExt = (BTrendHistoryImport) plotObject;
        sourceOrd = importExt.getNavOrd();
        displayNames = generateDefaultDisplayNames(importExt, alarmFrame, siteGuid, srcMacAddr);
        alarmFrame.setItemLabel(importExt.getDisplayName(null));
      }
    }else{
      alarmFrame.setItemLabel(itemLabel);
    }

    // The source order has now been determined.
    try {
      // Resolving the ord back to a component is done only for FINE logging, and a resolution
      // failure is logged at FINEST without affecting the record.
      if (log.isLoggable(Level.FINE)) {
        log.fine(String.format("The source of alarm %s has been set to %s.", newRecord.getUuid(), ((BComponent) sourceOrd.resolve(this).get()).getSlotPathOrd()));
      }
    } catch (final Exception e) {
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "An unexpected error occurred while setting the source on on alarm " + newRecord.getUuid(), e);
      }
    }

    // The record's source is replaced by a single-entry list holding the chosen ord.
    newRecord.setSource(BOrdList.make(sourceOrd));

    // BFacets.make returns a new facets object with the key added or replaced, so each result is
    // reassigned. Names that were never resolved are written as the literal text "null".
    BFacets alData = newRecord.getAlarmData();
    alData = BFacets.make(alData, SOURCENAME, BString.make(displayNames.sourceName));
    alData = BFacets.make(alData, SYSTEMNAME, BString.make(displayNames.systemName));
    alData = BFacets.make(alData, LANNAME, BString.make(displayNames.lanName));
    alData = BFacets.make(alData, DEVICENAME, BString.make(displayNames.deviceName));
    alData = BFacets.make(alData, MODULENAME, BString.make(displayNames.moduleName));
    alData = BFacets.make(alData, UNITS, BString.make(displayNames.units));
    alData = BFacets.make(alData, ALARMVALUE, BString.make(displayNames.value));
    newRecord.setAlarmData(alData);

    // Always true: every frame passed to this mapper is transformed.
    return true;
  }

  /**
   * Returns the proxy extension of the module instance named by a history import's plot source, or
   * null when the input is not a history import.
   */
  private BTrendProxyExt findPlotSourceLabel(final BValue input, final BTrendDevice srcDevice) {
    if (input != null && input instanceof BTrendHistoryImport) {
      return srcDevice.getPoints().getProxyForModuleInstance(((BTrendHistoryImport) input).getPlotSource());
    }
    return null;
  }

  /** Evaluates and returns a Plot reference relevant to this BBUF alarm received.
   *
   * @param newRecord
   * @param srcDev
   * @return the history import of the device whose plot number matches the alarm's item number,
   *         or null if there is no Plot mapped for that plot number
   */
  private BTrendHistoryImport getTrendPlot(final BAlarmRecord newRecord, final BTrendDevice srcDev) {
    // Get the item number from alarm record object
    final BInteger itemNumber = (BInteger) newRecord.getAlarmData().get(PLOT_NUMBER);

    // Get histories container from device
    final BTrendDeviceHistoryExt histories = srcDev.getHistories();

    // Get histories/plots from history device
    final BTrendHistoryImport[] historyImports = histories.getChildren(BTrendHistoryImport.class);
    // A linear scan in child order; the first import whose plot number equals the alarm's item
    // number is returned.
    for (final BTrendHistoryImport imp : historyImports) {
      if (imp.getPlotNumber() == itemNumber.getInt()) {
        return imp;
      }
    }
    return null;
  }

  private void triggerHistoryCollectionForRespectivePlot(final BTrendHistoryImport plotValue, final BTrendDevice srcDev, final String plotName) {
    // Runs on the shared background pool so that starting a collection does not hold up alarm
    // processing. Any exception inside the task is logged at FINEST and otherwise dropped.
    BackgroundCommsProcessors.instance().backgroundTaskThdPool.submit(() -> {
      try {
        if (plotValue instanceof BTrendHistoryImport) {
          final BTrendHistoryImport histImport = (BTrendHistoryImport) plotValue;

          final String plotModule = histImport.getName();
          final TrendContextualisedLogger importLogger = histImport.getContextLogger();

          //Here, if an history collection is in progress i.e. trying to fetch records within given time period, Task State will move out of 'idle' state.
          // So now check is to move forward in this case the Task State must be 'idle' before we invoke background collection.
          // If History import device is disabled, then we can't collect history while it is disabled.
          // There is no active collection, hence start new one
          if (histImport.getEnabled() && BDescriptorState.idle.equals(histImport.getState())) {

            if (importLogger.isLoggable(Level.INFO)) {
              importLogger.log(
                Level.INFO,
                String.format(
                  "The log for plot %s has new records and has notified that it is ready for collection. Triggering an automatic collection of history import %s now...",
                  plotModule, histImport.getSlotPathOrd()));
            }
            // Invokes the import's execute action, which starts the collection for this plot.
            histImport.invoke(BTrendHistoryImport.execute, null);
          } else {
            // Reached when the import is disabled or its state is anything other than idle.
            if (importLogger.isLoggable(Level.INFO)) {
              importLogger.log(
                Level.INFO,
                String.format(
                  "A notification (BBUF) was received indicating that the log for %s is ready for collection. "
                    + "However, an automatic collection could not be started because the history import %s is not enabled. "
                    + "Please check the station configuration and enable if required.",
                  plotModule, histImport.getSlotPathOrd()));
            }
          }
        } else {
          // No history import matched the plot, so the message names the frame's item text in
          // place of an import.
          final TrendContextualisedLogger historyLog = TrendLogUtil.getLogger(
            TrendLogUtil.LOGGER_NAMES.TREND_HISTORY,
            srcDev.getLoggerPrefix()
          );
          if (historyLog.isLoggable(Level.INFO)) {
            historyLog.log(
              Level.INFO,
              String.format(
                "A notification (BBUF) was received indicating that the log for %s is ready for collection. "
                  + "However, an automatic collection could not be started because a history import was not found for this plot. "
                  + "Please check the station configuration and add if required.",
                plotName));
          }
        }
      } catch (final Exception e) {
        final TrendContextualisedLogger historyLog = TrendLogUtil.getLogger(
          TrendLogUtil.LOGGER_NAMES.TREND_HISTORY,
          srcDev.getLoggerPrefix()
        );
        if (historyLog.isLoggable(Level.FINEST)) {
          historyLog.log(Level.FINEST, "An unexpected error occurred while starting a history collection triggered by a BBUF notification.", e);
        }
      }
    });
  }

  @Override
  public boolean alarmMatchesCriteria(final AlarmFrame alarmFrame, final BAlarmRecord source, final BTrendNetwork srcNetwork) {
    // Accepts every frame, so this mapper applies to all alarms that reach it.
    return true;
  }

  //endregion Public Methods

  //region Protected Methods

  protected BTrendNetwork getTrendNetwork() {
    // Finds the Trend network that contains this mapper; it is protected so that a subclass can
    // supply a different one.
    return TrendUtil.getTrendNetwork(this);
  }
  //endregion Protected Methods

  //region Private Methods

  public enum ResolutionModeEnum {
    /**
     * Target means the site came directly from a device or the site GUID, MacRouter means it came
     * from the device holding the physical MAC address, and Unresolved is the starting value.
     */
    Target,
    MacRouter,
    Unresolved
  }

  /**
   * Holds the outcome of getTrendSite; system is null while Unresolved, and router is set only in
   * MacRouter mode.
   */
  private class TrendSiteResolvedResponse {

    private BTrendSystem system;
    private BTrendDevice router;
    private ResolutionModeEnum resolutionMode = ResolutionModeEnum.Unresolved;

    public TrendSiteResolvedResponse() {
    }
  }

  /**
   * Tries three sources in order and returns at the first one that yields a system: the given
   * device's ancestor system, the network's system for a non-empty site GUID, and the system above
   * the device matching the physical MAC address.
   */
  private TrendSiteResolvedResponse getTrendSite(final String siteGuid, final String macAddress, final BTrendDevice device) {
    TrendSiteResolvedResponse response = new TrendSiteResolvedResponse();

    if (device != null) {
      // As a first attempt, return the device's site.
      BTrendSystem system = TrendUtil.getTrendSystem(device);
      if (system != null) {
        response.system = system;
        response.resolutionMode = ResolutionModeEnum.Target;
        return response;
      }
    }

    final BTrendNetwork network = TrendUtil.getTrendNetwork(this);

    // Second, try to use the guid and network history.
    if (siteGuid != null && siteGuid.length() > 0) {
      final BTrendSystem system = network.getSystemForSite(siteGuid);
      if (system != null) {
        response.system = system;
        response.resolutionMode = ResolutionModeEnum.Target;
        return response;
      }
    }

    // Third, try to resolve the site from the device with the given physical MAC address.
    if (macAddress != null) {
      final BTrendDevice foundSrcDevice = network.getDeviceForPhyMacAddr(macAddress);
      if (foundSrcDevice != null) {
        final BTrendSystem system = TrendUtil.getTrendSystem(foundSrcDevice);
        if (system != null) {
          response.system = system;
          response.router = foundSrcDevice;
          response.resolutionMode = ResolutionModeEnum.MacRouter;
          return response;
        }
      }
    }

    return response;
  }

  /**
   * A null site gives a null LAN, which in turn makes getTrendDevice return null.
   */
  protected BTrendLan getTrendLan(final BTrendSystem siteRef, final AlarmFrame sourceAlarmFrame) {
    if (siteRef == null) {
      // Most common reason: we can't find the system that the alarm refers to.
      return null;
    }

    //We usually get alarm on supervisor for internetwork controller, for other ENA products
    //we get only device address the value of LAN address will be zero. In cases such as alarm
    //from bridge, we will get both LAN and Device Address so below statement will provide exact
    // device
    return siteRef.getLan(siteRef.getInternetworkControllerPresent() ? (int) sourceAlarmFrame.getLanAddress() : 0);
  }

  private BTrendDevice getTrendDevice(final BTrendLan trendLan, final AlarmFrame alarmFrame) {
    if (trendLan == null) {
      // Most common reason: we can't find the LAN that the alarm refers to.
      return null;
    }

    // The device is found by the frame's device address within the chosen LAN only.
    return trendLan.getDeviceByAddress(alarmFrame.getDeviceAddress());
  }

  private static BTrendProxyExt getTrendProxyExt(final BTrendDevice device, final AlarmFrame alarmFrame) {
    // A point can be identified only when the frame has an item and an item number; otherwise no
    // proxy is searched for.
    if (!alarmFrame.hasItem() || !alarmFrame.getItemNum().isPresent()) {
      return null;
    }

    // The module id joins the item character and number, for example item character S and number 5
    // give "S5".
    final String moduleId = alarmFrame.getItemChar() + String.valueOf(alarmFrame.getItemNum().get());
    return device.getPoints().getProxyForModuleInstance(moduleId);
  }

  /**
   * Builds the alarm's source name and per-level display names for the given component by walking
   * up its ancestry. For each level that resolves, the buffer is replaced by that level's format
   * output; for each level that does not, an "Unknown" marker is appended to whatever the buffer
   * already holds.
   */
  public DisplayNames generateDefaultDisplayNames(final BComponent component, final AlarmFrame alarmFrame,
    final String siteGuid, final String srcMacAddr) {
    DisplayNames displayNames = new DisplayNames();

    StringBuffer dnBuf = new StringBuffer(100);

    // Add a preceding seperator, if there's already something placed in dnBuf (will never be true for a network).
    if (dnBuf.length() > 0) {
      dnBuf.append(" : ");
    }

    final BTrendNetwork network = TrendUtil.getTrendNetwork(component);
    if (network == null) {
      // Without a network, the marker " () <Trend Network Unknown>" is appended.
      dnBuf.append(" (").append(") <Trend Network Unknown>");
    } else {
      dnBuf.append(network.getDisplayName(null));
    }

    final BTrendSystem sys = TrendUtil.getTrendSystem(component);
    // For an unresolved system the site GUID is shown when it is non-empty, otherwise the MAC
    // address. For example, GUID G gives " : (G) <Site Unknown>".
    if (sys == null) {
      dnBuf.append(" : (");
      if (siteGuid != null && siteGuid.length() > 0) {
        dnBuf.append(siteGuid);
      } else if (srcMacAddr != null && srcMacAddr.length() > 0) {
        dnBuf.append(srcMacAddr);
      }
      dnBuf.append(") <Site Unknown>");
    } else {
      displayNames.systemName = sys.getDisplayName(null);
      // Replaces everything gathered so far with the system format; the default "%displayName%"
      // yields just the system's display name.
      dnBuf = new StringBuffer(100);
      final BFormat formatter = BFormat.make(this.getDefaultAlarmFormatForSystemAlarms());
      dnBuf.append(BString.make(formatter.format(sys)));
    }

    final boolean deviceSpecific = alarmFrame.getDeviceAddress() != 0;

    final BTrendLan lan = TrendUtil.getTrendLan(component);
    if (lan == null) {
      // An unresolved LAN shows the frame's LAN address padded to three digits, for example LAN 7
      // gives " : (007) <LAN Unknown>".
      dnBuf.append(" : (").append(TextUtil.padZeros(String.valueOf(alarmFrame.getLanAddress()), 3)).append(") <LAN Unknown>");
    } else {
      displayNames.lanName = lan.getDisplayName(null);
      dnBuf = new StringBuffer(100);
      final BFormat formatter = BFormat.make(this.getDefaultAlarmFormatForLanAlarms());
      dnBuf.append(BString.make(formatter.format(lan)));
    }

    // Device, value and module details are added only for device-specific alarms, so LAN-wide
    // alarms end with the LAN-level text.
    if (deviceSpecific) {
      final BTrendDevice device = TrendUtil.getTrendDevice(component);
      if (device == null) {
        // An unresolved device shows the frame's device address padded to three digits, in the
        // same way as the LAN.
        dnBuf.append(" : (").append(TextUtil.padZeros(String.valueOf(alarmFrame.getDeviceAddress()), 3)).append(") <OS Unknown>");
      } else {
        displayNames.deviceName = device.getDisplayName(null);
        dnBuf = new StringBuffer(100);
        final BFormat formatter = BFormat.make(this.getDefaultAlarmFormatForDeviceAlarms());
        dnBuf.append(BString.make(formatter.format(device)));
      }

      // Only Attribute and Critical frames carry an alarm value; otherwise value stays "null".
      if ((alarmFrame.getAlarmFormat() == AlarmFrame.TcAlarmFormats.Attribute || alarmFrame.getAlarmFormat() == AlarmFrame.TcAlarmFormats.Critical) &&
        ((AlarmStandardFrame) alarmFrame).getAlarmValue() != null) {
        displayNames.value = ((AlarmStandardFrame) alarmFrame).getAlarmValue().toString();
      }

      // For a proxy point the module name is the parent point's display name. It is appended to
      // the buffer, but the buffer is then replaced by the point format output.
      if (component instanceof BTrendProxyExt) {
        displayNames.moduleName = component.getParent().getDisplayName(null);
        dnBuf.append(" : ").append(displayNames.moduleName);
        dnBuf = new StringBuffer(100);
        final BFormat formatter = BFormat.make(this.getDefaultAlarmFormatForPointAlarms());
        dnBuf.append(BString.make(formatter.format(component)));

        //Now if point is Boolean point, then we have to set On/Off text specific to BooleanPoint
        BControlPoint point = (BControlPoint) component.getParent();//figure out if we can go from proxy to BControlPoint
        BFacets facets = point.getFacets();
        if (null != facets) {
          if (point instanceof BBooleanPoint) {
            // A value of "1.0" takes the trueText facet; any other value, including "null", takes
            // falseText. When the facet is missing, the raw value stays.
            if (displayNames.value.equals("1.0")) {
              BObject obj = facets.getFacet("trueText");
              if (null != obj) {
                displayNames.value = obj.toString();
              }
            } else {
              BObject obj = facets.getFacet("falseText");
              if (null != obj) {
                displayNames.value = obj.toString();
              }
            }
          } else if (point instanceof BNumericPoint) {// numeric points have units
            BObject obj = facets.getFacet("units");
            if (null != obj) {
              displayNames.units = obj.toString();
            }
          } else if (point instanceof BEnumPoint) {// enum points have range set
            try {
              BObject facet = facets.get("range", BEnumRange.NULL);
              if (facet instanceof BEnumRange) {
                BEnumRange range = (BEnumRange) facet;
                if (!range.isNull()) {
                  // The value is parsed as a double and truncated, so "2.0" gives ordinal 2, which
                  // is replaced by its display tag only when the range defines it. A value that
                  // cannot be parsed, such as "null", is left as it is.
                  int ordinal = (int) Double.parseDouble(displayNames.value);
                  if (range.isDynamicOrdinal(ordinal)) {
                    displayNames.value = range.getDisplayTag(ordinal, Context.NULL);
                  }
                }
              }
            }catch(Exception e){
            }
          }
        }
      }

      // If this is a history import, build the name with the history alarm format.
      if (component instanceof BTrendHistoryImport) {
        // For a history import the history format output replaces the buffer, so items are never
        // appended for it.
        dnBuf = new StringBuffer(100);
        final BFormat formatter = BFormat.make(this.getDefaultAlarmFormatForHistoryAlarms());
        dnBuf.append(BString.make(formatter.format(component)));
      }
      // Otherwise, include the module or the buffer number, depending on what we're given.
      else if (!(component instanceof BTrendProxyExt) && alarmFrame instanceof AlarmStandardFrame) {
        if (alarmFrame.getItemChar() != null && alarmFrame.getItemNum().isPresent()) {
          // Item character and number are appended with the number padded to four digits, for
          // example S and 5 give " : (S0005) ", followed by the item label, the item text or
          // "<Unknown>".
          dnBuf.append(" : (").append(alarmFrame.getItemChar()).append(TextUtil.padZeros(String.valueOf(alarmFrame.getItemNum().get()), 4)).append(") ");

          if (alarmFrame.getItemLabel() != null) {
            dnBuf.append(alarmFrame.getItemLabel());
          } else if (alarmFrame.getItemNumChar() != null) {
            dnBuf.append(alarmFrame.getItemNumChar());
          } else {
            dnBuf.append("<Unknown>");
          }
        }
      }
    }

    displayNames.sourceName = dnBuf.toString();
    return displayNames;
  }

  //endregion Private Methods

  //region Nested Classes

  private static class DisplayNames {
    /**
     * Defaults are non-null strings so that every alarm data facet can be built; unresolved levels
     * show "null" and an unbuilt source shows "Unknown source".
     */
    private String sourceName = "Unknown source";
    private String systemName = "null";
    private String lanName = "null";
    private String deviceName = "null";
    private String moduleName = "null";
    private String units = "null";
    private String value = "null";

    public DisplayNames() {
    }
  }
}
