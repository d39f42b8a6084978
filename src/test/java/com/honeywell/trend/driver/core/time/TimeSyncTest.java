package com.honeywell.trend.driver.core.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.linklayer.BTcpVirtualCnc2;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceTimeConfiguration;

import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import controllerstandin.ControllerStandIn;
import stationconsole.StationConsole;

/**
 * J22: clock synchronisation of the controllers of a system, run from the console against the
 * controller stand-in's devices 20 (structured, PIN 1234), 21 (legacy) and 22 (IqEco) of LAN 1.
 */
class TimeSyncTest
{
  static final String SYS = "/Drivers/TrendNetwork/SITE00001", LAN = SYS + "/L001";
  static final Lexicon LEX = Lexicon.make("TrendN4");
  static ControllerStandIn standIn;

  private final StationConsole console = new StationConsole(new PrintStream(OutputStream.nullOutputStream()));

  @BeforeAll
  static void startStandIn() throws Exception
  {
    System.setProperty("controllerstandin.quiet", "true");
    standIn = ControllerStandIn.start(0, Path.of("stubs/controllerstandin/model.txt"));
  }

  @AfterAll
  static void closeStandIn() throws Exception
  {
    standIn.close();
  }

  /** A system with a vCNC to the stand-in and LAN 1 with devices 20, 21 and 22, identified. */
  @BeforeEach
  void start() throws Exception
  {
    console.start();
    String cnc = SYS + "/vCncConnectionManager/Cnc";
    run("add /Drivers/TrendNetwork Main TrendN4:TrendSystem",
        "add " + SYS + "/vCncConnectionManager Cnc TrendN4:TcpVirtualCnc2",
        "set " + cnc + "/remoteBoundPort " + standIn.getPort(),
        "invoke " + cnc + " connect",
        "add " + SYS + " L001 TrendN4:TrendLan",
        "set " + LAN + "/lanAddress 1");
    device(20, "q0000350010``000", "IQ4E/3.50 standin", "Iq4");
    device(21, "J0000230010``000", "IQ2 2.30 standin", "Iq2");
    device(22, "e0000200010``000", "IQECO 2.00 standin", "IqEco");
    await(((BTcpVirtualCnc2)get(cnc))::isConnected);
  }

  @AfterEach
  void stop()
  {
    console.stop();
  }

  void run(String... lines)
  {
    for (String line : lines) console.run(line);
  }

  static BObject get(String path)
  {
    return BOrd.make("station:|slot:" + path).get();
  }

  static void await(BooleanSupplier done) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
    assertTrue(done.getAsBoolean(), "timed out");
  }

  void device(int address, String overview, String version, String group)
  {
    String id = LAN + "/O0" + address + "/configuration/identification/";
    run("add " + LAN + " O0" + address + " TrendN4:TrendDevice",
        "set " + id + "deviceAddress " + address,
        "set " + id + "hexEncodedWComms " + HexFormat.of().withUpperCase().formatHex(overview.getBytes(StandardCharsets.US_ASCII)),
        "set " + id + "versionString " + version,
        "set " + id + "deviceGroup " + group);
  }

  static BTrendDeviceTimeConfiguration time(String device)
  {
    return ((BTrendDevice)get(LAN + "/" + device)).getConfiguration().getTimeManagement();
  }

  static BComponent[] jobs()
  {
    return ((BComponent)get("/Services/JobService")).getChildren(BTimeSynchronisationJob.class);
  }

  /** The synchronisation job the system's config submits, ended. */
  BTimeSynchronisationJob synchroniseClocks() throws InterruptedException
  {
    int before = jobs().length;
    run("invoke " + SYS + "/timeSynchronisation synchroniseClocks");
    await(() -> jobs().length > before);
    BTimeSynchronisationJob job = (BTimeSynchronisationJob)jobs()[before];
    await(() -> job.getJobState().isComplete());
    return job;
  }

  /** The clock a device of the stand-in holds now, read at the device. */
  static LocalDateTime clock(int address)
  {
    Matcher m = Pattern.compile("T\\(H=(\\d+),N=(\\d+),D=(\\d+),M=(\\d+),Y=(\\d+)\\)").matcher(standIn.atDevice(1, address, "T(H,N,D,M,Y)"));
    assertTrue(m.matches());
    int[] v = new int[5];
    for (int i = 0; i < 5; i++) v[i] = Integer.parseInt(m.group(i + 1));
    return LocalDateTime.of(2000 + v[4], v[3], v[2], v[0], v[1]);
  }

  static void assertNow(LocalDateTime clock, String device)
  {
    ZoneId zone = ((BTrendDevice)get(LAN + "/" + device)).getActiveTimezone().getJavaTimeZone().toZoneId();
    assertTrue(Math.abs(Duration.between(clock, LocalDateTime.now(zone)).toSeconds()) < 120, clock.toString());
  }

  @Test
  void synchroniseClocksSetsTheClockOfEachEnabledDevice() throws Exception
  {
    run("set " + LAN + "/O020/configuration/authentication/Pin 1234",
        "set " + LAN + "/O020/configuration/timeManagement/enableTimeSynchronisation true",
        "set " + LAN + "/O021/configuration/timeManagement/enableTimeSynchronisation true",
        "set " + SYS + "/timeSynchronisation/enabled true");
    standIn.atDevice(1, 22, "T(Y=0)");
    BTimeSynchronisationJob job = synchroniseClocks();
    assertEquals("success", job.getJobState().getTag());
    for (String d : new String[] { "O020", "O021" })
    {
      assertEquals(BStatus.ok, time(d).getTimeSyncStatus().getStatus(), d);
      assertEquals(LEX.getText("TimeSync.Success"), time(d).getTimeSyncStatus().getString(BStatusString.value));
      assertTrue(!time(d).getLastSyncAt().isNull());
    }
    assertNow(clock(20), "O020");
    assertNow(clock(21), "O021");
    assertTrue(time("O022").getLastSyncAt().isNull(), "not enabled");
    assertEquals(2000, clock(22).getYear());

    // a device's own action
    standIn.atDevice(1, 21, "T(Y=0)");
    BAbsTime last = time("O021").getLastSyncAt();
    run("invoke " + LAN + "/O021/configuration/timeManagement synchroniseClock");
    await(() -> !time("O021").getLastSyncAt().equals(last));
    assertNow(clock(21), "O021");

    // the daily trigger at 02:00 fires the action
    BTimeTrigger daily = ((BTimeSynchronisationConfig)get(SYS + "/timeSynchronisation")).getSchedule();
    assertEquals(BTime.make(2, 0, 0), ((BDailyTriggerMode)daily.getTriggerMode()).getTime());
    int before = jobs().length;
    daily.fire(BTimeTrigger.fireTrigger, null, null);
    await(() -> jobs().length > before);
  }

  @Test
  void refusedWriteShowsAFaultWithItsReasonAndLeavesTheClock() throws Exception
  {
    standIn.atDevice(1, 20, "T(Y=0)");
    run("set " + LAN + "/O020/configuration/timeManagement/enableTimeSynchronisation true",
        "set " + SYS + "/timeSynchronisation/enabled true");
    synchroniseClocks();
    assertEquals(BStatus.fault, time("O020").getTimeSyncStatus().getStatus());
    assertEquals(LEX.getText("TimeSync.Failed.Nak"), time("O020").getTimeSyncStatus().getString(BStatusString.value));
    assertEquals(2000, clock(20).getYear(), "no PIN, no write");
  }

  @Test
  void clocksAreSynchronisedOnlyWhenEnabledAndOnAClockShiftOfMoreThanFiveSeconds() throws Exception
  {
    BTimeSynchronisationConfig config = (BTimeSynchronisationConfig)get(SYS + "/timeSynchronisation");
    run("invoke " + SYS + "/timeSynchronisation synchroniseClocks");
    config.clockChanged(BRelTime.makeSeconds(-60));
    run("set " + SYS + "/timeSynchronisation/enabled true");
    config.clockChanged(BRelTime.makeSeconds(5));
    Thread.sleep(500);
    assertEquals(0, jobs().length);
    config.clockChanged(BRelTime.makeSeconds(-6));
    await(() -> jobs().length == 1);
  }
}
