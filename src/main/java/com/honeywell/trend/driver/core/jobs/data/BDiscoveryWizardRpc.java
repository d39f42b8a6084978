/*
 * Provides admin-only box RPC calls for a Trend discovery wizard. They submit connection-test,
 * system-scan and module-scan jobs, report license limits and current usage, and read and rewrite
 * the TCP virtual CNC connections of a Trend system. They also create or update the system's LANs
 * and devices from wizard payloads, and summarise or clear the module discovery file. Every public
 * entry point first requires the admin role, then resolves the target system from an ord string
 * against the local host. LAN commits run addOrUpdateLan, then addOrUpdateDevice per device, then
 * sortLanProperties. CNC commits match payload rows to existing CNCs by address and port, and
 * remove any CNC left unmatched.
 */
package com.honeywell.trend.driver.core.jobs.data;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVCncConnectionPriority;
import com.honeywell.trend.driver.comm.linklayer.BVCncConnectionStateEnum;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfile;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.BTrendSystemType;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BDeviceLearnStatus;
import com.honeywell.trend.driver.core.device.configuration.BEthernetModuleType;
import com.honeywell.trend.driver.core.device.configuration.BInternetworkDeviceType;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConnectivity;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.device.configuration.BTrendNetworkEthernet;
import com.honeywell.trend.driver.core.device.configuration.BTrendVcncTcpIp;
import com.honeywell.trend.driver.core.jobs.BModuleWizardCommitJob;
import com.honeywell.trend.driver.core.jobs.BModuleWizardDiscoveryJob;
import com.honeywell.trend.driver.core.jobs.BModuleWizardSupport;
import com.honeywell.trend.driver.core.jobs.BPointDiscoveryOption;
import com.honeywell.trend.driver.core.jobs.BSystemDiscoveryJob;
import com.honeywell.trend.driver.core.jobs.BTestConnectVCncJob;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.file.BFileSystem;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneException;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * 
 * This class is used to provide an RPC interface to a collection of function normally used
 * to support the interaction with a web page and a collection of web services.
 */
@NiagaraType
public final class BDiscoveryWizardRpc
  extends BObject
{
   //region Type

   /**
    * Gets the type.
    *
    * @return the type
    * @category Type
    */
   public Type getType() { return TYPE; }

   /** The Constant TYPE. */
   public static final Type TYPE = Sys.loadType(BDiscoveryWizardRpc.class);

   //endregion Type

   /**
 * Submit test connect job.
 *
 * @param args the args
 * @param cx   the cx
 * @return the string
 */
@NiagaraRpc(isSecure = true, permissions = "unrestricted", transports = @Transport(type = TransportType.box))
   public static String submitTestConnectJob(Map<String, Object> args, Context cx)
   {
      // The admin check runs before anything is built, so a non-admin caller gets a
      // SecurityException and no job is created or submitted.
      checkAdminUser(cx);
      // The factory copies the system ord, system type, initial address, insecure flag and
      // credentials from args into a job configuration; createConfigFromParameters shows which
      // keys must be present.
      BTestConnectVCncJob job = (new WizardRpcJobFactory()).makeConnectionTestJob(args);
      // Submitting starts the job and yields its ord, whose string form is returned to the caller.
      BOrd result = job.submit(cx);
      return result.toString(cx);
   }

   /**
    * Submit system scanning job.
    *
    * @param args the args
    * @param cx   the cx
    * @return the string
    */
   @NiagaraRpc(isSecure = true, permissions = "unrestricted", transports = @Transport(type = TransportType.box))
   public static String submitSystemScanningJob(Map<String, Object> args, Context cx)
   {
      
      checkAdminUser(cx);
      // Uses the same configuration keys as the connection test; only the job type built around
      // the configuration differs.
      BSystemDiscoveryJob job = new WizardRpcJobFactory().makeSystemDiscoveryJob(args);
      BOrd result = job.submit(cx);
      return result.toString(cx);
   }
   
   /**
    * Submit module scanning job.
    *
    * @param args the args
    * @param cx   the cx
    * @return the string
    */
   @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
   public static String submitModuleScanningJob(Map<String, Object> args, Context cx)
   {
      
      checkAdminUser(cx);
      // Unlike the other two jobs, this one is built from a list of device selections and
      // discovery flags rather than a connection configuration.
      BModuleWizardDiscoveryJob job = new WizardRpcJobFactory().makeModuleDiscoveryJob(args);
      BOrd result = job.submit(cx);
      return result.toString(cx);
   }

   /**
    * Get the Java Timezone ID for the current station instance.
    *
    * @param cx
    * @return
    */
      @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
      public static String getDefaultTimeZoneForSystem(Context cx) {
         checkAdminUser(cx);
         // The returned id is in the form BTimeZone.getTimeZone accepts, so it can be sent back as
         // timezoneId to updateSystemProperties.
         BTimeZone localZone = BTimeZone.getLocal();
         return localZone.getId();
      }

/**
 * Returns counts of the :
 * 1. Global (regardless of integration) :
 *     (i)   maximum allowed point, histories and schedules
 *     (ii)  current point, histories and schedules
 * 2. Counts per integration      :
 *     (i)   current point, histories and schedules
 *
 * The target handle is only used when checking the existing usage counts under the target
 * and not the license limits.
 *
 * @param args Name/Value Map of arguments - Expects an entry called "targetHandle"
 * @param cx
 */
@NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
public static Map<String, Integer> getLicenseCounts(Map<String, Object> args, Context cx){
   checkAdminUser(cx);

   // Usage is counted by type: proxy extensions stand for points, history imports for histories,
   // and schedule exports plus schedule imports together for schedules.
   final String PROXY_EXT_TYPE_SPEC = "TrendN4:TrendProxyExt";
   final String HISTORY_IMPORT_TYPE_SPEC = "TrendN4:TrendHistoryImport";
   final String SCHEDULE_EXPORT_TYPE_SPEC = "TrendN4:TrendScheduleExport";
   final String SCHEDULE_IMPORT_TYPE_SPEC = "TrendN4:TrendScheduleImport";
   // Entries are put one at a time inside the try, so an exception part way through returns a
   // partly filled map rather than failing the call.
   Map<String, Integer> counts = new HashMap<>();

   try {
      BComponent root = Sys.getStation().getComponentSpace().getRootComponent();
      // A missing targetHandle becomes null and is formatted into the query ord as the text null;
      // queryExistingUsageCount turns any failure of that query into 0.
      String targetHandle = (String)args.get("targetHandle");
      // The root component's handle makes the global counts cover the whole station.
      String rootHandle = root.getHandle().toString();

      // Add the max allowed points, histories and schedules. The point limit is taken from the
      // globalCapacity feature unless TrendN4 points are excluded from it, otherwise the
      // trendIq feature is used.
      counts.put("maxPoints", getLicenseFeatureCount("point.limit", -1));
      // Histories and schedules always take their limit from the trendIq feature; -1 is passed as
      // the default, which is also the value used for unlimited.
      counts.put("maxHistories", getLicenseFeatureCount("history.limit", -1));
      counts.put("maxSchedules", getLicenseFeatureCount("schedule.limit", -1));

      // Add the current usage counts for the global scope (already activated points etc
      // across all devices)
      counts.put("currentPointsGlobal", queryExistingUsageCount(PROXY_EXT_TYPE_SPEC, rootHandle));
      counts.put("currentHistoriesGlobal", queryExistingUsageCount(HISTORY_IMPORT_TYPE_SPEC, rootHandle));
      // Schedule usage adds both directions, e.g. 4 exports and 3 imports report 7.
      counts.put("currentSchedulesGlobal", 
         queryExistingUsageCount(SCHEDULE_EXPORT_TYPE_SPEC, rootHandle) + 
         queryExistingUsageCount(SCHEDULE_IMPORT_TYPE_SPEC, rootHandle));

      // Add the current usage counts under the target component
      counts.put("currentPointsTarget", queryExistingUsageCount(PROXY_EXT_TYPE_SPEC, targetHandle));
      counts.put("currentHistoriesTarget", queryExistingUsageCount(HISTORY_IMPORT_TYPE_SPEC, targetHandle));
      counts.put("currentSchedulesTarget",
         queryExistingUsageCount(SCHEDULE_EXPORT_TYPE_SPEC, targetHandle) + 
         queryExistingUsageCount(SCHEDULE_IMPORT_TYPE_SPEC, targetHandle));
   } catch ( Exception e ) {}
   return counts;
}

/**
 * Attempts to return the License "limit" based on the Tridium "globalCapacity" feature
 * (point limit only, when TrendN4 points are not excluded) or the Tridium "trendIq" feature.
 * 
 * @param name the name of the property property to return from the feature
 * @param def the default value to return in case of issues with conversion or not found
 * 
 * @return the feature value if found, 0 if no limit, -1 if unlimited
 */
private static int getLicenseFeatureCount(String name, int def) {
   try {
      // Both features are looked up on every call; an unlicensed feature or a license database
      // error gives null here instead of an exception.
      Feature trendIqFeature = getLicenseFeature("Tridium", "trendIq");
      Feature globalCapacityFeature = getLicenseFeature("Tridium", "globalCapacity");
      // checking if globalCapacityFeature is valid
      if ("point.limit".equals(name) && globalCapacityFeature != null && !trendDriverPointsAreExcludedFromGlobalCapacity(globalCapacityFeature)) {
         // Only the point limit can come from globalCapacity, and only when that feature exists
         // and its excludedPoints list does not name TrendN4; with excludedPoints of "A; TrendN4"
         // the trendIq feature is used instead.
         return getFeatureLimit(globalCapacityFeature, name, def); 
      } else if (trendIqFeature == null) {
         // Without a trendIq feature the caller's default is returned, which getLicenseCounts
         // always passes as -1.
         return def;
      }

      return getFeatureLimit(trendIqFeature, name, def);
   } catch (NumberFormatException e) {
      return def;
   }
}

private static Feature getLicenseFeature(String vendor, String feature) {
   try {
      // Callers test for null instead of handling FeatureNotLicensedException or
      // LicenseDatabaseException themselves.
      return Sys.getLicenseManager().getFeature(vendor, feature);
   } catch (FeatureNotLicensedException | LicenseDatabaseException e) {
      return null;
   }
}

private static boolean trendDriverPointsAreExcludedFromGlobalCapacity(Feature globalCapacityFeature) {
   // The attribute is split on semicolons and each entry trimmed, so "TrendN4" matches with
   // surrounding spaces but not in another case or inside a longer entry.
   return Arrays.stream(globalCapacityFeature.get("excludedPoints").split(";"))
                  .map(String::trim)
                  .anyMatch(excludedPoint -> "TrendN4".equals(excludedPoint));
}

/**
 * Get the Feature limit for a given feature property name. If the property is not found, 0 is 
 * returned. If the property is set to none, -1 is returned.
 */

private static int getFeatureLimit(Feature feature, String name, int def) {
   // Value cases: an absent attribute gives 0, the text none gives -1, a number such as "250"
   // gives 250, and anything else, such as "250k", gives def.
   String val = feature.get(name);
   if (val == null) {
      return 0;
   }
   if ("none".equals(val)) { // Unlimited
      return -1;
   }
   try {
      return Integer.parseInt(val);
   } catch (NumberFormatException e) {
      return def;
   }
}
/**
 * Gets the count of instances of the given type found under the component with the given
 * handle. This is a BQL count query against the station.
 *
 * @param ordRoot the handle of the component to search under.
 * @return the integer count of the instances found
 */
private static int queryExistingUsageCount(String type, String ordRoot) {
   try {
      // The ord resolves the component by handle in the local station and runs a BQL COUNT(*) over
      // instances of the type beneath it; with the root handle this spans the station.
      BOrd ord = BOrd.make(String.format("local:|station:|h:%s|bql:select COUNT(*) from %s", ordRoot, type));
      BITable<BInteger> result = (BITable<BInteger>) ord.resolve().get();
      // The count is taken from the first column of the first row, after advancing the cursor
      // once.
      Column valueColumn = result.getColumns().get(0);
      TableCursor<BInteger> cursor = result.cursor();
      cursor.next();
      return ((BInteger) cursor.cell(valueColumn)).getInt();

   } catch (Exception exc) {
      // Any exception while building, resolving or reading the query is reported as a count of 0,
      // so the license summary never fails on one bad count.
      return 0;
   }
}

   /**
    * Returns the supervisor user of the system's connection manager and whether the supervisor
    * credentials have been set.
    * @param ord The ord of the supervisor system to be checked
    * @param cx The Context
    * @return Key/Value map with the supervisor user and whether a password is set
    */
   @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
   public static Map<String, Object> querySupervisorSystemAccountCredentials(String ord, Context cx) {

      checkAdminUser(cx);

      // Get reference to the SupervisorSystem that was added
      BTrendSystem system = ((BTrendSystem) (BOrd.make(ord)).resolve(BLocalHost.INSTANCE).get());

      // The supervisor account and its credentials are held by the system's virtual CNC connection
      // manager.
      BVirtualCncConnectionManager2 mgr = system.getVCncConnectionManager();

      Map<String, Object> props = new HashMap<>();
      props.put("user", mgr.getSupervisorUser());
      // Only whether the credentials differ from their default is reported; the map holds just the
      // user name and this flag.
      props.put("passwordSet", mgr.getSupervisorCredentials().isDefault() ? false : true);

      return props;
   }

   /**
    * Queries for any already configured CNC connections
    *
    * @param ord
    * @param cx
    * @return
    */
   @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
   public static List<Map<String, Object>> queryExistingCncs(String ord, Context cx) {

      checkAdminUser(cx);
      
      // Get reference to the SupervisorSystem that was added
      BTrendSystem system = ((BTrendSystem) (BOrd.make(ord)).resolve(BLocalHost.INSTANCE).get());
      
      BVirtualCncConnectionManager2 mgr = system.getVCncConnectionManager();
      
      // The permanent alarm profile is fetched once and compared by equality with each CNC's
      // resolved profile in the loop.
      BVCncCommunicationProfile permanentProfile = TrendUtil.getConnectionProfiles(mgr).getPermanentAlarmConnection();
      
      LinkedList<Map<String, Object>> cncs = new LinkedList<>();
      
      // Reading the CNC children and their passwords runs as a privileged action; the lambda fills
      // the list, which is returned once doPrivileged completes.
      PrivilegedAction<Void> doPrivileged = () -> {
         // Only TCP connections are listed
         for (BTcpVirtualCnc2 existing : mgr.getChildren(BTcpVirtualCnc2.class)) {
            Map<String, Object> cnc = new HashMap<String, Object>();
            cnc.put("name", existing.getName());
            cnc.put("cncAddress", existing.getDeviceAddress()); // (os)
            cnc.put("lanAddress", existing.getLanAddress()); // (lan)
            cnc.put("remoteAddress", existing.getRemoteAddress()); // host address
            cnc.put("remotePort", existing.getRemoteBoundPort()); // port number
            // Priority is sent as its ordinal, the same integer that udpdateProfileAndPriority
            // turns back into a BVCncConnectionPriority.
            cnc.put("priority", existing.getPriority().getOrdinal());
            // isConnected is true only for the connected state; every other state reports false.
            cnc.put("isConnected", existing.getConnectionState().equals(BVCncConnectionStateEnum.connected));
            cnc.put("cncUser", existing.getCncUser());
            cnc.put("handle", existing.getHandle().toString());

            // The cncPollHex key is left out entirely when the CNC has no poll response.
            if (existing.getCncWPollResponseHex() != null) {
               cnc.put("cncPollHex", existing.getCncWPollResponseHex());
            }
            
            // passwordSet is only added when true; a default password, or an error reading it,
            // leaves the key absent, so clients must read a missing key as not set.
            try {
               if ( !existing.getCncPassword().isDefault()) {
                  cnc.put("passwordSet", true);
               }
            } catch (Exception ignore) {
            }
            
            try { 
               // permanent is absent when the CNC has a null profile ord, true or false when the
               // profile resolves, and false when resolution throws UnresolvedException.
               BOrd profileOrd = existing.getVCncCommunicationProfile();
               if ( !profileOrd.isNull() ) {
                  BVCncCommunicationProfile profile =(BVCncCommunicationProfile) profileOrd.resolve(existing).get();
                  cnc.put("permanent", permanentProfile.equals(profile));
               }
            } catch ( UnresolvedException ignore ) {
               cnc.put("permanent", false);
            }
            
            cncs.add(cnc);
         }
         return null;
      };
      AccessController.doPrivileged(doPrivileged);
      return cncs;
   }

   /**
    * Sets the timezone, pin and display name of the supervisor system and sorts its properties.
    * @param params
    * @param cx
    */
   @NiagaraRpc(permissions = "unrestricted", isSecure = true, transports = @Transport(type = TransportType.box))
   public static void updateSystemProperties(Map<String, Object> params, Context cx) {

      checkAdminUser(cx);

      // Get reference to the SupervisorSystem that was added
      String ord = (String) params.get("ord");
      // Unlike the other calls, this one receives the system ord inside params under the key ord.
      BTrendSystem system = ((BTrendSystem) (BOrd.make(ord)).resolve(BLocalHost.INSTANCE).get());

      // Set the timezone.
      try {
         // An unknown timezone id throws TimeZoneException, which leaves the system's current
         // timezone unchanged.
         BTimeZone zone = BTimeZone.getTimeZone((String)params.get("timezoneId"));
         system.setTimezone(zone);
      } catch (TimeZoneException e) {
         // unknown time zone ids are ignored
      }

      // Set the pin
      if (params.containsKey("pin")) {
         // The PIN is stored AES-256 encoded, and only when the key is present, so omitting pin
         // keeps the existing one.
         system.setPin(BPassword.make((String) params.get("pin"),
               BAes256PasswordEncoder.ENCODING_TYPE));
      }

      // make sure we sort the properties.
      sortSystemProperties(system);
      
      //set the NAME!
      BComponent parent = (BComponent) system.getParent();
      // The display name is set on the parent's slot that holds the system, so a value such as
      // "Site A" changes the shown name while the slot name stays the same.
      String displayName = (String) params.get("displayName");
      parent.setDisplayName(system.getPropertyInParent(), BFormat.make(displayName), cx);
   
   }

   /**
    * Removes all lan objects from a given Supervisor System.
    * @param ord ord of the Supervisor System to remove the LANs from
    * @param cx Context
    */
   @NiagaraRpc(permissions = "unrestricted", isSecure = true, transports = @Transport(type = TransportType.box))
   public static void scrubExistingSystemData(String ord, Context cx) {

      checkAdminUser(cx);

      // Get reference to the SupervisorSystem that was added
      BTrendSystem system = ((BTrendSystem) (BOrd.make(ord)).resolve(BLocalHost.INSTANCE).get());

      // remove all children
      BTrendLan[] lans = system.getChildren(BTrendLan.class);
      // The child array is taken before the loop, so removing LANs inside it does not disturb the
      // iteration; only BTrendLan children are removed.
      for (BTrendLan lan : lans) {
         system.remove(lan);
      }
   }

   /**
    * Adds or updates a lan and its devices on the given system.
    *
    * This method must execute using AccessController.doPrivileged or else security
    * access violations may occur.
    *
    * @param ord
    * @param lanData
    * @param cx
    * @throws PrivilegedActionException 
    */
   @NiagaraRpc(permissions = "unrestricted", isSecure = true, transports = @Transport(type = TransportType.box))
   public static void commitLanUpdates(
      String ord,
      Map<String, Object> lanData,
      Context cx
   ) throws PrivilegedActionException
   {
      checkAdminUser(cx);
   
      // Defaults to false, so display names of existing LANs and devices are kept unless the
      // caller asks otherwise; new ones are always named.
      boolean updateDisplayNames = (Boolean)lanData.getOrDefault("updateDisplayNames", false);

      BTrendSystem system = ((BTrendSystem) (BOrd.make(ord)).resolve(BLocalHost.INSTANCE).get());
      
      // 1) Add/Update the (de-serialized) TrendLan and Devices
      BTrendLan lan = addOrUpdateLan(system, lanData, updateDisplayNames);
      
      // Without a devices list only the LAN itself is added or updated and its device slots are
      // not re-sorted.
      if (lanData.containsKey("devices")) {
         @SuppressWarnings("unchecked")
         List<Map<String, Object>> devices = (List<Map<String, Object>>)lanData.get("devices");         
         // The LAN passed here is the one found by address or the one just mounted, so devices
         // always go under a LAN that is in the system.
         addOrUpdateDevices(lan, devices, updateDisplayNames);
         // Sorting after the device loop places newly appended device slots among the existing
         // ones by address.
         sortLanProperties(lan);
      }
   }

  /**
   * Create virtual Tcp CNC objects for the devices on the supervisor system
   *
   * @param ord
   * @param cncs
   * @param cx
   */
  @NiagaraRpc(permissions = "unrestricted", isSecure = true, transports = @Transport(type = TransportType.box))
  public static void createVCncsForSystem(String ord, List<Map<String, Object>> cncs, Context cx) {

    checkAdminUser(cx);

    BTrendSystem system = ((BTrendSystem)(BOrd.make(ord)).resolve(BLocalHost.INSTANCE).get());
    BVirtualCncConnectionManager2 connections = system.getVCncConnectionManager();

    // All reconciliation runs privileged; existing CNCs are read once into a map, and each payload
    // row that matches one removes it from that map.
    PrivilegedAction<Void> privAction = () -> {

      Map<String, BTcpVirtualCnc2> existingCncs = getExistingCncs(connections);

      for (Map<String, Object> props : cncs) {

        // remoteAddress is required, while ipAddress and hostname are optional and only serve as
        // extra keys for matching an existing CNC.
        String remoteAddress = (String)props.getOrDefault("remoteAddress", null);
        String ipAddress = (String)props.getOrDefault("ipAddress", null);
        String hostname = (String)props.getOrDefault("hostname", null);
        
        // These values must be Integers; -1 marks a missing field for the check below.
        int lanAddress = (Integer)props.getOrDefault("lan", -1);
        int deviceAddress = (Integer)props.getOrDefault("os", -1);
        int remotePort = (Integer)props.getOrDefault("remotePort", -1);

        // These are required.
        if (remotePort == -1 || remoteAddress == null || lanAddress == -1 || deviceAddress == -1) {
          // Incomplete rows are skipped without error and claim no existing CNC, so an existing
          // CNC they would have matched is removed by the loop below.
          continue;
        }

        // Reuses an existing CNC matched by remote address, then hostname, then IP address, each
        // with the port; otherwise a new, unmounted CNC is made.
        BTcpVirtualCnc2 cnc = getOrMakeTcpCnc(existingCncs, remoteAddress, remotePort, ipAddress, hostname);
        
        // Set properties that are updated, etc.
        udpdateProfileAndPriority(props, connections, cnc);
        updateSecureCncProperties(props, cnc);

        // Only new CNCs are named and added; a reused CNC keeps its current slot name even if its
        // LAN or device address changed.
        if (!cnc.isMounted()) {
          // Name is L plus three-digit LAN plus O plus three-digit device address, e.g. LAN 12,
          // device 34 gives L012O034.
          String name = String.format("L%03dO%03d", lanAddress, deviceAddress);
          // The trailing '?' lets the manager pick a unique slot name when one with that name
          // already exists.
          connections.add(SlotPath.escape(name) + '?', cnc);
        }

        // Only disconnected CNCs are asked to connect; a CNC in any other state is left as it is.
        if (cnc.getConnectionState().equals(BVCncConnectionStateEnum.disconnected)) {
          cnc.connect();
        }
      }
      
      // Remove any unused CNC connections.
      for (BTcpVirtualCnc2 toRemove : existingCncs.values()) {
        // The map now holds only CNCs no payload row claimed; each is deactivated before it is
        // removed from the manager.
        toRemove.deactivateConnection();
        connections.remove(toRemove);
      }
      
      return null;
    };

    AccessController.doPrivileged(privAction);
  }

  /**
   * Builds the lookup used by getOrMakeTcpCnc, keyed as remote address, colon, bound port, e.g.
   * "A:10001".
   */
  private static Map<String, BTcpVirtualCnc2> getExistingCncs(BVirtualCncConnectionManager2 connections) {
    Map<String, BTcpVirtualCnc2> existing = new HashMap<String, BTcpVirtualCnc2>();

    for (BTcpVirtualCnc2 cnc : connections.getChildren(BTcpVirtualCnc2.class)) {
      // putIfAbsent keeps the first CNC when two share a key; a later one with the same key is
      // never in the map, so it is neither matched nor removed.
      existing.putIfAbsent(cnc.getRemoteAddress() + ':' + cnc.getRemoteBoundPort(), cnc);
    }

    return existing;
  }

  private static BTcpVirtualCnc2 getOrMakeTcpCnc(Map<String, BTcpVirtualCnc2> existingCncs, String remoteAddress,
      int remotePort, String ipAddress, String hostname) {
    BTcpVirtualCnc2 cnc = null;
    // Same key format as getExistingCncs; the String on the left makes the char and int append as
    // text.
    String key = remoteAddress + ':' + remotePort;

    if (existingCncs.containsKey(key)) {
      // Matched entries are removed from the shared map, so after all rows the caller's map holds
      // only unclaimed CNCs.
      cnc = existingCncs.remove(key);
    }

    if ((cnc == null) && (hostname != null)) {
      // Lets a CNC stored under a hostname match a row whose remoteAddress differs, e.g. a CNC
      // stored as "plant:10001" matches a row with hostname plant and port 10001.
      key = hostname + ':' + remotePort;

      if (existingCncs.containsKey(key)) {
        cnc = existingCncs.remove(key);
      }
    }

    if ((cnc == null) && (ipAddress != null)) {
      // The last fallback tries the IP address with the same port.
      key = ipAddress + ':' + remotePort;

      if (existingCncs.containsKey(key)) {
        cnc = existingCncs.remove(key);
      }
    }

    if (cnc == null) {
      // A new CNC gets only its address and port here; profile, priority, credentials and slot
      // name are set by the caller.
      cnc = new BTcpVirtualCnc2();
      cnc.setRemoteAddress(remoteAddress);
      cnc.setRemoteBoundPort(remotePort);
    }

    return cnc;
  }

    private static void udpdateProfileAndPriority(Map<String, Object> props,
        BVirtualCncConnectionManager2 connections, BTcpVirtualCnc2 cnc) {
      // Priority defaults to 0 and permanent to true, so a row without these fields gets priority
      // 0 and the permanent alarm profile.
      int priority = (Integer)props.getOrDefault("priority", 0);
      boolean permanent = (boolean)props.getOrDefault("permanent", true);

      cnc.setPriority(BVCncConnectionPriority.make(priority));

      if (permanent) {
        // The profile is stored as the slot path ord of one of the manager's profiles, which
        // queryExistingCncs later resolves and compares to report permanent.
        cnc.setVCncCommunicationProfile(TrendUtil.getConnectionProfiles(connections).getPermanentAlarmConnection().getSlotPathOrd());
      } else {
        cnc.setVCncCommunicationProfile(TrendUtil.getConnectionProfiles(connections).getLanOnDemandConnection().getSlotPathOrd());
      }
    }

  /**
   * Update properties on the CNC that are secure values
   * @param props the map of CNC properties from the initialized map
   * @param cnc
   */
  private static void updateSecureCncProperties(Map<String, Object> props, BTcpVirtualCnc2 cnc) {

    // Both default to null, which leaves the CNC's current user or password unchanged.
    String cncUser = (String)props.getOrDefault("cncUser", null);
    String cncPassword = (String)props.getOrDefault("cncPassword", null);

    // A password is written only when this flag is true; a password sent without it is ignored.
    boolean cncPasswordDirty = (boolean)props.getOrDefault("cncPasswordDirty", false);

    if (cncUser != null) {
      cnc.setCncUser(cncUser);
    }

    if (cncPassword != null && cncPasswordDirty) {
      // Stored AES-256 encoded, like the system, LAN and device PINs.
      cnc.setCncPassword(BPassword.make(cncPassword, BAes256PasswordEncoder.ENCODING_TYPE));
    }

}

/**
 * This will add or update a given BTrendLan and return it
 * @param system
 * @param lanData
 * @return
 * @throws PrivilegedActionException 
 */
  private static BTrendLan addOrUpdateLan(
     BTrendSystem system,
     Map<String, Object> lanData,
     boolean updateDisplayNames
  ) throws PrivilegedActionException
  {
    // The LAN update runs as a privileged action; its exceptions, such as a missing address,
    // incType or tech key failing to unbox, reach the caller wrapped in PrivilegedActionException.
    return AccessController.doPrivileged(new PrivilegedExceptionAction<BTrendLan>() {

       @Override
       public BTrendLan run() throws Exception {
          int lanAddress = (Integer) lanData.get("address");

          // An existing LAN is found by LAN address rather than slot name; the first match wins.
          BTrendLan lan = Arrays.stream(system.getChildren(BTrendLan.class))
             .filter(x -> x.getLanAddress() == lanAddress)
             .findFirst()
             .orElse(null);

          if (lan == null) {
             // Make the new Lan object
             lan = new BTrendLan();
             // A new LAN gets only its address here; it is mounted further down after its
             // properties are set.
             lan.setLanAddress(lanAddress);
          }

          // Set properties
          lan.setIncType(BInternetworkDeviceType.make((Integer) lanData.get("incType")));
          lan.setNetworkTechnology(BNetworkTechnology.make((Integer) lanData.get("tech")));
          lan.setLanLabel((String) lanData.get("label"));

          // The PIN is replaced only when the key is present, AES-256 encoded.
          if (lanData.containsKey("pin")) {
             lan.setPin(BPassword.make((String) lanData.get("pin"),
                BAes256PasswordEncoder.ENCODING_TYPE));
          }

          // set the display name for a new LAN, or update it for an existing LAN when requested
          final String updatedDisplayName = getDisplayNameFormat(lanAddress, lan.getLanLabel());
          // A new LAN is added under L plus three digits, e.g. address 5 gives L005, then shown as
          // "(005) " followed by its label.
          if (!lan.isMounted())
          {
             system.add(getSlotNameForLan(lanAddress), lan);
             system.setDisplayName(lan.getPropertyInParent(), BFormat.make(updatedDisplayName), null);
          }
          else
          {
             final String existingDisplayName = lan.getDisplayName(null);
             // An existing LAN is renamed only on request, when the name differs, and when the new
             // name does not look like a default one, so a default discovered label never replaces
             // a name set earlier.
             if (updateDisplayNames && !existingDisplayName.equals(updatedDisplayName) &&
                !matchesDefaultLanLabel(updatedDisplayName))
             {
                system.setDisplayName(lan.getPropertyInParent(), BFormat.make(updatedDisplayName), null);
             }
          }

          return lan;
       }
    });
     
  }

  /**
   * Checks that the provided lan label matches the default, nameless pattern
   * @param label
   * @return true if the label was a nameless LAN label
   */
  private static boolean matchesDefaultLanLabel(String label) {
     // The pattern is a bracketed three-digit address, a space, then the lexicon's default LAN
     // name with its {0} placeholder turned into three digits, matching what getDisplayNameFormat
     // makes from a default label.
     return DEFAULT_LAN_DISPLAY_NAME_PATTERN.matcher(label).matches();
  }

  /**
   *
   * Add or update a list of devices to the supplied lan
   *
   * @param lan
   * @param devices
   * @param updateDisplayNames
   * @throws PrivilegedActionException 
   */
  private static void addOrUpdateDevices(
     final BTrendLan lan,
     final List<Map<String, Object>> devices,
     final boolean updateDisplayNames
  ) throws PrivilegedActionException
  {
     // All devices share one privileged action; addOrUpdateDevice catches its own exceptions, so
     // one bad entry does not stop the rest.
     AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
        @Override
        public Void run() throws Exception {
           for (Map<String, Object> deviceData : devices) {
              addOrUpdateDevice(lan, deviceData, updateDisplayNames);
           }
           return null;
        }
    });
  }

   /**
    * Adds or updates a single device on the supplied lan; errors are logged and ignored.
    *
    * @param lan
    * @param data
    * @param updateDisplayNames
    */
  private static void addOrUpdateDevice(
     BTrendLan lan,
     Map<String, Object> data,
     boolean updateDisplayNames
  ) 
  {
     final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);
     try {
        // 1) Create the device object
        int deviceAddress = (Integer) data.get("address");
        // Returns the device matched by address or a new unmounted one, with identity and
        // configuration already updated from data.
        BTrendDevice device = makeOrUpdateDevice(lan, deviceAddress, data);

        // 2) try and add the ipNetwork and vcnc objects
        BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();

        // Connectivity is rebuilt before mounting, so a new device enters the LAN with its
        // networks and CNC entries already in place.
        tryUpdateDeviceConnectivity(device, data);

        // set the display name for a new device, or update it for an existing device when requested
        final String updatedDisplayName = getDisplayNameFormat(deviceAddress, identity.getDeviceIdentifier());
        // A new device goes under O plus three digits, e.g. address 34 gives O034, shown as "(034)
        // " followed by its device identifier.
        if (!device.isMounted()) {
           lan.add(getSlotNameForDevice(deviceAddress), device);
           lan.setDisplayName(device.getPropertyInParent(), BFormat.make(updatedDisplayName), null);
        } else {
           final String existingDisplayName = device.getDisplayName(null);
           // Same rename rules as for LANs, checked against the default device-name pattern.
           if (updateDisplayNames && !existingDisplayName.equals(updatedDisplayName) &&
                !matchesDefaultDeviceLabel(updatedDisplayName)) {
              lan.setDisplayName(device.getPropertyInParent(), BFormat.make(updatedDisplayName), null);                                
           }
        }

        // 3) Set the password if this is included in the payload.
        if (data.containsKey("pin")) {
           // The device PIN is replaced only when the key is present, AES-256 encoded.
           device.getConfiguration().getAuthentication().setPin(
              BPassword.make(
                 (String)data.get("pin"),
                 BAes256PasswordEncoder.ENCODING_TYPE
                 )
           );
        }
     } catch (Exception e) {
        // Failures are only logged at FINE, and the RPC call still completes normally.
        if (logger.isLoggable(Level.FINE)) {
           logger.log(Level.FINE, "Unexpected error adding/updating device from discovery wizard.", e);
        }
     }
  }

/**
 * Returns the existing BTrendDevice with the matching address, or a new one, updated from the data.
 * @param lan
 * @param address
 * @return 
 * @throws java.io.IOException 
 */
  private static BTrendDevice makeOrUpdateDevice(
     BTrendLan lan,
     int address,
     Map<String, Object> data
  ) throws IOException
  {
     // Existing devices are matched by the address in their identification; the first match wins.
     BTrendDevice device = Arrays.stream(lan.getChildren(BTrendDevice.class))
     .filter(x -> x.getConfiguration().getIdentification().getDeviceAddress() == address)
     .findFirst()
     .orElse(null);

     if (device == null) {
        device = new BTrendDevice();
        // A new device gets only its address here; addOrUpdateDevice mounts it later.
        device.getConfiguration().getIdentification().setDeviceAddress(address);
     }

     BTrendDeviceConfiguration configuration = device.getConfiguration();
     BTrendDeviceIdentity identity = configuration.getIdentification();

     // Update the various properties 
     identity.setDeviceIdentifier((String) data.get("label"));
     // Absent keys for these values pass null to the setters.
     identity.setHexEncodedWComms((String) data.get("wcomms"));
     identity.setVersionString((String) data.get("version"));
     identity.setDeviceGroup(BPrimaryDeviceClassEnum.make((Integer) data.get("group")));
     identity.setMacAddress((String) data.get("mac"));
     identity.setSiteGUID((String) data.get("siteGuid"));
     // The numbered attributes default to empty strings when absent.
     identity.setAttribute2((String) data.getOrDefault("attribute2", ""));
     identity.setAttribute3((String) data.getOrDefault("attribute3", ""));
     identity.setAttribute4((String) data.getOrDefault("attribute4", ""));
     identity.setAttribute5((String) data.getOrDefault("attribute5", ""));
     identity.setAttribute6((String) data.getOrDefault("attribute6", ""));
     identity.setAttribute7((String) data.getOrDefault("attribute7", ""));
     configuration.setLearnStatus(BDeviceLearnStatus.make((Integer) data.get("learnStatus")));
     configuration.getTimeManagement().setTimeMaster((Boolean) data.get("timemaster"));

     // The facets arrive as a single string and are parsed by BFacets.make.
     configuration.setDeviceFacets(BFacets.make((String) data.get("deviceFacets")));

     return device;
  }

  private static boolean matchesDefaultDeviceLabel(String label) {
     // Built like the LAN pattern from the default device-name lexicon entry, so only names in
     // that generated form match.
     return DEFAULT_DEVICE_DISPLAY_NAME_PATTERN.matcher(label).matches();
  }
  
  /**
   *
   * For a given device try and add the connectivity pieces
   *
   * @param device
   */
  @SuppressWarnings("unchecked")
  private static void tryUpdateDeviceConnectivity(
     BTrendDevice device,
     Map<String, Object> deviceData
  )
  {
     BTrendDeviceConnectivity connectivity = device.getConfiguration().getConnectivity();
     // All connectivity entries are removed first, so the payload replaces rather than merges, and
     // a device without ipNetworks or vcncs keys ends up with none.
     connectivity.removeAll();

     if (deviceData.containsKey("ipNetworks")) {

        List<Map<String, Object>> networks = (List<Map<String, Object>>) deviceData.get("ipNetworks");

        for (Map<String, Object> ipNetwork : networks) {

           BTrendNetworkEthernet ethernet = new BTrendNetworkEthernet();
           // Casting the map value to int unboxes an Integer, so a missing instance throws and the
           // device is skipped by addOrUpdateDevice.
           ethernet.setInstance((int) ipNetwork.get("instance"));
           ethernet.setIpAddress((String) ipNetwork.get("ip"));
           ethernet.setHostname((String) ipNetwork.get("host"));
           ethernet.setDynamicHostConfigurationProtocol((Boolean) ipNetwork.get("dhcp"));

           // An absent moduleType, or a tag outside the enum's range, keeps the DEFAULT value
           // instead of throwing.
           BEthernetModuleType moduleType  = BEthernetModuleType.DEFAULT;

           if (ipNetwork.containsKey("moduleType")) {
              String tag = (String) ipNetwork.get("moduleType");
              if (moduleType.getRange().isTag(tag)) {
                 moduleType = BEthernetModuleType.make(tag);
              }
           }

           ethernet.setModuleType(moduleType);

           // Slot name is eth plus the instance for the unspecified type, otherwise the module's
           // name plus the instance, e.g. unspecified instance 1 gives eth1.
           String slot = moduleType.equivalent(BEthernetModuleType.unspecified) ?
              "eth" :
              moduleType.getModuleName();
           slot += ethernet.getInstance();

           // The trailing '?' makes the slot name unique if two networks share a name.
           connectivity.add(slot + '?', ethernet);
        }
     }

     if (deviceData.containsKey("vcncs")) {
        List<Map<String, Object>> vcncs = (List<Map<String, Object>>) deviceData.get("vcncs");

        for (Map<String, Object> cncData : vcncs) {
           BTrendVcncTcpIp cnc = new BTrendVcncTcpIp();
           cnc.setInstance((int) cncData.get("instance"));
           cnc.setAddress((int) cncData.get("address"));
           cnc.setPortNumber((int) cncData.get("port"));
           cnc.setSecurityMode((int) cncData.get("security"));
           cnc.setNetworkConnection((int) cncData.get("networkConnection"));
           // Each CNC entry is named C plus its instance, e.g. instance 2 gives C2.
           connectivity.add("C" + cnc.getInstance() + '?', cnc);
        }
     }
  }

  private static void sortSystemProperties(BTrendSystem system) {
    // Reorders the system's dynamic slots so LANs appear in ascending address order, e.g. L010
    // before L020 whatever order they were added in.
    Property[] unsorted = system.getDynamicPropertiesArray();
    Comparator<? super Property> addressComparator = (p1, p2) -> {
       BValue v1 = system.get(p1);
       BValue v2 = system.get(p2);
       // A non-LAN value compares as greater, which places non-LAN slots after the LANs.
       if (!(v1 instanceof  BTrendLan)) return 1;
       if (!(v2 instanceof BTrendLan)) return -1;
       int addr1 = ((BTrendLan)v1).getLanAddress();
       int addr2 = ((BTrendLan)v2).getLanAddress();
       return addr1 - addr2; 
    };
    
    Property[] sorted = Arrays.stream(unsorted).sorted(addressComparator).toArray(Property[]::new);
    // reorder receives every dynamic property in the new order, so no slot is dropped.
    system.reorder(sorted);
 }

  /**
   * Orders the device properties by address
   */
  private static void sortLanProperties(BTrendLan lan) {
     // Orders device slots by the address held in each device's configuration, placing non-device
     // slots after them.
     Property[] unsorted = lan.getDynamicPropertiesArray();
     Comparator<? super Property> addressComparator = (p1, p2) -> {
        BValue v1 = lan.get(p1);
        BValue v2 = lan.get(p2);
        if (!(v1 instanceof  BTrendDevice)) return 1;
        if (!(v2 instanceof BTrendDevice)) return -1;
        int addr1 = ((BTrendDevice)v1).getConfiguration().getDeviceAddress().getDeviceAddress();
        int addr2 = ((BTrendDevice)v2).getConfiguration().getDeviceAddress().getDeviceAddress();
        return addr1 - addr2; 
     };
     
     Property[] sorted = Arrays.stream(unsorted).sorted(addressComparator).toArray(Property[]::new);
     lan.reorder(sorted);
  }

 
   private static String getSlotNameForLan(int address) {
      // Pads to three digits, e.g. 7 gives "L007?"; larger addresses such as 1234 print in full.
      return String.format("%s%03d?", 'L', address);
   }

  private static String getSlotNameForDevice(int address) {
      // Device slots use O, e.g. 34 gives "O034?".
      return String.format("%s%03d?", 'O', address);
  }

  private static String getDisplayNameFormat(int address, String label) {
     // E.g. 7 with label "Boiler" gives "(007) Boiler"; the default-name patterns expect exactly
     // three digits, so addresses of 1000 or more never match them.
     return String.format("(%03d) %s", address, label);
  }

  /**
    * This is the final execute of the newer wizard
    *
    * @param args
    * @param cx
    * @return
    */
   @NiagaraRpc(permissions = "unrestricted", isSecure = true, transports = @Transport(type = TransportType.box))
   public static String commitDiscoveredModules(Map<String, Object> args, Context cx) {
      checkAdminUser(cx);
      final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);
      
      try {         
         BModuleWizardCommitJob job = new BModuleWizardCommitJob();
         
         // The options map is required; if it is missing the exception is caught and the call
         // returns null.
         Map<String, Object> options = (Map<String, Object>)args.get("options");
         
         // Defaults: schedule exports on, schedule imports off, adding points by label off and
         // prefixing module codes off.
         job.setCreateScheduleExports((boolean)options.getOrDefault("createScheduleExports", true));
         job.setCreateScheduleImports((boolean)options.getOrDefault("createScheduleImports", false));
         job.setAddPointsByLabel((boolean)options.getOrDefault("addPointsByLabel", false));
         job.setPrefixModuleCodes((boolean)options.getOrDefault("prefixModuleCodes", false));
         
         // The submitted job's ord string is returned; null below means no job was submitted.
         return job.submit(cx).toString(cx);
         
      } catch ( Exception e ){
         if ( logger.isLoggable(Level.INFO) ) {
            logger.log(Level.INFO, "An unexpected error occurred while committing the wizard changes to the station.", e);
         }
      }
      
      return null;
   }
   
   /**
    * Assembles quantity data from the serialized wizard file results.
    * 
    * @param cx -- reference to the running context
    * @return 
    */
   @NiagaraRpc(permissions = "unrestricted", isSecure = true, transports = @Transport(type = TransportType.box))
   public static Map<String, Object> getDiscoverySummariesFromFile(Context cx) {
      
      checkAdminUser(cx);
      final TrendContextualisedLogger logger = TrendLogUtil.getUnprefixedLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY);
      
      final String deviceTypeSpec = "TrendN4:ModuleWizardSerializedDevice";
      
      try {
         BFileSystem fs = BFileSystem.INSTANCE;
         
         // Without a discovery file null is returned, the same result as an error further down.
         if (!fs.pathToLocalFile(BModuleWizardSupport.getDiscoveryFilePath()).exists()) {
            // no file to process
            return null;
         }
         
         Map<String, Object> results = new HashMap<>();
          
         // Completed devices are counted as serialized device entries, while points, histories and
         // schedules are counted by their discovered types.
         results.put("totalDevicesComplete", queryDiscoveryFileInstanceCount(deviceTypeSpec));
         results.put("totalPointsFound", queryDiscoveryFileInstanceCount("TrendN4:DiscoveredPoint"));
         results.put("totalHistoriesFound", queryDiscoveryFileInstanceCount("TrendN4:DiscoveredHistory"));
         results.put("totalSchedulesFound", queryDiscoveryFileInstanceCount("TrendN4:DiscoveredTimeSchedule")
            + queryDiscoveryFileInstanceCount("TrendN4:DiscoveredCalendar"));
         
         // The new-item totals sum each serialized device's own counter, e.g. two devices with 5
         // and 3 new points give 8.
         results.put("totalNewPointCount", queryDiscoveryFilePropertyTotals(deviceTypeSpec, "totalNewPointCount"));
         results.put("totalNewHistoryCount", queryDiscoveryFilePropertyTotals(deviceTypeSpec, "totalNewHistoryCount"));
         results.put("totalNewScheduleCount", queryDiscoveryFilePropertyTotals(deviceTypeSpec, "totalNewScheduleCount"));

         return results;
      } catch (Exception e) {
         if ( logger.isLoggable(Level.INFO) ) {
            logger.log(Level.INFO, "An unexpected error occurred trying to count items in the module wizard discovery file.", e);
         }
      }
      
      return null;
   }
   
   /**
    * Return an instance count of the given type in the module wizard discovery file.
    * @param typeSpec -- type spec of the instances to count
    * @return -- number of instances included in the file
    */
   private static int queryDiscoveryFileInstanceCount(String typeSpec) {
      // Counts instances of the type in the bog file at the fixed path under
      // ^trendn4/wizards/modules, querying from the file's root slot.
      BOrd ord = BOrd.make(
         String.format("file:%s/%s|bog:|slot:/|bql:select COUNT(*) FROM %s", 
            "^trendn4/wizards/modules", 
            "discoveries.bog", 
            typeSpec));
      
      return executeNumericQuery(ord);
      
   }
   
   /**
    * Returns a sum from the provided property.
    * @param typeSpec -- type spec of the instances to sum over
    * @param prop -- SlotPath of the property to collect for a sum
    * @return -- total number of the property found in the file
    */
   private static int queryDiscoveryFilePropertyTotals(String typeSpec, String prop) {
      // Sums the named property over all instances of the type in the same fixed discovery file.
      BOrd ord = BOrd.make(
         String.format("file:%s/%s|bog:|slot:/|bql:select SUM(%s) FROM %s", 
            "^trendn4/wizards/modules", 
            "discoveries.bog", 
            prop,
            typeSpec));
      
      return executeNumericQuery(ord);
   }
   
   
   private static int executeNumericQuery(BOrd ord) {
      // Reads the first column of the first row; if the query returns no row the result is 0.
      BITable<BIObject> result = (BITable<BIObject>)ord.resolve().get();
      ColumnList columns = result.getColumns();
      Column countColumn = columns.get(0);
      TableCursor<BIObject> cursor = result.cursor();
      if (cursor.next()) {
         // The numeric value is cast to int, so a fractional sum such as 12.7 gives 12.
         return (int)((BINumeric)cursor.cell(countColumn)).getNumeric();
      }
      
      return 0;      
   }
      
   @NiagaraRpc(permissions = "unrestricted", isSecure = true, transports = @Transport(type = TransportType.box))
   public static void tryClearModuleWizardDiscoveryFile(String handle, Context cx) {
      checkAdminUser(cx);
      try {
         // Any failure clearing the file is ignored, so the caller gets no error.
         BModuleWizardSupport.tryClearDiscoveryFile();
      } catch (Exception e) {
         // ignore failures to clear the file
      }
   }

   ////////////////////////////////////////////////////////////////
   // Factories
   ////////////////////////////////////////////////////////////////

   /**
    * Job factory.
    */
   public static class WizardRpcJobFactory {

      /**
       * Method used to return a configured BTestConnectVCncJob.
       *
       * @param args
       * @return
       */
      public BTestConnectVCncJob makeConnectionTestJob(Map<String, Object> args) {
         // The connection test and system discovery jobs share the same configuration built from
         // args.
         BDiscoveryWizardJobConfig config = createConfigFromParameters(args);
         BTestConnectVCncJob job = new BTestConnectVCncJob();
         job.setConfiguration(config);
         return job;
      }

      public BSystemDiscoveryJob makeSystemDiscoveryJob(Map<String, Object> args) {
         BDiscoveryWizardJobConfig config = createConfigFromParameters(args);
         BSystemDiscoveryJob job = new BSystemDiscoveryJob();
         job.setConfiguration(config);
         return job;
      }

      /**
       * Method used to return a configured BModuleWizardDiscoveryJob.
       *
       * @param args
       * @return
       */
      public BModuleWizardDiscoveryJob makeModuleDiscoveryJob(Map<String, Object> args) {
         
         // Numbers the target slots 1, 2, 3 in selection order; it only advances when a selection
         // reaches the add call.
         int counter = 0;
         
         BModuleWizardDiscoveryJob job = new BModuleWizardDiscoveryJob();
         // pointOption defaults to 0; every selection below copies the job's option.
         job.setPointOption(BPointDiscoveryOption.make(
            (int)args.getOrDefault(
                  "pointOption",  
                  Integer.valueOf(0)
                  )
            ));
                  
         // selections is required; each entry gives a component handle, turned into a local
         // station handle ord, and a dndDiscovery flag.
         for (Map<String, Object> value : ( List<Map<String, Object>> )args.get( "selections" )) {
            BOrd ord = BOrd.make(
               String.format("local:|station:|h:%s", (String)value.get("handle"))
            );
            boolean dnd = (boolean)value.get("dndDiscovery");
            try {
               BModuleWizardDiscoverySelection selection = new BModuleWizardDiscoverySelection();
               selection.setDeviceOrd(ord);
               selection.setDndDiscovery(dnd);
               selection.setPointDiscoveryOption(job.getPointOption());

               job.getTargets().add(String.format("%d?", ++counter) , selection);
            } catch (UnresolvedException e) {
               // skip selections that cannot be resolved
            }
         }
         
         // Points, histories and schedules are all discovered unless the caller turns them off.
         job.setDiscoverPoints((boolean)args.getOrDefault("discoverPoints", true));
         job.setDiscoverHistories((boolean)args.getOrDefault("discoverHistories", true));
         job.setDiscoverSchedules((boolean)args.getOrDefault("discoverSchedules", true));
         
         // Defaults: no directory label patterns, labels not stripped and duplicate display items
         // not allowed.
         job.setDirectoryLabelPatterns( (String) args.getOrDefault("directoryLabelPatterns", ""));
         job.setStripDirectoryLabels((boolean) args.getOrDefault("stripDirectoryLabels", false));
         job.setAllowDuplicateDisplayItems((boolean) args.getOrDefault("allowDuplicateDisplayItems", false));
            
         return job;
      }

       /**
        * Create the job configuration object from the list of parameters provided in the RPC V2 (BBox) method.
        *
        * @param args
        * @return
        */
      private static BDiscoveryWizardJobConfig createConfigFromParameters(Map<String, Object> args) {
         BDiscoveryWizardJobConfig config = new BDiscoveryWizardJobConfig();

         config.setSystemOrd(BOrd.make((String)args.get("systemOrd")));
         config.setSystemType(BTrendSystemType.make((String)args.get("systemType")));
         config.setInitialConnectionTua((String) args.get("tua"));
         // allowInsecure is unboxed and so must be present.
         config.setAllowInsecureVcncUse((Boolean) args.get("allowInsecure"));

         // Credentials are read only when insecure vCNC use is not allowed; otherwise they stay at
         // the configuration's defaults.
         if ( !config.getAllowInsecureVcncUse() ) {
            config.setCncUsername((String) args.get("cncUser"));
            config.setPasswordUpdated((Boolean) args.get("passwordUpdated"));
            config.setUsernameUpdated((Boolean) args.get("usernameUpdated"));

            // A password is read only when passwordUpdated is true, using the single-argument
            // BPassword.make.
            if ( config.getPasswordUpdated() ) {
               config.setCncPassword(BPassword.make((String) args.get("cncPassword")));
            }
         }

         // existingCncHandle is passed through as given and may be null.
         config.setExistingCncHandle((String)args.get("existingCncHandle"));
         
         return config;
      }

   }

   ////////////////////////////////////////////////////////////////
   // Utils
   ////////////////////////////////////////////////////////////////

   /**
    * Used by RPC methods to quickly check that the user doing the RPC call has the admin security role.
    *
    * @param cx Context for context and security user
    */
   private static void checkAdminUser(Context cx) {
      if (!isAdminUser(cx)) {
         // The exception reaches the RPC caller, and the calling method does nothing further.
         throw new SecurityException("Not admin user");
      }
   }

   /**
    * Returns true of the supplied Context represents the admin role, or false otherwise.
    *
    * @param cx Tridium Context object.
    * @return Returns true if the has an admin role
    */
   private static boolean isAdminUser(Context cx) {
      // A null context or a context without a user counts as not admin, so anonymous calls are
      // refused.
      return (cx != null) && (cx.getUser() != null) && (cx.getUser().hasRole("admin"));
   }

   //region Constants

   /** The Constant LEXICON. */
   private static final Lexicon LEXICON = Lexicon.make(BTrendLanEntry.class);

   /** The Constant DEFAULT_LAN_NAME_LEX_KEY. */
   private static final String DEFAULT_LAN_NAME_LEX_KEY = "lan.discovery.defaultName";

   /** The Constant DEFAULT_DEVICE_NAME_LEX_KEY. */
   private static final String DEFAULT_DEVICE_NAME_LEX_KEY = "device.discovery.defaultName";

   /**
    * Matches LAN display names built from the default LAN name lexicon entry.
    */
   private static final Pattern DEFAULT_LAN_DISPLAY_NAME_PATTERN = Pattern.compile(
      "\\(\\d\\d\\d\\) " + LEXICON.get(DEFAULT_LAN_NAME_LEX_KEY).replace("{0}", "\\d\\d\\d")
   );

   /**
    * Matches device display names built from the default device name lexicon entry.
    */
   private static final Pattern DEFAULT_DEVICE_DISPLAY_NAME_PATTERN = Pattern.compile(
   "\\(\\d\\d\\d\\) " + LEXICON.get(DEFAULT_DEVICE_NAME_LEX_KEY).replace("{0}", "\\d\\d\\d")
   );


   //endregion Constants
}
