/*
 * Runs the module wizard end to end through console RPC calls on a station connected to devices 20
 * and 21. A scan job submitted with JSON selections writes a discoveries file in the station home.
 * A commit job turns that file into points, history imports and schedule imports, and the tests
 * then exercise those components to show they work. The station field is per instance, so each
 * test starts from a new station and no discoveries file carries over from another test. Order
 * matters: commit and getDiscoverySummariesFromFile both read the file a scan wrote, and a
 * successful commit deletes it.
 */
package com.honeywell.trend.driver.core.jobs;

import static com.honeywell.trend.driver.StationFixture.SYSTEM;
import static com.honeywell.trend.driver.StationFixture.get;
import static com.honeywell.trend.driver.StationFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.device.configuration.BTrendNetworkEthernet;
import com.honeywell.trend.driver.core.device.configuration.BTrendVcncTcpIp;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.jobs.data.BModuleWizardDeviceSummary;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import com.tridium.history.BHistory;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BWeekday;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.driver.util.BDescriptor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The module wizard's discovery and commit jobs and the other discovery-wizard RPC methods,
 * as the example console calls them, against the controller stand-in's structured controller 20
 * and legacy controller 21 (LAN 1 of stubs/controllerstandin/model.txt).
 */
class ModuleWizardTest
{
  /**
   * Slot path of LAN 1 under the system; devices sit beneath it by name, such as O020 for device
   * 20.
   */
  static final String SYS = SYSTEM, LAN = SYS + "/L001";

  /** A system with a vCNC to the stand-in and LAN 1 with devices 20 and 21, identified. */
  @RegisterExtension
  final StationFixture station = StationFixture.connected(20, 21);

  /**
   * Runs before each test because each test has a new station with its own poll scheduler.
   */
  @BeforeEach
  void pollEverySecond()
  {
    station.run("set /Drivers/TrendNetwork/pollScheduler/normalRate 1000");
  }

  void run(String... lines)
  {
    station.run(lines);
  }

  /** Runs a console rpc line; returns what the method returned, as printed. */
  String rpc(String line)
  {
    // The console line names the method on BDiscoveryWizardRpc. The text returned is whatever the
    // fixture captured: a job ord for the submitters, a printed map, or "null".
    return station.result("rpc BDiscoveryWizardRpc." + line);
  }

  /**
   * Handle of a device under LAN 1, the form in which the wizard RPC calls name a device.
   */
  static String handle(String device)
  {
    return ((BComponent)get(LAN + "/" + device)).getHandle().toString();
  }

  /** The module scanning job of the devices, as the wizard submits it, ended. */
  BModuleWizardDiscoveryJob scan(String... devices) throws InterruptedException
  {
    // Builds the JSON array with one object per device. "[" goes before the first object and ","
    // before each later one, and the rpc line adds the closing "]", so two devices give
    // [{"handle":"…","dndDiscovery":false},{…}].
    StringBuilder selections = new StringBuilder();
    for (String d : devices)
      selections.append(selections.length() == 0 ? "[" : ",").append("{\"handle\":\"" + handle(d) + "\",\"dndDiscovery\":false}");
    // The RPC answers with the job's ord as text, which is resolved to reach the job object.
    BModuleWizardDiscoveryJob job = (BModuleWizardDiscoveryJob)BOrd.make(rpc("submitModuleScanningJob selections=" + selections + "]")).get();
    // Waits for any complete state, failure included, so callers assert the final state
    // themselves.
    waitFor(() -> job.getJobState().isComplete());
    return job;
  }

  File discoveries()
  {
    // The file the scan job writes and the commit reads; tests check whether it exists to see
    // whether a step kept it or removed it.
    return station.home.resolve("trendn4/wizards/modules/discoveries.bog").toFile();
  }

  /** A map as the console prints it ({key=value, ...}); values as text. */
  static Map<String, String> map(String printed)
  {
    // Strips one leading "{" and one trailing "}", splits entries on ", " and splits each entry
    // only at its first "=". So "{maxPoints=-1, name=Cnc}" gives maxPoints→"-1" and name→"Cnc". A
    // value may contain "=" but not ", ".
    Map<String, String> m = new HashMap<>();
    for (String kv : printed.replaceAll("^\\{|\\}$", "").split(", ")) m.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
    return m;
  }

  BModuleWizardCommitJob commit() throws InterruptedException
  {
    // Submits the commit with createScheduleImports set, so schedule imports are added along with
    // points and histories. As in scan, the ord is resolved and the job is waited on until
    // complete.
    BModuleWizardCommitJob job = (BModuleWizardCommitJob)BOrd.make(rpc("commitDiscoveredModules options={\"createScheduleImports\":true}")).get();
    waitFor(() -> job.getJobState().isComplete());
    return job;
  }

  /** Executes a descriptor (history or schedule import or export); it must succeed. */
  void execute(String path) throws InterruptedException
  {
    BDescriptor d = station.execute(path);
    // A descriptor that has never failed keeps BAbsTime.NULL as its last failure; the fault cause
    // goes into the message so a failing run shows why.
    assertEquals(BAbsTime.NULL, d.getLastFailure(), path + " " + d.getString(BDescriptor.faultCause));
  }

  @Test
  void moduleScanningJobWritesTheDiscoveriesAndSummarisesEachDevice() throws Exception
  {
    // a device the stand-in does not have: its first read is answered with SYN
    station.addDevice(1, 25, "J0000230010``000", "IQ2 2.30 standin", "Iq2");
    // O025 still counts as complete, so the job succeeds with 2 devices complete, yet O025 also
    // appears among the failed devices at the Points stage. The discoveries file is written
    // despite that failure.
    BModuleWizardDiscoveryJob job = scan("O020", "O025");
    assertEquals(BJobState.success, job.getJobState());
    assertEquals(2, job.getTotalDevicesComplete());
    assertEquals(12, job.getTotalPointsFound());
    assertEquals(2, job.getTotalHistoriesFound());
    assertEquals(4, job.getTotalSchedulesFound());
    assertTrue(discoveries().isFile());
    BModuleWizardDeviceSummary[] failed = job.getFailedDevices().getChildren(BModuleWizardDeviceSummary.class);
    assertEquals(1, failed.length);
    assertEquals("SITE001-L001-O025", failed[0].getIdentifier());
    assertEquals("Points", failed[0].getStage());
  }

  @Test
  void commitAddsTheDiscoveredModulesWhichThenWork() throws Exception
  {
    scan("O020", "O021");
    // The commit reads what the scan wrote. Its 17 points match the summary the file gives for the
    // same two devices in the summary test.
    BModuleWizardCommitJob job = commit();
    assertEquals(BJobState.success, job.getJobState());
    assertEquals(17, job.getTotalPointsAdded());
    assertEquals(3, job.getTotalHistoriesAdded());
    assertEquals(5, job.getTotalScheduleImportsAdded());
    // A successful commit removes the discoveries file.
    assertFalse(discoveries().exists());

    String d20 = LAN + "/O020", d21 = LAN + "/O021";
    BNumericWritable outside = (BNumericWritable)get(d20 + "/points/S0001");
    // The committed point shows the controller's label as its display name, not its slot name
    // S0001.
    assertEquals("Outside air", ((BComponent)get(d20 + "/points")).getDisplayName(outside.getPropertyInParent(), null));
    // Leasing the point from the console subscribes it, so polling starts and out reaches the
    // controller's 12.5.
    run("get " + d20 + "/points/S0001");
    waitFor(() -> ((BStatusNumeric)outside.getOutStatusValue()).getValue() == 12.5);

    // Running the committed history import must fill the history it names, which is then looked up
    // by the import's id through a history: ord.
    execute(d21 + "/histories/Flowtemp");
    BTrendHistoryImport flow = (BTrendHistoryImport)get(d21 + "/histories/Flowtemp");
    assertFalse(((BHistory)BOrd.make("history:" + flow.getHistoryId().encodeToString()).get()).getRecords(null, null).isEmpty());

    // The committed schedule import runs and yields two Monday periods; then the export committed
    // beside it must also run without failure.
    execute(d21 + "/schedules/Z0001_IMP/ext");
    BWeeklySchedule heating = (BWeeklySchedule)get(d21 + "/schedules/Z0001_IMP");
    assertEquals(2, heating.get(BWeekday.monday).getTimesInOrder().length);
    execute(d21 + "/schedules/Z0001_EXP");
  }

  @Test
  void discoveryFileSummaryCountsWhatTheJobFoundAndClearRemovesTheFile() throws Exception
  {
    BModuleWizardDiscoveryJob job = scan("O020", "O021");
    // The counts read from the file must match the job's. Schedule counts are compared with the
    // job rather than with a fixed figure.
    Map<String, String> summary = map(rpc("getDiscoverySummariesFromFile"));
    assertEquals("2", summary.get("totalDevicesComplete"));
    assertEquals("17", summary.get("totalPointsFound"));
    // All 17 points count as new because nothing had been added under the devices before the scan.
    assertEquals("17", summary.get("totalNewPointCount"));
    assertEquals("3", summary.get("totalHistoriesFound"));
    assertEquals(String.valueOf(job.getTotalSchedulesFound()), summary.get("totalSchedulesFound"), "calendars are schedules too");
    assertEquals(String.valueOf(job.getTotalNewScheduleCount()), summary.get("totalNewScheduleCount"));
    // The file is cleared by naming a device handle; afterwards the summary RPC returns null,
    // printed as the text "null".
    rpc("tryClearModuleWizardDiscoveryFile " + handle("O020"));
    assertFalse(discoveries().exists());
    assertEquals("null", rpc("getDiscoverySummariesFromFile"));
  }

  @Test
  void licenceCountsGiveTheUsageAndNoLimitWithTheLicenceRefused() throws Exception
  {
    // Adds one point and one schedule export under O020 and one history import under O021. The
    // global counts therefore see one of each, while the O020 target counts see its point but not
    // O021's history.
    run("add " + LAN + "/O020/points Outside baja:NumericWritable",
        "set " + LAN + "/O020/points/Outside/proxyExt TrendN4:TrendProxyExt",
        "add " + LAN + "/O021/histories Flow TrendN4:TrendHistoryImport",
        "add " + LAN + "/O020/schedules Lighting TrendN4:TrendScheduleExport");
    Map<String, String> counts = map(rpc("getLicenseCounts targetHandle=" + handle("O020")));
    assertEquals("-1", counts.get("maxPoints"));
    assertEquals("-1", counts.get("maxHistories"));
    assertEquals("-1", counts.get("maxSchedules"));
    assertEquals("1", counts.get("currentPointsGlobal"));
    assertEquals("1", counts.get("currentHistoriesGlobal"));
    assertEquals("1", counts.get("currentSchedulesGlobal"));
    assertEquals("1", counts.get("currentPointsTarget"));
    assertEquals("0", counts.get("currentHistoriesTarget"));
  }

  @Test
  void vCncListAndRewriteKeepTheMatchingVCncAndReplaceTheRest() throws Exception
  {
    // Both the list and the rewrite RPCs name the system by this station slot ord.
    String sys = "station:|slot:" + SYS;
    String list = rpc("queryExistingCncs " + sys);
    // The output must be one bracketed map; the absence of "}, {" shows that only one vCNC exists
    // before the rewrite.
    assertTrue(list.matches("\\[\\{.*\\}\\]") && !list.contains("}, {"), list);
    // Stripping the outer brackets leaves a single map in the form map() parses.
    Map<String, String> cnc = map(list.substring(1, list.length() - 1));
    assertEquals("Cnc", cnc.get("name"));
    assertEquals("true", cnc.get("isConnected"));
    assertEquals("1", cnc.get("lanAddress"));
    assertEquals("12", cnc.get("cncAddress"));

    BComponent manager = (BComponent)get(SYS + "/vCncConnectionManager");
    BTcpVirtualCnc2 kept = (BTcpVirtualCnc2)manager.get("Cnc");
    String row = "{\"remoteAddress\":\"%s\",\"remotePort\":" + station.standIn.getPort() + ",\"lan\":1,\"os\":%d}";
    rpc("createVCncsForSystem " + sys + " [" + String.format(row, "127.0.0.1", 12) + "," + String.format(row, "localhost", 13) + "]");
    assertEquals(kept, manager.get("Cnc"));
    BTcpVirtualCnc2 added = (BTcpVirtualCnc2)manager.get("L001O013");
    assertEquals("localhost", added.getRemoteAddress());
    waitFor(added::isConnected);
    // After the rewrite, at least one listed vCNC prints permanent=true.
    assertTrue(rpc("queryExistingCncs " + sys).contains("permanent=true"));

    // A rewrite listing only the localhost row removes Cnc, which matches no row, and keeps
    // L001O013 as the same object.
    rpc("createVCncsForSystem " + sys + " [" + String.format(row, "localhost", 13) + "]");
    assertNull(manager.get("Cnc"));
    assertEquals(added, manager.get("L001O013"));
  }

  @Test
  void lanCommitAddsTheLanAndItsDevicesThenUpdatesThem() throws Exception
  {
    // Device row for the LAN commit, with its label left open so the same device can be committed
    // twice under two labels.
    String device = "{\"address\":126,\"label\":\"%s\",\"wcomms\":\"49\",\"version\":\"EINC 4.00\",\"group\":25,"
      + "\"mac\":\"00:11:22:33:44:77\",\"siteGuid\":\"\",\"learnStatus\":3,\"timemaster\":false,\"deviceFacets\":\"\","
      + "\"ipNetworks\":[{\"instance\":1,\"ip\":\"127.0.0.1\",\"host\":\"einc\",\"dhcp\":false}],"
      + "\"vcncs\":[{\"instance\":1,\"address\":13,\"port\":10001,\"security\":0,\"networkConnection\":1}]}";
    // LAN 30 with updateDisplayNames set; the display names come out as "(030) Office" and "(126)
    // Office EINC", the address in brackets before the label.
    String lan = "{\"address\":30,\"incType\":5,\"tech\":2,\"label\":\"Office\",\"updateDisplayNames\":true,\"devices\":[%s]}";
    rpc("commitLanUpdates station:|slot:" + SYS + " " + String.format(lan, String.format(device, "Office EINC")));
    BTrendLan l030 = (BTrendLan)get(SYS + "/L030");
    assertEquals("(030) Office", ((BComponent)get(SYS)).getDisplayName(l030.getPropertyInParent(), null));
    BTrendDevice einc = (BTrendDevice)l030.get("O126");
    assertEquals("(126) Office EINC", l030.getDisplayName(einc.getPropertyInParent(), null));
    // ipNetworks instance 1 appears as connectivity eth1 with its IP, and vcncs instance 1 appears
    // as C1 with its port.
    assertEquals("127.0.0.1", ((BTrendNetworkEthernet)einc.getConfiguration().getConnectivity().get("eth1")).getIpAddress());
    assertEquals(10001, ((BTrendVcncTcpIp)einc.getConfiguration().getConnectivity().get("C1")).getPortNumber());

    // A second commit with a new label updates the existing O126 rather than adding a device,
    // changing both its identifier and its display name.
    rpc("commitLanUpdates station:|slot:" + SYS + " " + String.format(lan, String.format(device, "Plant EINC")));
    assertEquals(1, l030.getChildren(BTrendDevice.class).length);
    assertEquals("Plant EINC", einc.getConfiguration().getIdentification().getDeviceIdentifier());
    assertEquals("(126) Plant EINC", l030.getDisplayName(einc.getPropertyInParent(), null));
  }

  @Test
  void commitSkipsADeviceRemovedSinceTheScanAndAddsTheOthers() throws Exception
  {
    scan("O020", "O021");
    get(LAN).remove("O020");
    // After O020 is removed, the commit still succeeds and adds only O021's points. That is 5 = 17
    // found for both devices − 12 found when O020 was the only device that scanned without
    // failing.
    BModuleWizardCommitJob job = commit();
    assertEquals(BJobState.success, job.getJobState());
    assertEquals(5, job.getTotalPointsAdded());
    assertTrue(get(LAN + "/O021/points/S0001") instanceof BNumericPoint);
  }
}
