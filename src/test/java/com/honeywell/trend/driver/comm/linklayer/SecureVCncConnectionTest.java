package com.honeywell.trend.driver.comm.linklayer;

import static com.honeywell.trend.driver.comm.linklayer.VCncConnectionTest.LEX;
import static com.honeywell.trend.driver.comm.linklayer.VCncConnectionTest.MODEL;
import static com.honeywell.trend.driver.comm.linklayer.VCncConnectionTest.VCNC;
import static com.honeywell.trend.driver.comm.linklayer.VCncConnectionTest.addVCnc;
import static com.honeywell.trend.driver.comm.linklayer.VCncConnectionTest.await;
import static com.honeywell.trend.driver.comm.linklayer.VCncConnectionTest.disconnected;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.linklayer.security.BForwardedSSHPort;
import com.honeywell.trend.driver.comm.linklayer.security.BVCncSecurityState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import controllerstandin.ControllerStandIn;
import stationconsole.StationConsole;

/** J4: the secure vCNC link (SCRAM login, then the SSH tunnel) against the stand-in's secure mode. */
class SecureVCncConnectionTest
{
  private final StationConsole console = new StationConsole(new PrintStream(new ByteArrayOutputStream(), true));
  private ControllerStandIn standIn;

  @AfterEach
  void stop() throws Exception
  {
    console.stop();
    if (standIn != null) standIn.close();
  }

  private BTcpVirtualCnc2 connect(String user, String password)
  {
    BTcpVirtualCnc2 vcnc = addVCnc(console, standIn.getPort());
    console.run("set " + VCNC + "/cncUser " + user);
    console.run("set " + VCNC + "/cncPassword " + password);
    console.run("invoke " + VCNC + " connect");
    return vcnc;
  }

  @Test
  void loginOpensTheTunnelAndTheLinkRunsThroughIt() throws Exception
  {
    standIn = ControllerStandIn.start(0, MODEL, "secure=users");
    BTcpVirtualCnc2 vcnc = connect("admin", "secret");
    await(vcnc::isConnected, 20);
    assertEquals(BConnectedMode.SecurityVersion1Active, vcnc.getConnectionMode());
    assertEquals(BVCncSecurityState.enforcedWithUsers, vcnc.getSecurityState());
    assertTrue(vcnc.get("serverPort") instanceof BForwardedSSHPort);
    // The stand-in asks over its tunnelled link only.
    assertTrue(standIn.ask(20, "v01", "R(D)").endsWith("data=R(D=\"station\")"));
  }

  /** An unknown user is refused at the first request, a wrong password at the second. */
  @Test
  void refusedLoginsGiveTheCodesTextAndAGoodOneStillConnects() throws Exception
  {
    standIn = ControllerStandIn.start(0, MODEL, "secure=users");
    BTcpVirtualCnc2 vcnc = connect("nobody", "secret");
    // the cause, the state and the status are set one after another: wait for all three
    await(() -> LEX.get("vcnc.errorUnauthorised").equals(vcnc.getLastDisconnectCause()) && disconnected(vcnc)
      && vcnc.getStatus().isDown(), 20);

    console.run("set " + VCNC + "/cncUser admin");
    console.run("invoke " + VCNC + " connect");
    await(vcnc::isConnected, 20);

    console.run("set " + VCNC + "/cncPassword wrong");
    console.run("invoke " + VCNC + " disconnect");
    await(() -> disconnected(vcnc), 10);
    console.run("invoke " + VCNC + " connect");
    await(() -> LEX.get("vcnc.errorUnauthorised").equals(vcnc.getLastDisconnectCause()), 20);
    assertTrue(disconnected(vcnc));
  }

  /**
   * The capability flag decides: enforced without users fails before any login; offered but not
   * enforced logs in anonymously, whatever the vCNC's own credentials.
   */
  @Test
  void capabilityDecidesBetweenNoLoginAndAnonymousLogin() throws Exception
  {
    standIn = ControllerStandIn.start(0, MODEL, "secure=nousers");
    BTcpVirtualCnc2 vcnc = connect("admin", "secret");
    await(() -> LEX.get("vcnc.errorNoUsers").equals(vcnc.getLastDisconnectCause()), 20);
    assertEquals(BVCncSecurityState.enforcedNoUsers, vcnc.getSecurityState());

    standIn.close();
    standIn = ControllerStandIn.start(0, MODEL, "secure=anonymous");
    console.run("set " + VCNC + "/remoteBoundPort " + standIn.getPort());
    console.run("set " + VCNC + "/cncPassword wrong");
    console.run("invoke " + VCNC + " connect");
    await(vcnc::isConnected, 20);
    assertEquals(BConnectedMode.SecurityVersion1Active, vcnc.getConnectionMode());
    assertEquals(BVCncSecurityState.notEnforced, vcnc.getSecurityState());
  }
}
