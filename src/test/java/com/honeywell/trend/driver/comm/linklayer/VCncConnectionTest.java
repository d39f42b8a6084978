package com.honeywell.trend.driver.comm.linklayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.linklayer.backgroundtasks.CncPoller;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.naming.BOrd;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import controllerstandin.ControllerStandIn;
import stationconsole.StationConsole;

/** J3: the vCNC link as the example console drives it, against the controller stand-in. */
class VCncConnectionTest
{
  static final Path MODEL = Path.of("stubs/controllerstandin/model.txt");
  static final String VCNC = "/Drivers/TrendNetwork/SITE00001/vCncConnectionManager/v1";
  static final Lexicon LEX = Lexicon.make("TrendN4");

  static
  {
    System.setProperty("controllerstandin.quiet", "true");
  }

  private final StationConsole console = new StationConsole(new PrintStream(new ByteArrayOutputStream(), true));
  private ControllerStandIn standIn;

  @AfterEach
  void stop() throws Exception
  {
    console.stop();
    if (standIn != null) standIn.close();
  }

  static void await(BooleanSupplier done, int seconds) throws InterruptedException
  {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!done.getAsBoolean())
    {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(100);
    }
  }

  static boolean disconnected(BVirtualCnc2 vcnc)
  {
    return BVCncConnectionStateEnum.disconnected.equals(vcnc.getConnectionState());
  }

  /** Starts the station, then adds a system and a vCNC pointed at the port, as a user does. */
  static BTcpVirtualCnc2 addVCnc(StationConsole console, int port)
  {
    console.start();
    console.run("add /Drivers/TrendNetwork Main TrendN4:TrendSystem");
    console.run("add /Drivers/TrendNetwork/SITE00001/vCncConnectionManager v1 TrendN4:TcpVirtualCnc2");
    console.run("set " + VCNC + "/remoteBoundPort " + port);
    return (BTcpVirtualCnc2)BOrd.make("station:|slot:" + VCNC).get();
  }

  @Test
  void connectTakesTheHandshakeAddressAndDisconnectClosesNormally() throws Exception
  {
    standIn = ControllerStandIn.start(0, MODEL);
    BTcpVirtualCnc2 vcnc = addVCnc(console, standIn.getPort());
    console.run("invoke " + VCNC + " connect");
    await(vcnc::isConnected, 10);
    assertEquals(1, vcnc.getLanAddress());
    assertEquals(12, vcnc.getDeviceAddress());

    console.run("invoke " + VCNC + " disconnect");
    await(() -> disconnected(vcnc), 10);
    assertEquals(LEX.get("vcnc.standardDisconnect"), vcnc.getLastDisconnectCause());
    assertFalse(vcnc.getStatus().isDown());
  }

  @Test
  void permanentVCncConnectsAtSteadyStateAndStaysSevenBitWithoutEightBitCapability() throws Exception
  {
    standIn = ControllerStandIn.start(0, MODEL, "eightbit=no");
    BTrendSystem system = new BTrendSystem();
    ((BTrendNetwork)console.getStation().get("Drivers").asComponent().get("TrendNetwork")).add("SITE00001", system);
    // As a saved station holds it: the permanent profile set when the vCNC was first added.
    BTcpVirtualCnc2 vcnc = new BTcpVirtualCnc2();
    vcnc.setVCncCommunicationProfile(BOrd.make("slot:/Drivers/TrendNetwork/VCncUsageProfiles/permanentAlarmConnection"));
    vcnc.setRemoteBoundPort(standIn.getPort());
    system.getVCncConnectionManager().add("v1", vcnc);
    console.start();

    await(vcnc::isConnected, 10);
    assertEquals(BConnectedMode.NoSecurity7Bit, vcnc.getConnectionMode());
    assertTrue(standIn.ask(20, "v01", "R(D)").startsWith("7-bit dest=20 src=12 T=v01 class=12"));
  }

  /**
   * After the handshake the link runs 8-bit; the keep-alive poll to the CNC interface (dest 10) is
   * matched, and the CNC poll and a device's requests to the vCNC's address are answered.
   */
  @Test
  void cncInterfaceTrafficIsMatchedAndAnswered() throws Exception
  {
    standIn = ControllerStandIn.start(0, MODEL);
    BTcpVirtualCnc2 vcnc = addVCnc(console, standIn.getPort());
    console.run("invoke " + VCNC + " connect");
    await(vcnc::isConnected, 10);
    assertEquals(BConnectedMode.NoSecurity8Bit, vcnc.getConnectionMode());

    CountDownLatch polled = new CountDownLatch(1);
    CncPoller poller = new CncPoller(vcnc.getCommunicator(), vcnc.getLog());
    poller.setPollListener(new CncPoller.CncPollListener()
    {
      public void cncPollSuccceded() { polled.countDown(); }
      public void maxCncPollsFailed() {}
    });
    poller.run();
    assertTrue(polled.await(10, TimeUnit.SECONDS), "keep-alive poll answered");

    assertTrue(standIn.ask(0, "w00", "").matches("8-bit dest=0 src=0 T=w00 class=12 .* data=!000C270011B@2.*"));
    String reply = standIn.ask(20, "v01", "R(D,C,s)");
    assertTrue(reply.startsWith("8-bit dest=20 src=12 T=v01 class=12"), reply);
    assertTrue(reply.matches(".* data=R\\(D=\"station\",C=\"IQVISION TrendN4 Iss[^\"]+\",s=inv\\)"), reply);
  }

  @Test
  void lostLinkIsReportedAndRecoveredWhenTheControllerComesBack() throws Exception
  {
    standIn = ControllerStandIn.start(0, MODEL);
    int port = standIn.getPort();
    BTcpVirtualCnc2 vcnc = addVCnc(console, port);
    console.run("invoke " + VCNC + " connect");
    await(vcnc::isConnected, 10);

    standIn.close();
    // the state is set before the status: wait for both
    await(() -> disconnected(vcnc) && vcnc.getStatus().isDown(), 10);
    assertEquals("Connection lost", vcnc.getLastDisconnectCause());

    standIn = ControllerStandIn.start(port, MODEL);
    await(vcnc::isConnected, 75);
    assertFalse(vcnc.getStatus().isDown());
  }

  @Test
  void controllerThatNeverRepliesFailsTheHandshake() throws Exception
  {
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    {
      BTcpVirtualCnc2 vcnc = addVCnc(console, silent.getLocalPort());
      console.run("invoke " + VCNC + " connect");
      // the cause, the state and the status are set one after another: wait for all three
      await(() -> LEX.get("vcnc.errorCncPollFailed").equals(vcnc.getLastDisconnectCause()) && disconnected(vcnc)
        && vcnc.getStatus().isDown(), 20);
    }
  }
}
