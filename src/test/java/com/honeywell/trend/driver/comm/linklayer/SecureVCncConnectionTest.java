package com.honeywell.trend.driver.comm.linklayer;

import static com.honeywell.trend.driver.StationFixture.LEX;
import static com.honeywell.trend.driver.StationFixture.VCNC;
import static com.honeywell.trend.driver.StationFixture.waitFor;
import static com.honeywell.trend.driver.comm.linklayer.VCncConnectionTest.disconnected;
import static com.honeywell.trend.driver.comm.linklayer.VCncConnectionTest.startWithVCnc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.comm.linklayer.security.BForwardedSSHPort;
import com.honeywell.trend.driver.comm.linklayer.security.BVCncSecurityState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The secure vCNC link (SCRAM login, then the SSH tunnel) against the stand-in's secure mode. */
class SecureVCncConnectionTest
{
  @RegisterExtension
  final StationFixture station = new StationFixture();

  private BTcpVirtualCnc2 connect(String user, String password)
  {
    BTcpVirtualCnc2 vcnc = startWithVCnc(station, station.standIn.getPort());
    station.run("set " + VCNC + "/cncUser " + user, "set " + VCNC + "/cncPassword " + password, "invoke " + VCNC + " connect");
    return vcnc;
  }

  @Test
  void loginOpensTheTunnelAndTheLinkRunsThroughIt() throws Exception
  {
    station.startStandIn(0, "secure=users");
    BTcpVirtualCnc2 vcnc = connect("admin", "secret");
    waitFor(vcnc::isConnected, 20);
    assertEquals(BConnectedMode.SecurityVersion1Active, vcnc.getConnectionMode());
    assertEquals(BVCncSecurityState.enforcedWithUsers, vcnc.getSecurityState());
    assertTrue(vcnc.get("serverPort") instanceof BForwardedSSHPort);
    // The stand-in asks over its tunnelled link only.
    assertTrue(station.standIn.ask(20, "v01", "R(D)").endsWith("data=R(D=\"station\")"));
  }

  /** An unknown user is refused at the first request, a wrong password at the second. */
  @Test
  void refusedLoginsGiveTheCodesTextAndAGoodOneStillConnects() throws Exception
  {
    station.startStandIn(0, "secure=users");
    BTcpVirtualCnc2 vcnc = connect("nobody", "secret");
    // the cause, the state and the status are set one after another: wait for all three
    waitFor(() -> LEX.get("vcnc.errorUnauthorised").equals(vcnc.getLastDisconnectCause()) && disconnected(vcnc)
      && vcnc.getStatus().isDown(), 20);

    station.run("set " + VCNC + "/cncUser admin", "invoke " + VCNC + " connect");
    waitFor(vcnc::isConnected, 20);

    station.run("set " + VCNC + "/cncPassword wrong", "invoke " + VCNC + " disconnect");
    waitFor(() -> disconnected(vcnc), 10);
    station.run("invoke " + VCNC + " connect");
    waitFor(() -> LEX.get("vcnc.errorUnauthorised").equals(vcnc.getLastDisconnectCause()), 20);
    assertTrue(disconnected(vcnc));
  }

  /**
   * The capability flag decides: enforced without users fails before any login; offered but not
   * enforced logs in anonymously, whatever the vCNC's own credentials.
   */
  @Test
  void capabilityDecidesBetweenNoLoginAndAnonymousLogin() throws Exception
  {
    station.startStandIn(0, "secure=nousers");
    BTcpVirtualCnc2 vcnc = connect("admin", "secret");
    waitFor(() -> LEX.get("vcnc.errorNoUsers").equals(vcnc.getLastDisconnectCause()), 20);
    assertEquals(BVCncSecurityState.enforcedNoUsers, vcnc.getSecurityState());

    station.standIn.close();
    station.startStandIn(0, "secure=anonymous");
    station.run("set " + VCNC + "/remoteBoundPort " + station.standIn.getPort(), "set " + VCNC + "/cncPassword wrong",
        "invoke " + VCNC + " connect");
    waitFor(vcnc::isConnected, 20);
    assertEquals(BConnectedMode.SecurityVersion1Active, vcnc.getConnectionMode());
    assertEquals(BVCncSecurityState.notEnforced, vcnc.getSecurityState());
  }
}
