package com.honeywell.trend.driver.core.virtual;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVCncConnectionStateEnum;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import controllerstandin.ControllerStandIn;
import stationconsole.StationConsole;

/**
 * A station as the console runs it, connected to the controller stand-in, with the stand-in's
 * structured controller (LAN 1, device 20) added and identified as the update-devices job would
 * identify it (overview, version, device group).
 */
abstract class VirtualStation
{
  static final String DEVICE = "/Drivers/TrendNetwork/SITE00001/L1/D20";
  static final String VIRTUAL = DEVICE + "/virtual|virtual:";
  final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  StationConsole console;
  ControllerStandIn standIn;

  /** The station's file space (~shared is its "shared" folder), fresh for each test class. */
  @TempDir
  static Path home;

  @BeforeAll
  static void stationHome()
  {
    System.setProperty("baja.station.home", home.toString());
  }

  @BeforeEach
  void start() throws Exception
  {
    System.setProperty("controllerstandin.quiet", "true");
    standIn = ControllerStandIn.start(0, Path.of("stubs/controllerstandin/model.txt"));
    console = new StationConsole(new PrintStream(printed, true));
    console.start();
    String cnc = "/Drivers/TrendNetwork/SITE00001/vCncConnectionManager/Cnc";
    run("add /Drivers/TrendNetwork Main TrendN4:TrendSystem",
        "add /Drivers/TrendNetwork/SITE00001/vCncConnectionManager Cnc TrendN4:TcpVirtualCnc2",
        "set " + cnc + "/remoteBoundPort " + standIn.getPort(),
        "invoke " + cnc + " connect",
        "set /Drivers/TrendNetwork/pollScheduler/slowRate 1000",
        "add /Drivers/TrendNetwork/SITE00001 L1 TrendN4:TrendLan",
        "set /Drivers/TrendNetwork/SITE00001/L1/lanAddress 1",
        "add /Drivers/TrendNetwork/SITE00001/L1 D20 TrendN4:TrendDevice",
        "set " + DEVICE + "/configuration/identification/deviceAddress 20",
        // the overview reply "q0000350010``000", the address module's C, the device spec's class
        "set " + DEVICE + "/configuration/identification/hexEncodedWComms 71303030303335303031306060303030",
        "set " + DEVICE + "/configuration/identification/versionString IQ4E/3.50 standin",
        "set " + DEVICE + "/configuration/identification/deviceGroup Iq4");
    BTcpVirtualCnc2 vcnc = (BTcpVirtualCnc2)get(cnc);
    waitFor(() -> vcnc.getConnectionState() == BVCncConnectionStateEnum.connected);
  }

  @AfterEach
  void stop() throws Exception
  {
    console.stop();
    standIn.close();
  }

  /** Runs console lines and returns what they printed. */
  String run(String... lines)
  {
    printed.reset();
    for (String line : lines) console.run(line);
    return printed.toString();
  }

  /** The object a console path (or a path with an ord part, such as VIRTUAL + "/S") names. */
  static BObject get(String path)
  {
    return BOrd.make("station:|slot:" + path).get();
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
    ((BComponent)get(DEVICE + "/points" + folder)).add(name, point);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue(condition.getAsBoolean(), "timed out");
  }
}
