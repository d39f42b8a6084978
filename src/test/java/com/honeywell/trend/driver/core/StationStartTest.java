/*
 * Starts the example console's station before each test and checks the TrendNetwork it brings up,
 * along with the systems added under it. start stores the network in a field so each test runs on
 * its own fresh station. The network maps site GUIDs to systems, and the second test checks that
 * map both when a GUID is removed directly and when its system is removed.
 */
package com.honeywell.trend.driver.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.core.history.BTrendHistoryNetworkExt;

import javax.baja.sys.BString;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The network as the example console starts it, and systems added under it.
 */
class StationStartTest
{
  @RegisterExtension
  final StationFixture station = new StationFixture();
  private BTrendNetwork network;

  @BeforeEach
  void start()
  {
    network = station.start().network();
  }

  @Test
  void unlicensedNetworkStartsInConfigFaultWithItsHistoryExtSwapped()
  {
    assertTrue(network.isRunning());
    // Without a licence the network still runs, but its status is fault and its fault cause is the
    // lexicon's invalid-licence text.
    assertTrue(network.getStatus().isFault());
    assertEquals(StationFixture.LEX.get("Trend.InvalidLicense"), ((BString)network.get("faultCause")).getString());
    assertTrue(network.get("historyNetworkExt") instanceof BTrendHistoryNetworkExt);
    // Stopping the console must also stop the network.
    station.console.stop();
    assertFalse(network.isRunning());
  }

  @Test
  void addedSystemIsNamedAndMapsItsSiteGuids() throws Exception
  {
    station.addSystem();
    BTrendSystem system = (BTrendSystem)network.get("SITE00001");
    // The first added system gets id 1 and the slot SITE00001; the next gets 2 and SITE00002.
    assertEquals(1, system.getTrendSystemId());
    assertEquals("(SITE00001) Main", system.getDisplayName(null));

    system.addSiteGuid(BString.make("guid-1"));
    assertSame(system, network.getSystemForSite("guid-1"));
    // A GUID that no longer has a use is removed from the map, so the lookup gives null.
    system.removeSiteGuidIfNotUsed(BString.make("guid-1"));
    assertNull(network.getSystemForSite("guid-1"));

    station.run("add /Drivers/TrendNetwork Other TrendN4:TrendSystem");
    assertEquals(2, ((BTrendSystem)network.get("SITE00002")).getTrendSystemId());
    system.addSiteGuid(BString.make("guid-2"));
    network.remove("SITE00001");
    // Sleeps past the rebuild delay; a shorter wait could still see the removed system's entry.
    Thread.sleep(1500);
    assertNull(network.getSystemForSite("guid-2"), "the map is rebuilt a second after a removal");
  }
}
