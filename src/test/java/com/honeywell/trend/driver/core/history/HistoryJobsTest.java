/*
 * Drives history discovery and import through the console, against a single connected station that
 * the whole class shares, with devices 20 to 23 on LAN 1. historyImport adds and configures an
 * import the way the history manager would. station.execute runs it, and records reads back the
 * history it filled, looked up by the import's history id. assertLog checks those records against
 * the plot's cyclic sample list: it searches for an offset at which every record matches, then
 * checks the spacing between records and how recent the newest one is. Because the station is
 * static, state persists from test to test, and each test uses a different import name.
 */
package com.honeywell.trend.driver.core.history;

import static com.honeywell.trend.driver.StationFixture.LEX;
import static com.honeywell.trend.driver.StationFixture.SYSTEM;
import static com.honeywell.trend.driver.StationFixture.get;
import static com.honeywell.trend.driver.StationFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.core.history.imports.BLoggingInterval;
import com.honeywell.trend.driver.core.history.imports.TrendHistoryOperations;
import com.tridium.history.BHistory;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.history.BHistoryService;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * History discovery and import, run from the console against the controller
 * stand-in's plots (stubs/controllerstandin/model.txt), on devices identified as the
 * update-devices job would identify them. One station for the class: plot collection groups are
 * kept per device for the life of the JVM.
 */
class HistoryJobsTest
{
  /**
   * The LAN 1 folder under the fixture's system; each device path is this plus /Onnn.
   */
  static final String LAN = SYSTEM + "/L001";
  /** Devices 20 (structured), 21 (full precision log), 22 (IqEco 2.00) and 23 (IQL) of LAN 1. */
  @RegisterExtension
  static final StationFixture station = StationFixture.connected(20, 21, 22, 23);

  static void run(String... lines)
  {
    station.run(lines);
  }

  /** A history import of a plot, set up as the history manager adds a discovered one. */
  static BTrendHistoryImport historyImport(String device, String name, int plot, String source, long intervalMs)
  {
    String path = device + "/histories/" + name;
    // For LAN + "/O020" this gives "O020", so the history id becomes /SITE00001_L001_O020/<name>,
    // which is the id the import test reads back.
    String deviceName = device.substring(device.lastIndexOf('/') + 1);
    // The component is added first, because the set lines that follow need its slots to exist.
    run("add " + device + "/histories " + name + " TrendN4:TrendHistoryImport",
        "set " + path + "/historyId /SITE00001_L001_" + deviceName + "/" + name,
        "set " + path + "/plotNumber " + plot,
        "set " + path + "/plotSource " + source,
        "set " + path + "/plotInterval " + intervalMs);
    return (BTrendHistoryImport)get(path);
  }

  static List<BTrendRecord> records(BTrendHistoryImport imp)
  {
    // Opens the history named by the import's history id through a history: ord and reads its
    // records.
    return ((BHistory)BOrd.make("history:" + imp.getHistoryId().encodeToString()).get()).getRecords(null, null);
  }

  /**
   * The records are a run of the plot's samples (the model's B list, logged cyclically), a plot
   * interval apart, the newest at most one interval old.
   */
  static void assertLog(double[] samples, List<BTrendRecord> records, long intervalMs, double tolerance)
  {
    // At least one full cycle of samples is needed, or a matching offset would prove little.
    assertTrue(records.size() >= samples.length, "records: " + records.size());
    // Tries offsets 0 to samples.length - 1 and fails if none of them matches; for example,
    // records that start at the third of six samples match at offset 2.
    int offset = 0;
    while (!matches(samples, records, offset, tolerance))
      assertTrue(++offset < samples.length, "not the plot's samples: " + records);
    // Each pair of neighbouring records must be exactly one plot interval apart.
    for (int i = 1; i < records.size(); i++)
      assertEquals(intervalMs, records.get(i).getTimestamp().getMillis() - records.get(i - 1).getTimestamp().getMillis());
    // The newest record may be at most one interval plus 2 s of slack older than now.
    assertTrue(System.currentTimeMillis() - records.get(records.size() - 1).getTimestamp().getMillis() <= intervalMs + 2000);
  }

  private static boolean matches(double[] samples, List<BTrendRecord> records, int offset, double tolerance)
  {
    for (int i = 0; i < records.size(); i++)
    {
      // The modulo wraps the cyclic log: with six samples, offset 4 and record 3, the record is
      // compared with sample (4 + 3) % 6 = 1.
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
    String d = LAN + "/O020";
    // Submits a discovery job for device 20's histories; the job is then found by its name under
    // the job service.
    run("invoke " + d + "/histories submitHistoryImportDiscoveryJob TrendN4:DiscoverHistoryImportsJob deviceOrd=station:|slot:" + d + "/histories");
    BJob job = (BJob)get("/Services/JobService/DiscoverHistoryImportsJob");
    waitFor(() -> job.getJobState().isComplete());
    assertEquals("success", job.getJobState().getTag());
    BDiscoveredHistory p1 = (BDiscoveredHistory)((BDiscoverHistoryImportsJob)job).getResults().get("P1");
    BDiscoveredHistory p2 = (BDiscoveredHistory)((BDiscoverHistoryImportsJob)job).getResults().get("P2");
    // P1 is hourly, holding 96 samples, while P2 logs every second, holding 60.
    assertEquals(List.of("Outside air log", "S1V", "1h 0m 0s", 96),
        List.of(p1.getLabel(), p1.getPlotSource(), p1.getPlotInterval().toString(null), p1.getPlotCapacity()));
    assertEquals(List.of("Supply air trend", "S2V", "1s", 60),
        List.of(p2.getLabel(), p2.getPlotSource(), p2.getPlotInterval().toString(null), p2.getPlotCapacity()));
  }

  @Test
  void importAppendsTheLogAndASecondExecuteOnlyNewerRecords() throws Exception
  {
    // Plot 2 logs at 1000 ms, so new samples arrive quickly enough for the second execute to find
    // some.
    BTrendHistoryImport imp = historyImport(LAN + "/O020", "SupplyAirTrend", 2, "S2V", 1000);
    double[] samples = { 18.20, 18.25, 18.31, 18.28, 18.22, 18.19 };
    station.execute(imp.getSlotPath().getBody());
    List<BTrendRecord> first = records(imp);
    assertLog(samples, first, 1000, 1e-4);

    BHistory history = (BHistory)BOrd.make("history:/SITE00001_L001_O020/SupplyAirTrend").get();
    // The history is tagged with the names of its system, LAN and device.
    assertEquals(List.of("(SITE00001) Main", "L001", "O020"),
        List.of(history.get("trendSystem").toString(), history.get("trendLan").toString(), history.get("trendOs").toString()));
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    // The grouping slot is the lexicon text escaped as a slot name.
    assertNotNull(service.getHistoryGroupings().get(SlotPath.escape(LEX.get("HistoryGroupings.TrendSystem"))));

    // Waits longer than one 1 s interval so at least one newer sample exists.
    Thread.sleep(1500);
    station.execute(imp.getSlotPath().getBody());
    List<BTrendRecord> second = records(imp);
    assertTrue(second.size() > first.size());
    // The records from the first run are unchanged, and the second run only adds after them.
    assertEquals(first.get(first.size() - 1).getTimestamp(), second.get(first.size() - 1).getTimestamp());
    assertLog(samples, second, 1000, 1e-4);
  }

  @Test
  void refusedStructuredReadKeepsTheLastArchivedCount() throws Exception
  {
    BTrendHistoryImport imp = historyImport(LAN + "/O020", "OutsideAirLog", 1, "S1V", 3600000);
    station.execute(imp.getSlotPath().getBody());
    // The archived count left by a successful read is the baseline for the refused read.
    int archived = imp.getLastArchivedRecordCount();
    assertTrue(archived > 0);
    // The refuse command takes a LAN and a device; here LAN 1, device 20 turns its reads away.
    station.standIn.command("refuse 1 20 on");
    try
    {
      station.execute(imp.getSlotPath().getBody());
      // A refused read leaves the count from the last successful import in place.
      assertEquals(archived, imp.getLastArchivedRecordCount());
    }
    finally
    {
      // Refusal is turned off in finally because the station, and so the device, is shared with
      // later tests.
      station.standIn.command("refuse 1 20 off");
    }
  }

  @Test
  void eachLogFormatIsReadFromTheDeviceTheFactorySendsItTo() throws Exception
  {
    // High precision compact log (IqEco 2.00), compact log (IQL), full precision log (IQ2).
    BTrendHistoryImport hp = historyImport(LAN + "/O022", "ZoneTemp", 1, "S1V", 900000);
    BTrendHistoryImport compact = historyImport(LAN + "/O023", "LightLevel", 1, "S1V", 900000);
    BTrendHistoryImport full = historyImport(LAN + "/O021", "FlowTemp", 1, "S1V", 60000);
    for (BTrendHistoryImport imp : List.of(hp, compact, full)) station.execute(imp.getSlotPath().getBody());
    // The tolerances differ by format: 0.001 for the high precision compact log, 0.09 for the
    // compact log, and 1e-4 for the full precision log.
    assertLog(new double[] { 20.50, 20.80, 21.10, 21.40, 21.20, 20.90, 20.70, 20.60 }, records(hp), 900000, 0.001);
    // one percent steps of the range
    assertLog(new double[] { 45.0, 47.5, 51.0, 53.5, 52.0, 49.5 }, records(compact), 900000, 0.09);
    assertLog(new double[] { 70.10, 71.40, 72.30, 73.00, 72.60, 71.80, 70.90, 70.50, 71.20, 72.00, 72.80, 72.30 }, records(full), 60000, 1e-4);
  }

  /** At about 03:00 site time, the newest record of a six-hourly plot is that day's midnight one. */
  @Test
  void sixHourlyPlotBeforeSixInTheMorningEndsAtThatMidnight()
  {
    int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
    // The offset 3 − utcHour puts site time at 03:00, and if that is below −12 a day is added; for
    // example, at 20 UTC, 3 − 20 = −17, so the offset becomes +7 and the site time is 03:00 the
    // next day.
    ZoneOffset site = ZoneOffset.ofHours(3 - utcHour < -12 ? 27 - utcHour : 3 - utcHour);
    long last = TrendHistoryOperations.findLastRecordTimeForSyncPlot(BLoggingInterval.make(BLoggingInterval.HOUR_6), BTimeZone.getTimeZone(site.getId())).getMillis();
    // At 03:00 the last six-hour boundary is midnight of the site's current date.
    assertEquals(LocalDate.now(site).atStartOfDay(site).toInstant().toEpochMilli(), last);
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
        // Each failed attempt logs a message ending in this text, so counting them counts the
        // attempts.
        if (r.getMessage().endsWith("History import failed. Retrying...")) failures.incrementAndGet();
      }

      @Override
      public void flush() { }

      @Override
      public void close() { }
    };
    Logger log = Logger.getLogger("trend.history");
    // The handler is attached before the import runs, so no attempt goes uncounted.
    log.addHandler(counter);
    try
    {
      // The device has no log of sensor 5: each full precision session request is NAKed.
      BTrendHistoryImport imp = historyImport(LAN + "/O021", "Missing", 1, "S5V", 60000);
      // The import is started through the console, and its failures are observed through the log.
      run("invoke " + imp.getSlotPath().getBody() + " execute");
      waitFor(() -> failures.get() == 4);
      // Checks again after a pause, to confirm that no fifth attempt follows the fourth.
      Thread.sleep(1000);
      assertEquals(4, failures.get());
      // After its last attempt the import is back to idle, with the lexicon's network-error text
      // as its fault cause.
      assertEquals(List.of("idle", LEX.get("PlotCollection.UnexpectedNWError")), List.of(imp.getState().getTag(), ((BString)imp.get("faultCause")).getString()));
    }
    finally
    {
      // The handler is removed so that other tests' log messages are not counted here.
      log.removeHandler(counter);
    }
  }
}
