package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;

import java.nio.file.Path;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BProxyExt;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A station as the console runs it, connected to the controller stand-in, with the stand-in's
 * structured controller (LAN 1, device 20) added and identified as the update-devices job would
 * identify it (overview, version, device group).
 */
abstract class VirtualStation extends StationFixture
{
  static final String DEVICE = SYSTEM + "/L001/O020";
  static final String VIRTUAL = DEVICE + "/virtual|virtual:";

  /** The station's file space (~shared is its "shared" folder), fresh for each test class. */
  @TempDir
  static Path stationHome;

  VirtualStation()
  {
    super(stationHome);
  }

  @BeforeEach
  void startStation() throws Exception
  {
    startConnected(20);
    run("set /Drivers/TrendNetwork/pollScheduler/slowRate 1000");
  }

  @AfterEach
  void stop() throws Exception
  {
    close();
  }

  /** Adds a point for a module under the device's points, as the point manager's Add does. */
  static void point(String folder, String name, String itemReference)
  {
    point(folder, name, itemReference, true);
  }

  static void point(String folder, String name, String itemReference, boolean enabled)
  {
    BNumericPoint point = new BNumericPoint();
    BTrendProxyExt ext = new BTrendProxyExt();
    ext.setTrendItemReference(itemReference);
    ext.setBoolean(BProxyExt.enabled, enabled, null);
    point.setProxyExt(ext);
    get(DEVICE + "/points" + folder).add(name, point);
  }
}
