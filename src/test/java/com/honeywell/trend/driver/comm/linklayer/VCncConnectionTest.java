package com.honeywell.trend.driver.comm.linklayer;

import static com.honeywell.trend.driver.StationFixture.LEX;
import static com.honeywell.trend.driver.StationFixture.VCNC;
import static com.honeywell.trend.driver.StationFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.core.BTrendSystem;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.baja.naming.BOrd;
import javax.baja.sys.Clock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The vCNC link as the example console drives it, against the controller stand-in. */
class VCncConnectionTest
{
  @RegisterExtension
  final StationFixture station = new StationFixture();

  static boolean disconnected(BVirtualCnc2 vcnc)
  {
    return BVCncConnectionStateEnum.disconnected.equals(vcnc.getConnectionState());
  }

  /** Starts the station, then adds a system and a vCNC for the port, as a user does. */
  static BTcpVirtualCnc2 startWithVCnc(StationFixture station, int port)
  {
    station.start();
    station.addSystem();
    return station.addVCnc(port);
  }

  @Test
  void connectTakesTheHandshakeAddressAndDisconnectClosesNormally() throws Exception
  {
    BTcpVirtualCnc2 vcnc = station.startConnected();
    assertEquals(1, vcnc.getLanAddress());
    assertEquals(12, vcnc.getDeviceAddress());

    station.run("invoke " + VCNC + " disconnect");
    waitFor(() -> disconnected(vcnc), 10);
    assertEquals(LEX.get("vcnc.standardDisconnect"), vcnc.getLastDisconnectCause());
    assertFalse(vcnc.getStatus().isDown());
  }

  @Test
  void permanentVCncConnectsAtSteadyStateAndStaysSevenBitWithoutEightBitCapability() throws Exception
  {
    station.startStandIn(0, "eightbit=no");
    BTrendSystem system = new BTrendSystem();
    station.console.getStation().get("Drivers").asComponent().get("TrendNetwork").asComponent().add("SITE00001", system);
    // As a saved station holds it: the permanent profile set when the vCNC was first added.
    BTcpVirtualCnc2 vcnc = new BTcpVirtualCnc2();
    vcnc.setVCncCommunicationProfile(BOrd.make("slot:/Drivers/TrendNetwork/VCncUsageProfiles/permanentAlarmConnection"));
    vcnc.setRemoteBoundPort(station.standIn.getPort());
    system.getVCncConnectionManager().add("v1", vcnc);
    station.start();

    waitFor(vcnc::isConnected, 10);
    assertEquals(BConnectedMode.NoSecurity7Bit, vcnc.getConnectionMode());
    assertTrue(station.standIn.ask(20, "v01", "R(D)").startsWith("7-bit dest=20 src=12 T=v01 class=12"));
  }

  /**
   * After the handshake the link runs 8-bit; the CNC poll and a device's requests to the vCNC's
   * address are answered; once the link has been quiet for its interval, the vCNC's keep-alive
   * poll to the CNC interface (dest 10) is answered and taken as the reply to its poll, not as
   * traffic.
   */
  @Test
  void cncInterfaceTrafficIsAnsweredAndTheKeepAlivePollMatched() throws Exception
  {
    BTcpVirtualCnc2 vcnc = station.startConnected();
    assertEquals(BConnectedMode.NoSecurity8Bit, vcnc.getConnectionMode());

    assertTrue(station.standIn.ask(0, "w00", "").matches("8-bit dest=0 src=0 T=w00 class=12 .* data=!000C270011B@2.*"));
    String reply = station.standIn.ask(20, "v01", "R(D,C,s)");
    assertTrue(reply.startsWith("8-bit dest=20 src=12 T=v01 class=12"), reply);
    assertTrue(reply.matches(".* data=R\\(D=\"station\",C=\"IQVISION TrendN4 Iss[^\"]+\",s=inv\\)"), reply);

    long quiet = Clock.ticks();
    waitFor(() -> vcnc.getLastFrameReceivedTicks() > quiet, 70);
    assertTrue(vcnc.getLastNonCncPollFrameReceivedTicks() <= quiet, "the poll's reply is not traffic");
    assertTrue(vcnc.isConnected());
  }

  @Test
  void lostLinkIsReportedAndRecoveredWhenTheControllerComesBack() throws Exception
  {
    BTcpVirtualCnc2 vcnc = station.startConnected();
    int port = station.standIn.getPort();

    station.standIn.close();
    // the state is set before the status: wait for both
    waitFor(() -> disconnected(vcnc) && vcnc.getStatus().isDown(), 10);
    assertEquals("Connection lost", vcnc.getLastDisconnectCause());

    station.startStandIn(port);
    waitFor(vcnc::isConnected, 75);
    assertFalse(vcnc.getStatus().isDown());
  }

  @Test
  void controllerThatNeverRepliesFailsTheHandshake() throws Exception
  {
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    {
      BTcpVirtualCnc2 vcnc = startWithVCnc(station, silent.getLocalPort());
      station.run("invoke " + VCNC + " connect");
      // the cause, the state and the status are set one after another: wait for all three
      waitFor(() -> LEX.get("vcnc.errorCncPollFailed").equals(vcnc.getLastDisconnectCause()) && disconnected(vcnc)
        && vcnc.getStatus().isDown(), 20);
    }
  }

  /** A controller that refuses to give its own details fails the handshake once, for that cause. */
  @Test
  void controllerRefusingItsDetailsFailsTheHandshakeOnce() throws Exception
  {
    station.startStandIn(0);
    station.standIn.command("refuse 1 12 on");
    BTcpVirtualCnc2 vcnc = startWithVCnc(station, station.standIn.getPort());
    station.run("invoke " + VCNC + " connect");
    waitFor(() -> LEX.get("vcnc.errorLocalCncDetails").equals(vcnc.getLastDisconnectCause()) && disconnected(vcnc), 20);
    Thread.sleep(1000);
    assertEquals(1, vcnc.getSequentialConnectionFailures());
  }
}
