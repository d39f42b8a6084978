package com.honeywell.trend.driver.core.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.comm.linklayer.BVCncConnectionStateEnum;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.history.imports.CompactLogHistoryImport;
import com.honeywell.trend.driver.core.history.imports.FullPrecisionLogHistoryImport;
import com.honeywell.trend.driver.core.history.imports.HighPrecisionCompactLogHistoryImport;
import com.honeywell.trend.driver.core.history.imports.TrendHistoryImportFactory;
import com.honeywell.trend.driver.core.history.imports.TrendStructuredHistoryImport;
import com.tridium.history.BHistory;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.history.BHistoryService;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import controllerstandin.ControllerStandIn;
import stationconsole.StationConsole;

/**
 * J14 and J15: history discovery and import, run from the console against the controller
 * stand-in's plots (stubs/controllerstandin/model.txt), on devices identified as the
 * update-devices job would identify them. One station for the class: plot collection groups are
 * kept per device for the life of the JVM.
 */
class HistoryJobsTest
{
  static final String LAN = "/Drivers/TrendNetwork/SITE00001/L001";
  static final Lexicon LEX = Lexicon.make("TrendN4");
  static StationConsole console;
  static ControllerStandIn standIn;

  @TempDir
  static Path home;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("baja.station.home", home.toString());
    System.setProperty("controllerstandin.quiet", "true");
    standIn = ControllerStandIn.start(0, Path.of("stubs/controllerstandin/model.txt"));
    console = new StationConsole(new PrintStream(PrintStream.nullOutputStream()));
    console.start();
    String cnc = "/Drivers/TrendNetwork/SITE00001/vCncConnectionManager/Cnc";
    run("add /Drivers/TrendNetwork Main TrendN4:TrendSystem",
        "add /Drivers/TrendNetwork/SITE00001/vCncConnectionManager Cnc TrendN4:TcpVirtualCnc2",
        "set " + cnc + "/remoteBoundPort " + standIn.getPort(),
        "invoke " + cnc + " connect",
        "add /Drivers/TrendNetwork/SITE00001 L001 TrendN4:TrendLan",
        "set " + LAN + "/lanAddress 1");
    waitFor(() -> ((BTcpVirtualCnc2)get(cnc)).getConnectionState() == BVCncConnectionStateEnum.connected);
  }

  @AfterAll
  static void stop() throws Exception
  {
    console.stop();
    standIn.close();
  }

  static void run(String... lines)
  {
    for (String line : lines) console.run(line);
  }

  static BObject get(String path)
  {
    return BOrd.make("station:|slot:" + path).get();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  /**
   * Device O0nn of LAN 1, given the identity the update-devices job reads: its overview reply
   * (hex) and the device group of its spec.
   */
  static String device(int address, String overview, String group)
  {
    String d = LAN + "/O0" + address;
    String id = d + "/configuration/identification/";
    if (((BComponent)get(LAN)).get("O0" + address) == null)
      run("add " + LAN + " O0" + address + " TrendN4:TrendDevice", "set " + id + "deviceAddress " + address);
    run("set " + id + "hexEncodedWComms " + HexFormat.of().withUpperCase().formatHex(overview.getBytes(StandardCharsets.US_ASCII)),
        "set " + id + "deviceGroup " + group);
    return d;
  }

  /** A history import of a plot, set up as the history manager adds a discovered one. */
  static BTrendHistoryImport historyImport(String device, String name, int plot, String source, long intervalMs)
  {
    String path = device + "/histories/" + name;
    String deviceName = device.substring(device.lastIndexOf('/') + 1);
    run("add " + device + "/histories " + name + " TrendN4:TrendHistoryImport",
        "set " + path + "/historyId /SITE00001_L001_" + deviceName + "/" + name,
        "set " + path + "/plotNumber " + plot,
        "set " + path + "/plotSource " + source,
        "set " + path + "/plotInterval " + intervalMs);
    return (BTrendHistoryImport)get(path);
  }

  /** Executes the import from the console and waits for it to end, ok or failed. */
  static void execute(BTrendHistoryImport imp) throws InterruptedException
  {
    BObject ok = imp.getLastSuccess(), failed = imp.getLastFailure();
    run("invoke " + imp.getSlotPath().getBody() + " execute");
    waitFor(() -> !imp.getLastSuccess().equals(ok) || !imp.getLastFailure().equals(failed));
  }

  static List<BTrendRecord> records(BTrendHistoryImport imp)
  {
    return ((BHistory)BOrd.make("history:" + imp.getHistoryId().encodeToString()).get()).getRecords(null, null);
  }

  /**
   * The records are a run of the plot's samples (the model's B list, logged cyclically), a plot
   * interval apart, the newest at most one interval old.
   */
  static void assertLog(double[] samples, List<BTrendRecord> records, long intervalMs, double tolerance)
  {
    assertTrue(records.size() >= samples.length, "records: " + records.size());
    int offset = 0;
    while (!matches(samples, records, offset, tolerance))
      assertTrue(++offset < samples.length, "not the plot's samples: " + records);
    for (int i = 1; i < records.size(); i++)
      assertEquals(intervalMs, records.get(i).getTimestamp().getMillis() - records.get(i - 1).getTimestamp().getMillis());
    assertTrue(System.currentTimeMillis() - records.get(records.size() - 1).getTimestamp().getMillis() <= intervalMs + 2000);
  }

  private static boolean matches(double[] samples, List<BTrendRecord> records, int offset, double tolerance)
  {
    for (int i = 0; i < records.size(); i++)
    {
      if (Math.abs(value(records, i) - samples[(offset + i) % samples.length]) > tolerance) return false;
    }
    return true;
  }

  private static double value(List<BTrendRecord> records, int i)
  {
    return records.get(i).getDouble(BNumericTrendRecord.value);
  }

  @Test
  void discoveryJobListsTheDevicesPlots() throws Exception
  {
    String d = device(20, "q0000350010``000", "Iq4");
    run("invoke " + d + "/histories submitHistoryImportDiscoveryJob TrendN4:DiscoverHistoryImportsJob deviceOrd=station:|slot:" + d + "/histories");
    BJob job = (BJob)get("/Services/JobService/DiscoverHistoryImportsJob");
    waitFor(() -> job.getJobState().isComplete());
    assertEquals("success", job.getJobState().getTag());
    BDiscoveredHistory p1 = (BDiscoveredHistory)((BDiscoverHistoryImportsJob)job).getResults().get("P1");
    BDiscoveredHistory p2 = (BDiscoveredHistory)((BDiscoverHistoryImportsJob)job).getResults().get("P2");
    assertEquals(List.of("Outside air log", "S1V", "1h 0m 0s", 96),
        List.of(p1.getLabel(), p1.getPlotSource(), p1.getPlotInterval().toString(null), p1.getPlotCapacity()));
    assertEquals(List.of("Supply air trend", "S2V", "1s", 60),
        List.of(p2.getLabel(), p2.getPlotSource(), p2.getPlotInterval().toString(null), p2.getPlotCapacity()));
  }

  @Test
  void importAppendsTheLogAndASecondExecuteOnlyNewerRecords() throws Exception
  {
    BTrendHistoryImport imp = historyImport(device(20, "q0000350010``000", "Iq4"), "SupplyAirTrend", 2, "S2V", 1000);
    double[] samples = { 18.20, 18.25, 18.31, 18.28, 18.22, 18.19 };
    execute(imp);
    List<BTrendRecord> first = records(imp);
    assertLog(samples, first, 1000, 1e-4);

    BHistory history = (BHistory)BOrd.make("history:/SITE00001_L001_O020/SupplyAirTrend").get();
    assertEquals(List.of("(SITE00001) Main", "L001", "O020"),
        List.of(history.get("trendSystem").toString(), history.get("trendLan").toString(), history.get("trendOs").toString()));
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    assertNotNull(service.getHistoryGroupings().get(SlotPath.escape(LEX.get("HistoryGroupings.TrendSystem"))));

    Thread.sleep(1500);
    execute(imp);
    List<BTrendRecord> second = records(imp);
    assertTrue(second.size() > first.size());
    assertEquals(first.get(first.size() - 1).getTimestamp(), second.get(first.size() - 1).getTimestamp());
    assertLog(samples, second, 1000, 1e-4);
  }

  @Test
  void eachLogFormatIsReadFromTheDeviceTheFactorySendsItTo() throws Exception
  {
    // High precision compact log (IqEco 2.00), compact log (IQL), full precision log (IQ2).
    BTrendHistoryImport hp = historyImport(device(22, "e0000200010``000", "IqEco"), "ZoneTemp", 1, "S1V", 900000);
    BTrendHistoryImport compact = historyImport(device(23, "L0000100010``000", "Iql"), "LightLevel", 1, "S1V", 900000);
    BTrendHistoryImport full = historyImport(device(21, "J0000230010``000", "Iq2"), "FlowTemp", 1, "S1V", 60000);
    for (BTrendHistoryImport imp : List.of(hp, compact, full)) execute(imp);
    assertLog(new double[] { 20.50, 20.80, 21.10, 21.40, 21.20, 20.90, 20.70, 20.60 }, records(hp), 900000, 0.001);
    // one percent steps of the range
    assertLog(new double[] { 45.0, 47.5, 51.0, 53.5, 52.0, 49.5 }, records(compact), 900000, 0.09);
    assertLog(new double[] { 70.10, 71.40, 72.30, 73.00, 72.60, 71.80, 70.90, 70.50, 71.20, 72.00, 72.80, 72.30 }, records(full), 60000, 1e-4);
  }

  @Test
  void importerIsChosenByDeviceGroupAndFirmware()
  {
    String d = LAN + "/O031";
    Object[][] cases = {
        { "e0000200010``000", "IqEco", HighPrecisionCompactLogHistoryImport.class },
        { "e0000190010``000", "IqEco", CompactLogHistoryImport.class },
        { "L0000100010``000", "Iql", CompactLogHistoryImport.class },
        { "J0000230010``000", "Iq2", FullPrecisionLogHistoryImport.class },
        { "q0000200010``000", "Iq3", FullPrecisionLogHistoryImport.class },
        { "q0000210010``000", "Iq3", TrendStructuredHistoryImport.class },
        { "q0000350010``000", "Iq4", TrendStructuredHistoryImport.class } };
    for (Object[] c : cases)
    {
      device(31, (String)c[0], (String)c[1]);
      assertEquals(c[2], TrendHistoryImportFactory.getHistoryImportInstance(new BTrendHistoryImport(), (BTrendDevice)get(d)).getClass(), (String)c[0]);
    }
  }

  @Test
  void failedReadIsRetriedThreeTimesThenTheImportFails() throws Exception
  {
    AtomicInteger failures = new AtomicInteger();
    Handler counter = new Handler()
    {
      @Override
      public void publish(LogRecord r)
      {
        if (r.getMessage().endsWith("History import failed. Retrying...")) failures.incrementAndGet();
      }

      @Override
      public void flush() { }

      @Override
      public void close() { }
    };
    Logger log = Logger.getLogger("trend.history");
    log.addHandler(counter);
    try
    {
      // The device has no log of sensor 5: each full precision session request is NAKed.
      BTrendHistoryImport imp = historyImport(device(21, "J0000230010``000", "Iq2"), "Missing", 1, "S5V", 60000);
      run("invoke " + imp.getSlotPath().getBody() + " execute");
      waitFor(() -> failures.get() == 4);
      Thread.sleep(1000);
      assertEquals(4, failures.get());
      assertEquals(List.of("idle", LEX.get("PlotCollection.UnexpectedNWError")), List.of(imp.getState().getTag(), ((BString)imp.get("faultCause")).getString()));
    }
    finally
    {
      log.removeHandler(counter);
    }
  }
}
