package com.honeywell.trend.driver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.core.BTrendNetwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.baja.driver.util.BDescriptor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import controllerstandin.ControllerStandIn;
import stationconsole.StationConsole;

/**
 * Test fixture: the example console's station (its output kept), the controller stand-in
 * (stubs/controllerstandin) and the set-up the station tests share, each step a console line as
 * a user types it: the system Main (SITE00001), its vCNC Cnc connected to the stand-in, LANs Lnnn
 * and devices Onnn, and a device of the stand-in's LAN 1 given the identity the update-devices job
 * reads from it. Registered as a JUnit extension (@RegisterExtension) it sets up (see connected)
 * and closes itself: on a static field once for the test class, on an instance field for each
 * test.
 */
public class StationFixture
  implements AutoCloseable, BeforeAllCallback, BeforeEachCallback, AfterEachCallback, AfterAllCallback
{
  public static final String NETWORK = "/Drivers/TrendNetwork";
  public static final String SYSTEM = NETWORK + "/SITE00001";
  public static final String VCNC = SYSTEM + "/vCncConnectionManager/Cnc";
  public static final Lexicon LEX = Lexicon.make("TrendN4");

  /** The stand-in's LAN 1 devices (stubs/controllerstandin/model.txt): overview reply, version, group. */
  private static final Map<Integer, String[]> IDENTITIES = Map.of(
      20, new String[] { "q0000350010``000", "IQ4E/3.50 standin", "Iq4" },
      21, new String[] { "J0000230010``000", "IQ2 2.30 standin", "Iq2" },
      22, new String[] { "e0000200010``000", "IQECO 2.00 standin", "IqEco" },
      23, new String[] { "L0000100010``000", "IQL 1.00 standin", "Iql" });

  public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  public final StationConsole console = new StationConsole(new PrintStream(printed, true));
  /** The station's file space (~shared is its shared folder). */
  public final Path home;
  private final boolean ownHome;
  /** The controller stand-in once started; close() closes it. */
  public ControllerStandIn standIn;
  /** The LAN 1 devices of connected(...); null: no set-up. */
  private int[] lan1Devices;
  private boolean perClass;

  /** A station whose file space is the folder. */
  public StationFixture(Path home)
  {
    this.home = home;
    ownHome = false;
  }

  /** A station with a file space of its own, removed by close(). */
  public StationFixture()
  {
    try
    {
      home = Files.createTempDirectory("station");
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    ownHome = true;
  }

  /** A fixture that, as an extension, sets up a station connected to the stand-in with these devices. */
  public static StationFixture connected(int... lan1Devices)
  {
    StationFixture station = new StationFixture();
    station.lan1Devices = lan1Devices;
    return station;
  }

  /** What the fixture sets up as an extension: the station of connected(...), else nothing. */
  protected void setUp() throws Exception
  {
    if (lan1Devices != null) startConnected(lan1Devices);
  }

  @Override
  public void beforeAll(ExtensionContext context) throws Exception
  {
    perClass = true;
    setUp();
  }

  @Override
  public void beforeEach(ExtensionContext context) throws Exception
  {
    if (!perClass) setUp();
  }

  @Override
  public void afterEach(ExtensionContext context) throws IOException
  {
    if (!perClass) close();
  }

  @Override
  public void afterAll(ExtensionContext context) throws IOException
  {
    close();
  }

  /** Starts the controller stand-in on the port (0: a free one), with settings of its vCNC (key=value). */
  public ControllerStandIn startStandIn(int port, String... settings) throws IOException
  {
    System.setProperty("controllerstandin.quiet", "true");
    return standIn = ControllerStandIn.start(port, Path.of("stubs/controllerstandin/model.txt"), settings);
  }

  /** Starts the station. */
  public StationFixture start()
  {
    System.setProperty("baja.station.home", home.toString());
    console.start();
    return this;
  }

  @Override
  public void close() throws IOException
  {
    console.stop();
    if (standIn != null) standIn.close();
    if (ownHome)
    {
      try (Stream<Path> files = Files.walk(home))
      {
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }

  /** Runs console lines; returns what they printed. */
  public String run(String... lines)
  {
    printed.reset();
    for (String line : lines) console.run(line);
    return printed.toString(StandardCharsets.UTF_8);
  }

  /** Runs a console line that prints "... -> RESULT" (an action's or RPC's result); returns RESULT. */
  public String result(String line)
  {
    String out = run(line).trim();
    return out.substring(out.lastIndexOf(" -> ") + 4);
  }

  /** The component a console path (or a path with an ord part) names. */
  public static BComponent get(String path)
  {
    return (BComponent)BOrd.make("station:|slot:" + path).get();
  }

  public BTrendNetwork network()
  {
    return (BTrendNetwork)get(NETWORK);
  }

  public static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    waitFor(condition, 30);
  }

  public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException
  {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  /** Executes a descriptor (an import or export) from the console; waits for it to end, ok or failed. */
  public BDescriptor execute(String path) throws InterruptedException
  {
    BDescriptor d = (BDescriptor)get(path);
    BAbsTime ok = d.getLastSuccess(), failed = d.getLastFailure();
    run("invoke " + path + " execute");
    waitFor(() -> !d.getLastSuccess().equals(ok) || !d.getLastFailure().equals(failed));
    return d;
  }

  /** Adds the system Main, which the network names SITE00001. */
  public void addSystem()
  {
    run("add " + NETWORK + " Main TrendN4:TrendSystem");
  }

  /** Adds the system's vCNC Cnc, for the port of the loopback address. */
  public BTcpVirtualCnc2 addVCnc(int port)
  {
    run("add " + SYSTEM + "/vCncConnectionManager Cnc TrendN4:TcpVirtualCnc2", "set " + VCNC + "/remoteBoundPort " + port);
    return (BTcpVirtualCnc2)get(VCNC);
  }

  /** Adds the vCNC Cnc for the stand-in and connects it; waits for the connection. */
  public BTcpVirtualCnc2 connect() throws InterruptedException
  {
    BTcpVirtualCnc2 vcnc = addVCnc(standIn.getPort());
    run("invoke " + VCNC + " connect");
    waitFor(vcnc::isConnected);
    return vcnc;
  }

  /**
   * Starts the stand-in and the station, adds the system and connects its vCNC to the stand-in;
   * given device addresses, adds LAN 1 with those devices of the stand-in, identified.
   */
  public BTcpVirtualCnc2 startConnected(int... lan1Devices) throws Exception
  {
    startStandIn(0);
    start();
    addSystem();
    BTcpVirtualCnc2 vcnc = connect();
    if (lan1Devices.length > 0) addLan(1);
    for (int device : lan1Devices) addIdentifiedDevice(device);
    return vcnc;
  }

  /** Adds LAN n of the system as Lnnn; returns its path. */
  public String addLan(int lan)
  {
    String name = String.format("L%03d", lan);
    run("add " + SYSTEM + " " + name + " TrendN4:TrendLan", "set " + SYSTEM + "/" + name + "/lanAddress " + lan);
    return SYSTEM + "/" + name;
  }

  /** Adds device n of LAN l as Onnn, with its address, as a user adds it; returns its path. */
  public String addDevice(int lan, int address)
  {
    String lanPath = String.format("%s/L%03d", SYSTEM, lan), name = String.format("O%03d", address);
    run("add " + lanPath + " " + name + " TrendN4:TrendDevice",
        "set " + lanPath + "/" + name + "/configuration/identification/deviceAddress " + address);
    return lanPath + "/" + name;
  }

  /**
   * Adds a device with the identity the update-devices job sets: its overview reply (as hex),
   * version string and device group.
   */
  public String addDevice(int lan, int address, String overview, String version, String group)
  {
    String path = addDevice(lan, address), id = path + "/configuration/identification/";
    run("set " + id + "hexEncodedWComms " + HexFormat.of().formatHex(overview.getBytes(StandardCharsets.US_ASCII)),
        "set " + id + "versionString " + version,
        "set " + id + "deviceGroup " + group);
    return path;
  }

  /** Adds a device of the stand-in's LAN 1 with the identity the update-devices job reads from it. */
  public String addIdentifiedDevice(int address)
  {
    String[] id = IDENTITIES.get(address);
    return addDevice(1, address, id[0], id[1], id[2]);
  }
}
