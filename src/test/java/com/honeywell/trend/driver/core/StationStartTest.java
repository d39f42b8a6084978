package com.honeywell.trend.driver.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.core.history.BTrendHistoryNetworkExt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.baja.sys.BString;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stationconsole.StationConsole;

/**
 * J1 and J2: the network as the example console starts it, and systems added under it.
 */
class StationStartTest
{
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private StationConsole console;
  private BTrendNetwork network;

  @BeforeEach
  void start()
  {
    console = new StationConsole(new PrintStream(printed, true));
    console.start();
    network = (BTrendNetwork)console.getStation().getServices().getParent().get("Drivers").asComponent().get("TrendNetwork");
  }

  @AfterEach
  void stop()
  {
    console.stop();
  }

  @Test
  void unlicensedNetworkStartsInConfigFaultWithItsHistoryExtSwapped()
  {
    assertTrue(network.isRunning());
    assertTrue(network.getStatus().isFault());
    assertEquals(Lexicon.make("TrendN4").get("Trend.InvalidLicense"), ((BString)network.get("faultCause")).getString());
    assertTrue(network.get("historyNetworkExt") instanceof BTrendHistoryNetworkExt);
    console.stop();
    assertFalse(network.isRunning());
  }

  @Test
  void addedSystemIsNamedAndMapsItsSiteGuids() throws Exception
  {
    console.run("add /Drivers/TrendNetwork Main TrendN4:TrendSystem");
    BTrendSystem system = (BTrendSystem)network.get("SITE00001");
    assertEquals(1, system.getTrendSystemId());
    assertEquals("(SITE00001) Main", system.getDisplayName(null));

    system.addSiteGuid(BString.make("guid-1"));
    assertSame(system, network.getSystemForSite("guid-1"));
    system.removeSiteGuidIfNotUsed(BString.make("guid-1"));
    assertNull(network.getSystemForSite("guid-1"));

    console.run("add /Drivers/TrendNetwork Other TrendN4:TrendSystem");
    assertEquals(2, ((BTrendSystem)network.get("SITE00002")).getTrendSystemId());
    system.addSiteGuid(BString.make("guid-2"));
    network.remove("SITE00001");
    Thread.sleep(1500);
    assertNull(network.getSystemForSite("guid-2"), "the map is rebuilt a second after a removal");
  }
}
