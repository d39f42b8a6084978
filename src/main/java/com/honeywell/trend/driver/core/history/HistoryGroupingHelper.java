/*
 * Tags each imported history with metadata slots. These hold the display names of its system, LAN
 * and device, plus selected device identity attributes. It also makes sure the history service has
 * a grouping keyed on the three name slots. initialiseGroupingSupport adds that grouping unless
 * some existing group already has the same group-by list, then hands the groupings container to a
 * subscriber. addOrUpdateHistoryMetadata runs once per import: it resolves the history by id,
 * writes the structure slots, then scans every grouping for attribute slot names and writes only
 * those attributes that have non-blank values. Each call looks up the history service again, and
 * the lookup yields null rather than throwing when the service is absent.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.baja.history.BHistoryGroup;
import javax.baja.history.BHistoryGroupings;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.BNameList;
import javax.baja.util.Lexicon;

/**
 * Helper class for managing grouping of history by network / system structure. Key attributes
 * of the TREND device are added to history metadata slots and a default system structure grouping
 * is added to the history service.
 */
public final class HistoryGroupingHelper {

  private static final String SYSTEM_METADATA_SLOT_NAME = "trendSystem";
  private static final String LAN_METADATA_SLOT_NAME = "trendLan";
  private static final String DEVICE_METADATA_SLOT_NAME = "trendOs";
  /**
   * This array is both the group-by list of the default grouping and the list
   * hasDefaultSystemStructureGrouping compares against. If an entry is renamed, a grouping already
   * stored with the old names is no longer recognised, and another default grouping is added.
   */
  private static final String[] DEFAULT_SYSTEM_GROUPING_NAMES = new String[]
      {
          SYSTEM_METADATA_SLOT_NAME,
          LAN_METADATA_SLOT_NAME,
          DEVICE_METADATA_SLOT_NAME
      };
  /**
   * Only these seven names are accepted by isDeviceAttributeMetadataName. A grouping must list one
   * of them before the matching slot is ever written to a history.
   */
  private static final String DEVICE_IDENTIFIER_METADATA_SLOT_NAME = "trendDeviceIdentifier";
  private static final String DEVICE_ATTR2_METADATA_SLOT_NAME = "trendAttribute2";
  private static final String DEVICE_ATTR3_METADATA_SLOT_NAME = "trendAttribute3";
  private static final String DEVICE_ATTR4_METADATA_SLOT_NAME = "trendAttribute4";
  private static final String DEVICE_ATTR5_METADATA_SLOT_NAME = "trendAttribute5";
  private static final String DEVICE_ATTR6_METADATA_SLOT_NAME = "trendAttribute6";
  private static final String DEVICE_ATTR7_METADATA_SLOT_NAME = "trendAttribute7";

  /**
   * Used as the slot flags only when addOrSetMetadataSlot creates a new slot; a slot that already
   * exists keeps its own flags.
   */
  private static final int METADATA_FLAGS = 16386;
  private static final Lexicon lexicon = Lexicon.make(HistoryGroupingHelper.class);
  private static final TrendContextualisedLogger logger =
      TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_HISTORY, "[Groups]");

  private HistoryGroupingHelper() {

  }

  /**
   * Adds the default system structure grouping on the history service if missing, and subscribes
   * to the history groupings for further changes.
   */
  public static void initialiseGroupingSupport(BTrendNetwork parentNetwork) {
    try {
      // A null result means there is no history service, and getHistoryService has already logged
      // a warning. In that case no grouping is added and no subscriber is created.
      BHistoryService service = getHistoryService();
      if (service != null) {
        // Runs before the subscriber is created, so a grouping added here is already in the
        // container that gets subscribed.
        addDefaultSystemStructureHistoryGrouping(service);

        // Subscribe for further changes to groupings.
        HistoryGroupSubscriber subscriber = new HistoryGroupSubscriber(parentNetwork);
        subscriber.subscribe(service.getHistoryGroupings(), 2);
      }

    } catch (Exception e) {
      // Any failure, including one raised while subscribing, is logged only at FINE, so the caller
      // carries on without grouping support.
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Unexpected error setting default system groupings on history service.", e);
      }
    }
  }

  /**
   * Checks to see if the default system grouping exists, and adds it if not.
   */
  private static void addDefaultSystemStructureHistoryGrouping(BHistoryService service) {
    BHistoryGroupings groupings = service.getHistoryGroupings();
    if (!hasDefaultSystemStructureGrouping(groupings)) {
      // The group is stored under a localised lexicon name, escaped into a legal slot name.
      // Detection goes by the group-by list, not by this name, so a renamed group is still found.
      String groupname = SlotPath.escape(lexicon.get("HistoryGroupings.TrendSystem"));
      if (groupings.get(groupname) == null) {
        BHistoryGroup group = makeDefaultSystemStructureGrouping();
        groupings.add(groupname, group);
      }
    }
  }

  /**
   * Returns true if the default system structure history grouping has already been added.
   */
  private static boolean hasDefaultSystemStructureGrouping(BHistoryGroupings groupings) {
    BNameList defnames = BNameList.make(DEFAULT_SYSTEM_GROUPING_NAMES);
    // Any group whose group-by list is equivalent to the default counts, including one a user
    // created by hand.
    for (BHistoryGroup group : groupings.getChildren(BHistoryGroup.class)) {
      BNameList names = group.getHistoryPropertiesToGroupBy();
      if (names.equivalent(defnames)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the default system history grouping. The default system structure groups by the
   * metadata slots holding the system, LAN and device names.
   */
  private static BHistoryGroup makeDefaultSystemStructureGrouping() {
    BHistoryGroup group = new BHistoryGroup();
    group.setHistoryPropertiesToGroupBy(BNameList.make(DEFAULT_SYSTEM_GROUPING_NAMES));
    return group;
  }

  /**
   * Adds / updates the metadata on the history once it has been successfully imported.
   */
  public static void addOrUpdateHistoryMetadata(BTrendHistoryImport historyImport) {
    try {
      // If the history id does not resolve, the UnresolvedException is caught below and the import
      // proceeds without metadata.
      BOrd ord = BOrd.make("history:" + historyImport.getHistoryId());
      BIHistory history = (BIHistory) ord.resolve().get();
      addSystemStrutureMetadata(historyImport, history);

      // Add any custom grouping properties if required.
      ArrayList<String> names = findDeviceAttributeGroupingProperties();
      if (!names.isEmpty()) {
        addDeviceAttributeMetadata(historyImport, history, names);
      }

    } catch (UnresolvedException e) {
      // Nothing to resolve, so just allow the import to continue.
    } catch (Exception e) {
      // Logs through the import's own contextual logger, which shadows the class logger, so the
      // message carries that import's context.
      TrendContextualisedLogger logger = historyImport.getContextLogger();
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Unexpected error when setting metadata on history.", e);
      }
    }
  }

  /**
   * Adds the metadata related to system structure.
   */
  private static void addSystemStrutureMetadata(BTrendHistoryImport historyImport, BIHistory history) {
    BTrendSystem system = TrendUtil.getTrendSystem(historyImport);
    BTrendLan lan = TrendUtil.getTrendLan(historyImport);
    BTrendDevice device = TrendUtil.getTrendDevice(historyImport);

    // All three ancestors must be found. If any lookup returns null, no structure slot is written,
    // rather than a partial set.
    if ((system != null) && (lan != null) && (device != null)) {
      // The label stored is the display name at import time. Renaming the system, LAN or device
      // updates the slot only when the history is imported again.
      BString systemLabel = BString.make(system.getDisplayName(null));
      addOrSetMetadataSlot(history, SYSTEM_METADATA_SLOT_NAME, systemLabel);

      BString lanLabel = BString.make(lan.getDisplayName(null));
      addOrSetMetadataSlot(history, LAN_METADATA_SLOT_NAME, lanLabel);

      BString deviceLabel = BString.make(device.getDisplayName(null));
      addOrSetMetadataSlot(history, DEVICE_METADATA_SLOT_NAME, deviceLabel);
    }
  }

  /**
   * Looks for any history groupings that have property names relating to device attributes.
   */
  private static ArrayList<String> findDeviceAttributeGroupingProperties() {
    ArrayList<String> names = new ArrayList<>();
    // Errors are logged at FINEST and swallowed, and the names gathered so far are returned. The
    // caller may therefore get a partial or empty list and write fewer or no attribute slots.
    try {
      BHistoryService service = getHistoryService();
      if (service != null) {
        BHistoryGroupings groupings = service.getHistoryGroupings();
        for (BHistoryGroup group : groupings.getChildren(BHistoryGroup.class)) {
          addAttributeNamesFromGroup(group, names);
        }
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "An unexpected error occurred when looking for device attributes in history groupings.", e);
      }
    }
    return names;
  }

  /**
   * Adds any names from the specified group that are not already in the names list param.
   */
  private static void addAttributeNamesFromGroup(BHistoryGroup group, ArrayList<String> names) {
    // Any grouping properties that name TREND device attributes are added to the metadata.
    BNameList props = group.getHistoryPropertiesToGroupBy();
    for (String name : props.getNames()) {
      // Each name is kept once even when several groups list it, so each attribute slot is written
      // at most once per import.
      if (isDeviceAttributeMetadataName(name) && !names.contains(name)) {
        names.add(name);
      }
    }
  }

  /**
   * Returns true if the property should be assigned to device attribute metadata slots versus being
   * purposely ignored.
   */
  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  static boolean isDeviceAttributeMetadataName(String name) {
    // Matches exact strings, so a grouping property differing in case or spelling is ignored. The
    // system, LAN and device name slots are not listed because addSystemStrutureMetadata writes
    // them anyway.
    switch (name) {
      case DEVICE_ATTR2_METADATA_SLOT_NAME:
      case DEVICE_ATTR3_METADATA_SLOT_NAME:
      case DEVICE_ATTR4_METADATA_SLOT_NAME:
      case DEVICE_ATTR5_METADATA_SLOT_NAME:
      case DEVICE_ATTR6_METADATA_SLOT_NAME:
      case DEVICE_ATTR7_METADATA_SLOT_NAME:
      case DEVICE_IDENTIFIER_METADATA_SLOT_NAME:
        return true;
      default:
        return false;
    }
  }

  /**
   * Adds metadata for the attribute names provided in the specified attributes param.
   * Attributes with an empty value are simply not added.
   */
  private static void addDeviceAttributeMetadata(BTrendHistoryImport historyImport, BIHistory history,
      List<String> attributes) {
    BTrendDevice device = TrendUtil.getTrendDevice(historyImport);
    // Attribute values are read from the device's identity configuration as it stands at this
    // import.
    BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();

    for (String name : attributes) {
      switch (name) {
        case DEVICE_IDENTIFIER_METADATA_SLOT_NAME:
          tryAddAttributeMetadataSlot(history, name, identity.getDeviceIdentifier());
          break;
        case DEVICE_ATTR2_METADATA_SLOT_NAME:
          tryAddAttributeMetadataSlot(history, name, identity.getAttribute2());
          break;
        case DEVICE_ATTR3_METADATA_SLOT_NAME:
          tryAddAttributeMetadataSlot(history, name, identity.getAttribute3());
          break;
        case DEVICE_ATTR4_METADATA_SLOT_NAME:
          tryAddAttributeMetadataSlot(history, name, identity.getAttribute4());
          break;
        case DEVICE_ATTR5_METADATA_SLOT_NAME:
          tryAddAttributeMetadataSlot(history, name, identity.getAttribute5());
          break;
        case DEVICE_ATTR6_METADATA_SLOT_NAME:
          tryAddAttributeMetadataSlot(history, name, identity.getAttribute6());
          break;
        case DEVICE_ATTR7_METADATA_SLOT_NAME:
          tryAddAttributeMetadataSlot(history, name, identity.getAttribute7());
          break;
        // Every name arriving here has passed isDeviceAttributeMetadataName. This branch matters
        // only if a name is accepted there but not handled here, in which case it is silently
        // skipped.
        default:
          break;
      }
    }
  }

  /**
   * Adds the grouping attribute to the history metadata only if the trimmed value is non-empty.
   */
  private static void tryAddAttributeMetadataSlot(BIHistory history, String name, String value) {
    // Whitespace-only values count as empty. For example, " AHU1 " is stored as "AHU1", while "
    // " leaves any existing slot unchanged rather than clearing it.
    value = value.trim();
    if (!value.isEmpty()) {
      addOrSetMetadataSlot(history, name, BString.make(value));
    }
  }

  /**
   * Will add a slot with the specified name and value to the history. If the slot already exists, then
   * the value of the slot is set instead.
   */
  private static synchronized void addOrSetMetadataSlot(BIHistory history, String name, BValue value) {
    // The method is static synchronized, so the existence check and the add happen under one class
    // lock. This stops two imports writing the same history from both seeing the slot as missing
    // and both adding it.
    if (history.get(name) == null) {
      history.add(name,
          value,
          METADATA_FLAGS,
          BFacets.NULL,
          Context.NULL);
    } else {
      history.set(name, value);
    }
  }

  /**
   * @return Returns the history service this station has or null if not found.
   */
  private static BHistoryService getHistoryService() {
    try {
      // Only ServiceNotFoundException is handled here; any other error reaches the caller's own
      // catch.
      return (BHistoryService) Sys.getService(BHistoryService.TYPE);
    } catch (ServiceNotFoundException snfe) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("History service not found in station.");
      }
    }
    return null;
  }

}
