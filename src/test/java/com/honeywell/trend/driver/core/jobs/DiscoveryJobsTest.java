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
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.BTrendSystemType;
import com.honeywell.trend.driver.core.device.configuration.BDeviceLearnStatus;
import com.honeywell.trend.driver.core.device.configuration.BInternetworkDeviceType;
import com.honeywell.trend.driver.core.device.configuration.BNetworkTechnology;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.device.configuration.BTrendNetworkEthernet;
import com.honeywell.trend.driver.core.device.configuration.BTrendVcncTcpIp;
import com.honeywell.trend.driver.core.jobs.data.BTestConnectVCncResult;
import com.honeywell.trend.driver.core.jobs.data.BTrendDeviceEntry;
import com.honeywell.trend.driver.core.jobs.data.BTrendLanEntry;
import com.honeywell.trend.driver.core.ping.BTrendPingMonitor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.baja.driver.ping.BPingHealth;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The discovery, identity and ping jobs as the example console runs them against the
 * controller stand-in (LAN 30 of its model: an EINC at 126 that hosts the vCNC at 13).
 */
class DiscoveryJobsTest
{
  static final String SYS = SYSTEM;

  @RegisterExtension
  final StationFixture station = new StationFixture();

  @BeforeEach
  void start() throws Exception
  {
    station.startStandIn(0);
    station.start();
    station.addSystem();
  }

  /** Runs a console line that submits a job; returns the job (by the ord the console prints). */
  BJob submit(String line)
  {
    // The console line's result is the job's ord, which is resolved to the job itself.
    return (BJob)BOrd.make(station.result(line)).get();
  }

  /** The job of a console line, once it has ended. */
  BJob runJob(String line) throws InterruptedException
  {
    BJob job = submit(line);
    // Waits up to 20 s for the job to complete and returns it whatever its end state; callers
    // assert that state.
    waitFor(() -> job.getJobState().isComplete(), 20);
    return job;
  }

  static String testConnect(String ports)
  {
    // The ports to try go last in the tua, separated by commas, and allowInsecure permits a link
    // without the secure login.
    return "rpc BDiscoveryWizardRpc.submitTestConnectJob systemOrd=station:|slot:" + SYS
      + " systemType=iq4AndEarlier tua=T/Main/TCP,,,127.0.0.1," + ports + " allowInsecure=true";
  }

  /** A vCNC to the stand-in, connected, and LAN 30 with the devices at the addresses. */
  void connectWithLan30(int... devices) throws InterruptedException
  {
    station.connect();
    station.addLan(30);
    for (int a : devices) station.addDevice(30, a);
    // Taken on by the load balancer (which a discovery asks for its vCNC).
    BTrendSystem system = (BTrendSystem)get(SYS);
    // The test waits for an active connection because a discovery asks the load balancer for its
    // vCNC.
    waitFor(() -> system.getVCncConnectionManager().hasActiveConnections(), 10);
  }

  BJob updateDevices(String... names) throws InterruptedException
  {
    // The ords are joined with a literal backslash-n, as the console line carries them; for O013
    // and O126 the result is ".../L030/O013\n.../L030/O126".
    String ords = String.join("\\n", Arrays.stream(names).map(n -> "station:|slot:" + SYS + "/L030/" + n).toList());
    return runJob("invoke " + SYS + "/L030 submitDeviceUpdateJob TrendN4:UpdateDevicesJob selectedDevices=" + ords);
  }

  static BTrendDeviceConfiguration config(String device)
  {
    return ((BTrendDevice)get(SYS + "/L030/" + device)).getConfiguration();
  }

  @Test
  void testConnectJobReportsEachPortTriedUntilOneConnects() throws Exception
  {
    int dead;
    // The socket is opened only to borrow a free port and then closed, so nothing listens on dead.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      dead = s.getLocalPort();
    }
    BTestConnectVCncJob job = (BTestConnectVCncJob)runJob(testConnect(dead + "," + station.standIn.getPort()));
    assertEquals(BJobState.success, job.getJobState());
    assertTrue(job.getTestSuccessful());
    // There is one result per port tried, in the order tried, each with the port, whether it
    // connected, and a message.
    BTestConnectVCncResult[] results = job.getResults().getChildren(BTestConnectVCncResult.class);
    assertEquals(2, results.length);
    assertEquals(dead, results[0].getPort());
    assertFalse(results[0].getSuccess());
    assertFalse(results[0].getMessage().isEmpty(), "the vCNC's disconnect cause");
    assertEquals(station.standIn.getPort(), results[1].getPort());
    assertTrue(results[1].getSuccess());
    assertNull(get(SYS + "/vCncConnectionManager").asComponent().get("_ConnectionCheck"), "the temporary vCNC is removed");

    // When the only port given is dead, the job ends failed and reports no successful test.
    BTestConnectVCncJob none = (BTestConnectVCncJob)runJob(testConnect(String.valueOf(dead)));
    assertEquals(BJobState.failed, none.getJobState());
    assertFalse(none.getTestSuccessful());
  }

  @Test
  void testConnectJobCancelledWhileConnectingRemovesItsVCnc() throws Exception
  {
    // Silencing device 12 on LAN 1 keeps the temporary vCNC's handshake waiting, so the job is
    // still connecting when it is cancelled.
    station.standIn.command("silent 1 12 on");
    BTestConnectVCncJob job = (BTestConnectVCncJob)submit(testConnect(String.valueOf(station.standIn.getPort())));
    BComplex manager = (BComplex)get(SYS + "/vCncConnectionManager");
    // The cancel is sent only after the temporary vCNC exists, so that the cancel reaches it while
    // connecting.
    waitFor(() -> manager.get("_ConnectionCheck") != null, 5);
    station.run("invoke /Services/JobService/TestConnectVCncJob cancel");
    assertEquals(BJobState.canceled, job.getJobState());
    assertNull(manager.get("_ConnectionCheck"));
    // A cancelled job records no result for the port.
    assertEquals(0, job.getResults().getChildren(BTestConnectVCncResult.class).length);
  }

  @Test
  void systemScanningJobGivesTheLansAndDevicesAndSetsTheSystemType() throws Exception
  {
    BJob job = runJob("rpc BDiscoveryWizardRpc.submitSystemScanningJob systemOrd=station:|slot:" + SYS
      + " systemType=iq5 tua=T/Main/TCP,,,127.0.0.1," + station.standIn.getPort() + " allowInsecure=true");
    assertEquals(BJobState.success, job.getJobState());
    BComplex results = (BComplex)job.get("results");
    // Results are nested by LAN slot, then by device slot.
    BTrendDeviceEntry ahu = (BTrendDeviceEntry)((BComplex)results.get("L1")).get("O20");
    assertEquals(BDeviceLearnStatus.Success, ahu.getLearnStatus());
    assertEquals("AHU 1", ahu.getDeviceIdentity().getDeviceIdentifier());
    assertEquals("00:11:22:33:44:55", ahu.getDeviceIdentity().getMacAddress());
    assertTrue(((BComplex)results.get("L20")).get("O30") instanceof BTrendDeviceEntry);
    BTrendLanEntry lan30 = (BTrendLanEntry)results.get("L30");
    assertEquals(BInternetworkDeviceType.einc, lan30.getIncType());
    assertEquals("Office EINC", lan30.getLabel());
    BTrendSystem system = (BTrendSystem)get(SYS);
    // The scan also changes the system, setting its type and whether an internetwork controller is
    // present.
    assertEquals(BTrendSystemType.iq5, system.getSystemType());
    assertTrue(system.getInternetworkControllerPresent());
    // After the scan, the scanning vCNC stays in the manager, connected.
    assertTrue(((BTcpVirtualCnc2)get(SYS + "/vCncConnectionManager/PrimarySetupVCnc")).isConnected());
  }

  @Test
  void internetworkDiscoveryJobListsTheLansWithTypeTechnologyAndLabel() throws Exception
  {
    connectWithLan30();
    BJob job = runJob("invoke " + SYS + " submitLanDiscoveryJob TrendN4:InternetworkDiscoveryJob");
    assertEquals(BJobState.success, job.getJobState());
    BComplex results = (BComplex)job.get("results");
    // LAN entries are keyed by slot-escaped names, where $20 is a space, so "LAN$201" is LAN 1.
    BTrendLanEntry lan1 = (BTrendLanEntry)results.get("LAN$201");
    assertEquals(BInternetworkDeviceType.inc, lan1.getIncType());
    assertEquals(BNetworkTechnology.trendLan, lan1.getNetworkTechnology());
    assertEquals("LAN 1", lan1.getLabel());
    assertEquals(BInternetworkDeviceType.einc, ((BTrendLanEntry)results.get("LAN$2030")).getIncType());
    assertTrue(results.get("LAN$2020") instanceof BTrendLanEntry);
  }

  @Test
  void lanDiscoveryJobListsTheDevicesOfTheLan() throws Exception
  {
    connectWithLan30();
    BJob job = runJob("invoke " + SYS + "/L030 submitLanDiscoveryJob");
    assertEquals(BJobState.success, job.getJobState());
    BTrendLanEntry results = (BTrendLanEntry)job.get("results");
    // LAN 30 holds the EINC at 126 and the vCNC at 13, so the job finds two devices.
    assertEquals(2, results.getChildren(BTrendDeviceEntry.class).length);
    BTrendDeviceEntry einc = (BTrendDeviceEntry)results.get("O126");
    assertEquals("Office EINC", einc.getDeviceIdentity().getDeviceIdentifier());
    assertEquals(BPrimaryDeviceClassEnum.Inc, einc.getDeviceIdentity().getDeviceGroup());
    // The EINC lists the one vCNC it hosts as a TCP/IP connectivity entry.
    assertEquals(1, einc.getConnectivity().getChildren(BTrendVcncTcpIp.class).length);
    assertTrue(results.get("O13") instanceof BTrendDeviceEntry);
  }

  @Test
  void updateDevicesJobReadsIdentityConnectivityAndDisplayNames() throws Exception
  {
    connectWithLan30(126, 13);
    BJob job = updateDevices("O013", "O126");
    assertEquals(BJobState.success, job.getJobState());
    BTrendDeviceConfiguration einc = config("O126");
    assertEquals(BDeviceLearnStatus.Success, einc.getLearnStatus());
    BTrendDeviceIdentity id = einc.getIdentification();
    assertEquals("Office EINC", id.getDeviceIdentifier());
    assertEquals("EINC 4.00 standin", id.getVersionString());
    assertEquals(BPrimaryDeviceClassEnum.Inc, id.getDeviceGroup());
    BTrendNetworkEthernet ip = (BTrendNetworkEthernet)einc.getConnectivity().get("n2");
    assertEquals("127.0.0.1", ip.getIpAddress());
    BTrendVcncTcpIp vcnc = (BTrendVcncTcpIp)einc.getConnectivity().get("C1");
    assertEquals(13, vcnc.getAddress());
    // The address and port come from the EINC's reply, not from the station's own vCNC.
    assertEquals(10001, vcnc.getPortNumber());
    BTrendLan lan = (BTrendLan)get(SYS + "/L030");
    // Device display names take the form "(address) identifier", and the LAN's display name takes
    // its identifier from the EINC.
    assertEquals("(126) Office EINC", lan.getDisplayName(lan.getProperty("O126"), null));
    assertEquals("(030) Office EINC", get(SYS).asComponent().getDisplayName(lan.getPropertyInParent(), null));
    assertEquals(BInternetworkDeviceType.einc, lan.getIncType());
    assertEquals("EINC virtual CNC (ECNC)", config("O013").getIdentification().getDeviceIdentifier(), "the label of the vCNC it hosts");
  }

  @Test
  void deviceThatRefusesTheIdentityReadFailsItsLearnAndTheJobGoesOn() throws Exception
  {
    connectWithLan30(126, 13);
    station.standIn.command("refuse 30 126 on");
    // The refused device is listed first, so the job must go on past its failure to learn O013.
    BJob job = updateDevices("O126", "O013");
    assertEquals(BJobState.success, job.getJobState());
    assertEquals(BDeviceLearnStatus.Failed, config("O126").getLearnStatus());
    // A failed learn leaves the device group unknown.
    assertEquals(BPrimaryDeviceClassEnum.Unknown, config("O126").getIdentification().getDeviceGroup());
    assertEquals(BDeviceLearnStatus.Success, config("O013").getLearnStatus());
  }

  @Test
  void pingAllDevicesMarksASilentDeviceAndItsVCncDownAndPingBringsThemUp() throws Exception
  {
    connectWithLan30(126, 13);
    updateDevices("O126", "O013");
    BTrendDevice einc = (BTrendDevice)get(SYS + "/L030/O126");
    BTrendDevice cnc = (BTrendDevice)get(SYS + "/L030/O013");
    // Unlicensed, the network keeps its default monitor; behind the gate, the monitor that
    // started() installs past the licence check.
    assertFalse(einc.getNetwork().get("monitor") instanceof BTrendPingMonitor);
    // Installs the ping monitor under test directly through the console.
    station.run("set /Drivers/TrendNetwork/monitor TrendN4:TrendPingMonitor");

    // The vCNC's last ok time is kept, to show later that the ping of the silent EINC alone does
    // not refresh it.
    BAbsTime cncOk = cnc.getHealth().getLastOkTime();
    // Silences the EINC on LAN 30 so its pings time out.
    station.standIn.command("silent 30 126 on");
    station.run("invoke " + SYS + "/L030 pingAllDevices");
    // down after its retry (failuresBeforeDown 2), each attempt waiting 10 s
    waitFor(() -> einc.getStatus().isDown(), 40);
    assertEquals("Ping message timed out, device may be offline.", einc.getHealth().getString(BPingHealth.lastFailCause));
    assertTrue(cnc.getStatus().isDown(), "the vCNC it hosts goes down with it");
    assertEquals(cncOk, cnc.getHealth().getLastOkTime(), "the vCNC of another controller is left out");

    station.standIn.command("silent 30 126 off");
    station.run("invoke " + SYS + "/L030/O126 ping");
    waitFor(() -> !einc.getStatus().isDown() && !cnc.getStatus().isDown(), 20);

    // Marks the EINC down directly, so forcePingOk can be shown to clear both the status and the
    // health flag at once, without waiting.
    einc.pingFail("down");
    station.run("invoke " + SYS + "/L030 forcePingOk");
    assertFalse(einc.getStatus().isDown());
    assertFalse(einc.getHealth().getDown());
  }
}
