/*
 * Tests clock synchronisation through console commands on a station connected to devices 20, 21
 * and 22 of LAN 1. Each test turns on the per-device and system enable flags, starts a run and
 * waits for a BTimeSynchronisationJob to appear under the JobService and finish. It then checks
 * each device's recorded sync status and reads the device's clock back from standIn. That clock is
 * compared with the current time in the device's own timezone. Year 0 is written into clocks
 * first, so a clock still reading 2000 shows it was never written.
 */
package com.honeywell.trend.driver.core.time;

import static com.honeywell.trend.driver.StationFixture.LEX;
import static com.honeywell.trend.driver.StationFixture.SYSTEM;
import static com.honeywell.trend.driver.StationFixture.get;
import static com.honeywell.trend.driver.StationFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceTimeConfiguration;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.trigger.BDailyTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Clock synchronisation of the controllers of a system, run from the console against the
 * controller stand-in's devices 20 (structured, PIN 1234), 21 (legacy) and 22 (IqEco) of LAN 1.
 */
class TimeSyncTest
{
  /**
   * LAN is the path of LAN 1 under the system.
   */
  static final String SYS = SYSTEM, LAN = SYS + "/L001";

  /** A system with a vCNC to the stand-in and LAN 1 with devices 20, 21 and 22, identified. */
  @RegisterExtension
  final StationFixture station = StationFixture.connected(20, 21, 22);

  void run(String... lines)
  {
    station.run(lines);
  }

  static BTrendDeviceTimeConfiguration time(String device)
  {
    // The time-management configuration holds the per-device enable flag, the sync status and the
    // time of the last sync.
    return ((BTrendDevice)get(LAN + "/" + device)).getConfiguration().getTimeManagement();
  }

  static BComponent[] jobs()
  {
    // Each synchronisation run adds a job child here, so tests count the children to detect a new
    // run.
    return get("/Services/JobService").getChildren(BTimeSynchronisationJob.class);
  }

  /** The synchronisation job the system's config submits, ended. */
  BTimeSynchronisationJob synchroniseClocks() throws InterruptedException
  {
    // The new job is expected at index before, so this relies on jobs being appended and on no
    // other job starting meanwhile.
    int before = jobs().length;
    run("invoke " + SYS + "/timeSynchronisation synchroniseClocks");
    waitFor(() -> jobs().length > before);
    BTimeSynchronisationJob job = (BTimeSynchronisationJob)jobs()[before];
    // Waiting for completion means the statuses asserted afterwards are final.
    waitFor(() -> job.getJobState().isComplete());
    return job;
  }

  /** The clock a device of the stand-in holds now, read at the device. */
  LocalDateTime clock(int address)
  {
    // The reply must match the whole pattern, hours then minutes, day, month and year; the year is
    // offset from 2000, so Y=0 reads as 2000.
    Matcher m = Pattern.compile("T\\(H=(\\d+),N=(\\d+),D=(\\d+),M=(\\d+),Y=(\\d+)\\)").matcher(station.standIn.atDevice(1, address, "T(H,N,D,M,Y)"));
    assertTrue(m.matches());
    int[] v = new int[5];
    for (int i = 0; i < 5; i++) v[i] = Integer.parseInt(m.group(i + 1));
    return LocalDateTime.of(2000 + v[4], v[3], v[2], v[0], v[1]);
  }

  static void assertNow(LocalDateTime clock, String device)
  {
    ZoneId zone = ((BTrendDevice)get(LAN + "/" + device)).getActiveTimezone().getJavaTimeZone().toZoneId();
    // The device clock has no zone, so it is compared with now in the device's active timezone,
    // allowing up to 120 seconds; the clock is shown on failure.
    assertTrue(Math.abs(Duration.between(clock, LocalDateTime.now(zone)).toSeconds()) < 120, clock.toString());
  }

  @Test
  void synchroniseClocksSetsTheClockOfEachEnabledDevice() throws Exception
  {
    // Device 20 gets its PIN so its write is accepted; device 22 is left disabled.
    run("set " + LAN + "/O020/configuration/authentication/Pin 1234",
        "set " + LAN + "/O020/configuration/timeManagement/enableTimeSynchronisation true",
        "set " + LAN + "/O021/configuration/timeManagement/enableTimeSynchronisation true",
        "set " + SYS + "/timeSynchronisation/enabled true");
    // Year 0 on device 22 marks its clock, so it can later be shown to be untouched.
    station.standIn.atDevice(1, 22, "T(Y=0)");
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
    // The disabled device records no sync, and its clock still reads 2000.
    assertTrue(time("O022").getLastSyncAt().isNull(), "not enabled");
    assertEquals(2000, clock(22).getYear());

    // a device's own action
    station.standIn.atDevice(1, 21, "T(Y=0)");
    // The device's own synchroniseClock action is detected by lastSyncAt changing from this value.
    BAbsTime last = time("O021").getLastSyncAt();
    run("invoke " + LAN + "/O021/configuration/timeManagement synchroniseClock");
    waitFor(() -> !time("O021").getLastSyncAt().equals(last));
    assertNow(clock(21), "O021");

    // the daily trigger at 02:00 fires the action
    BTimeTrigger daily = ((BTimeSynchronisationConfig)get(SYS + "/timeSynchronisation")).getSchedule();
    // The schedule is a daily trigger at 02:00; firing it directly must submit a new job, shown by
    // the job count rising.
    assertEquals(BTime.make(2, 0, 0), ((BDailyTriggerMode)daily.getTriggerMode()).getTime());
    int before = jobs().length;
    daily.fire(BTimeTrigger.fireTrigger, null, null);
    waitFor(() -> jobs().length > before);
  }

  @Test
  void refusedWriteShowsAFaultWithItsReasonAndLeavesTheClock() throws Exception
  {
    // No PIN is set for device 20 in this test, and its clock is marked with year 0.
    station.standIn.atDevice(1, 20, "T(Y=0)");
    run("set " + LAN + "/O020/configuration/timeManagement/enableTimeSynchronisation true",
        "set " + SYS + "/timeSynchronisation/enabled true");
    synchroniseClocks();
    // The refused write leaves a fault carrying the Nak text, and the clock still reads 2000.
    assertEquals(BStatus.fault, time("O020").getTimeSyncStatus().getStatus());
    assertEquals(LEX.getText("TimeSync.Failed.Nak"), time("O020").getTimeSyncStatus().getString(BStatusString.value));
    assertEquals(2000, clock(20).getYear(), "no PIN, no write");
  }

  @Test
  void clocksAreSynchronisedOnlyWhenEnabledAndOnAClockShiftOfMoreThanFiveSeconds() throws Exception
  {
    BTimeSynchronisationConfig config = (BTimeSynchronisationConfig)get(SYS + "/timeSynchronisation");
    // Invoked while the system flag is off, and the -60 shift below is also made while it is off;
    // neither may add a job.
    run("invoke " + SYS + "/timeSynchronisation synchroniseClocks");
    config.clockChanged(BRelTime.makeSeconds(-60));
    run("set " + SYS + "/timeSynchronisation/enabled true");
    // A 5-second shift is not more than five seconds, so it submits nothing; the sleep leaves time
    // for a job to appear had one been submitted.
    config.clockChanged(BRelTime.makeSeconds(5));
    Thread.sleep(500);
    assertEquals(0, jobs().length);
    // A 6-second shift, here backwards, exceeds the threshold and submits exactly one job.
    config.clockChanged(BRelTime.makeSeconds(-6));
    waitFor(() -> jobs().length == 1);
  }
}
