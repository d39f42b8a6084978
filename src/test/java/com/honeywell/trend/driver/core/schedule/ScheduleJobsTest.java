/*
 * Tests schedule discovery, import and export against devices 20 and 21, with a new station and
 * model for each test. importSchedule adds a schedule of a given type with an import ext for an
 * item type and number, then executes it. addExport adds an export for the same item, which pairs
 * it with that import's schedule. The export tests edit the imported schedules, execute the
 * exports, then execute the imports again to read back what the controllers hold. Imports come
 * before their exports, and the Closures calendar comes before Lighting, whose exception
 * references it.
 */
package com.honeywell.trend.driver.core.schedule;

import static com.honeywell.trend.driver.StationFixture.LEX;
import static com.honeywell.trend.driver.StationFixture.SYSTEM;
import static com.honeywell.trend.driver.StationFixture.get;
import static com.honeywell.trend.driver.StationFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.honeywell.trend.driver.StationFixture;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;

import javax.baja.control.trigger.BIntervalTriggerMode;
import javax.baja.driver.util.BDescriptor;
import javax.baja.job.BJobState;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Schedule discovery, import and export, run from the console against the controller
 * stand-in's time schedules and calendars (stubs/controllerstandin/model.txt): the structured
 * device 20 (Z2 with exceptions, calendar E2; PIN 1234) and the legacy device 21 (Z1), identified
 * as the update-devices job would identify them. A fresh station and stand-in for each test, as
 * exports change the stand-in's model.
 */
class ScheduleJobsTest
{
  static final String LAN = SYSTEM + "/L001";
  /**
   * Slot paths of the schedule device exts of devices 20 and 21.
   */
  static final String D20 = LAN + "/O020/schedules", D21 = LAN + "/O021/schedules";

  @RegisterExtension
  final StationFixture station = StationFixture.connected(20, 21);

  void run(String... lines)
  {
    station.run(lines);
  }

  /** A schedule imported from item type/number, as the import manager adds one; returns the import. */
  BTrendScheduleImport importSchedule(String schedules, String name, String type, String item, int number)
    throws InterruptedException
  {
    // Adds the schedule, gives it an import ext and sets its item type letter and number; for
    // example "E" with 2 pulls calendar E2.
    run("add " + schedules + " " + name + " " + type,
        "add " + schedules + "/" + name + " ext TrendN4:TrendScheduleImport",
        "set " + schedules + "/" + name + "/ext/itemType " + item,
        "set " + schedules + "/" + name + "/ext/itemNumber " + number);
    // Executed at once, so the schedule is filled before the caller inspects it.
    station.execute(schedules + "/" + name + "/ext");
    return (BTrendScheduleImport)get(schedules + "/" + name + "/ext");
  }

  /** An export of item type/number, as the export manager adds one (so it matches its import). */
  BTrendScheduleExport addExport(String schedules, String name, String item, int number)
  {
    BTrendScheduleExport export = new BTrendScheduleExport();
    export.setItemType(item);
    export.setItemNumber(number);
    get(schedules).add(name, export);
    return export;
  }

  static String periods(BWeeklySchedule schedule, BWeekday day)
  {
    // A day's periods in order as start-finish=value, such as "[06:00:00.000-20:00:00.000=true]",
    // or "[]" for a day without periods.
    return Arrays.toString(Arrays.stream(schedule.get(day).getTimesInOrder())
      .map(t -> t.getStart() + "-" + t.getFinish() + "=" + t.getEffectiveValue()).toArray());
  }

  @Test
  void discoveryListsTimeSchedulesAndCalendars() throws Exception
  {
    BTrendScheduleDeviceExt ext = (BTrendScheduleDeviceExt)get(D20);
    // The job gets the device ord and is submitted on the ext directly, not through the console.
    BDiscoverScheduleJob job = new BDiscoverScheduleJob();
    job.setDeviceOrd(ext.getSlotPathOrd());
    ext.submitScheduleDiscoveryJob(job);
    waitFor(() -> job.getJobState() == BJobState.success);
    // Results are named by item type and number, listed here as Z1, Z2, E1, E2.
    assertEquals("[Z1, Z2, E1, E2]", Arrays.toString(Arrays.stream(job.getResults().getChildComponents()).map(c -> c.getName()).toArray()));
    assertEquals("Lighting", ((BDiscoveredTimeSchedule)job.getResults().get("Z2")).getLabel());
    assertEquals("Closures", ((BDiscoveredCalendar)job.getResults().get("E2")).getLabel());

    BTrendScheduleDeviceExt legacy = (BTrendScheduleDeviceExt)get(D21);
    BDiscoverScheduleJob legacyJob = new BDiscoverScheduleJob();
    legacyJob.setDeviceOrd(legacy.getSlotPathOrd());
    legacy.submitScheduleDiscoveryJob(legacyJob);
    waitFor(() -> legacyJob.getJobState() == BJobState.success);
    assertEquals("Heating", ((BDiscoveredTimeSchedule)legacyJob.getResults().get("Z1")).getLabel());
  }

  @Test
  void importCopiesWeekExceptionsAndCalendarAndWritesBack() throws Exception
  {
    // E2 imports as a calendar with three child schedules; it is in place before Lighting is
    // imported.
    BTrendScheduleImport calendar = importSchedule(D20, "Closures", "baja:CalendarSchedule", "E", 2);
    assertEquals(3, calendar.getSchedule().getChildren(BAbstractSchedule.class).length);
    BTrendScheduleImport lighting = importSchedule(D20, "Lighting", "baja:BooleanSchedule", "Z", 2);
    assertEquals(LEX.getText("ScheduleImport.status.importCompleted", new Object[] { "Lighting" }), lighting.getProgress());
    BWeeklySchedule week = (BWeeklySchedule)lighting.getSchedule();
    assertEquals("[06:00:00.000-20:00:00.000=true]", periods(week, BWeekday.monday));
    assertEquals("[]", periods(week, BWeekday.sunday));
    // the exceptions in order of priority (C2, C1, C3, C4); the free legacy C5 is left out
    BDailySchedule[] events = week.getSpecialEventsChildren();
    assertEquals("[Boxing Day, Christmas Day, Closures, New Year]",
      Arrays.toString(Arrays.stream(events).map(e -> e.getName()).toArray()));
    // The Closures exception refers to the imported calendar by its slot path rather than holding
    // dates of its own.
    assertEquals(((BComponent)get(D20 + "/Closures")).getSlotPathOrd(), ((BScheduleReference)events[2].getDays()).getRef());

    BTrendScheduleImport heating = importSchedule(D21, "Heating", "baja:BooleanSchedule", "Z", 1);
    week = (BWeeklySchedule)heating.getSchedule();
    // Legacy Z1 gives two Monday periods.
    assertEquals("[06:30:00.000-09:00:00.000=true, 16:00:00.000-22:00:00.000=true]", periods(week, BWeekday.monday));
    // this week's Saturday (items 6 and 13 differ) is open until midnight
    BDailySchedule saturday = Arrays.stream(week.getSpecialEventsChildren()).filter(e -> {
      BDateSchedule d = (BDateSchedule)e.getDays();
      // BDateSchedule months count from 0, hence the +1 for LocalDate.
      return LocalDate.of(d.getYear(), d.getMonth() + 1, d.getDay()).getDayOfWeek() == DayOfWeek.SATURDAY;
    }).findFirst().get();
    BDateSchedule date = (BDateSchedule)saturday.getDays();
    // At 23:30 on that Saturday the output must still be true; BMonth.make takes the same
    // zero-based month.
    assertEquals(true, ((BStatusBoolean)week.getOutput(BAbsTime.make(date.getYear(), BMonth.make(date.getMonth()), date.getDay(), 23, 30, 0, 0))).getBoolean());

    BTrendScheduleExport export = addExport(D21, "HeatingExport", "Z", 1);
    // writeSchedules on the import runs the matching export. The export's first success ends the
    // wait, and the import's progress then shows the export's completion text.
    run("invoke " + D21 + "/Heating/ext writeSchedules");
    waitFor(() -> !export.getLastSuccess().isNull());
    assertEquals(LEX.getText("ScheduleExport.status.exportCompleted", new Object[] { "HeatingExport" }), heating.getProgress());
  }

  @Test
  void exportWritesScheduleAndCalendarToController() throws Exception
  {
    // Device 20 refuses writes without its PIN, as exportFaultsShowTheirText shows.
    run("set " + LAN + "/O020/configuration/authentication/Pin 1234");
    BTrendScheduleImport calendar = importSchedule(D20, "Closures", "baja:CalendarSchedule", "E", 2);
    BTrendScheduleImport lighting = importSchedule(D20, "Lighting", "baja:BooleanSchedule", "Z", 2);
    BTrendScheduleImport heating = importSchedule(D21, "Heating", "baja:BooleanSchedule", "Z", 1);
    BTrendScheduleExport calendarExport = addExport(D20, "ClosuresExport", "E", 2);
    BTrendScheduleExport lightingExport = addExport(D20, "LightingExport", "Z", 2);
    addExport(D21, "HeatingExport", "Z", 1);

    ((BDateRangeSchedule)calendar.getSchedule().getChildren(BDateRangeSchedule.class)[0]).getEnd().setDay(30);
    ((BWeeklySchedule)lighting.getSchedule()).get(BWeekday.monday).getTimesInOrder()[0].setFinish(BTime.make(21, 0, 0));
    ((BWeeklySchedule)heating.getSchedule()).get(BWeekday.tuesday).getTimesInOrder()[1].setStart(BTime.make(17, 0, 0));
    // The three edits are pushed by executing each export: calendar end day 30, Lighting's Monday
    // finish 21:00 and Heating's second Tuesday start 17:00. Device 20's two exports must leave no
    // fault cause.
    station.execute(D20 + "/ClosuresExport");
    station.execute(D20 + "/LightingExport");
    station.execute(D21 + "/HeatingExport");
    assertEquals("", calendarExport.getString(BDescriptor.faultCause) + lightingExport.getString(BDescriptor.faultCause));

    // what the controllers hold now, read back
    station.execute(D20 + "/Closures/ext");
    // Importing again reads the controllers back into the same schedules that were edited.
    station.execute(D20 + "/Lighting/ext");
    station.execute(D21 + "/Heating/ext");
    assertEquals(30, ((BDateRangeSchedule)calendar.getSchedule().getChildren(BDateRangeSchedule.class)[0]).getEnd().getDay());
    assertEquals("[06:00:00.000-21:00:00.000=true]", periods((BWeeklySchedule)lighting.getSchedule(), BWeekday.monday));
    // the exception that references the exported calendar still references it
    BDailySchedule closures = Arrays.stream(((BWeeklySchedule)lighting.getSchedule()).getSpecialEventsChildren())
      .filter(e -> e.getName().equals("Closures")).findFirst().get();
    assertEquals(((BComponent)get(D20 + "/Closures")).getSlotPathOrd(), ((BScheduleReference)closures.getDays()).getRef());
    assertEquals("[06:30:00.000-09:00:00.000=true, 17:00:00.000-22:00:00.000=true]",
      periods((BWeeklySchedule)heating.getSchedule(), BWeekday.tuesday));
  }

  @Test
  void exportMatchesImportAgainWhenItsItemChanges() throws Exception
  {
    importSchedule(D20, "Closures", "baja:CalendarSchedule", "E", 2);
    BTrendScheduleImport lighting = importSchedule(D20, "Lighting", "baja:BooleanSchedule", "Z", 2);
    BTrendScheduleExport export = addExport(D20, "Export", "E", 2);
    run("set " + D20 + "/Export/itemType Z");
    // The export starts on E2 and so matches Closures. Changing its type to Z makes the item Z2,
    // and its supervisor ord follows to the Lighting schedule.
    assertEquals(lighting.getSchedule().getSlotPathOrd(), export.getSupervisorOrd());
  }

  @Test
  void exportFaultsShowTheirText() throws Exception
  {
    // a write the controller refuses: device 20 without its PIN
    importSchedule(D20, "Lighting", "baja:BooleanSchedule", "Z", 2);
    BTrendScheduleExport refused = addExport(D20, "LightingExport", "Z", 2);
    // run by its executionTime trigger
    refused.getExecutionTime().setTriggerMode(BIntervalTriggerMode.make(BRelTime.makeSeconds(1)));
    // Waits for the first triggered run to fail.
    waitFor(() -> !refused.getLastFailure().isNull());
    assertEquals(LEX.get("CommsError.NotAcknowledged"), refused.getString(BDescriptor.faultCause));

    // schedules the legacy Z1 cannot hold
    run("add " + D21 + " Numeric baja:NumericSchedule", "add " + D21 + " On baja:BooleanSchedule",
        "add " + D21 + " Busy baja:BooleanSchedule");
    ((BWeeklySchedule)get(D21 + "/On")).setDefaultOutput(new BStatusBoolean(true));
    BWeeklySchedule busy = (BWeeklySchedule)get(D21 + "/Busy");
    busy.setDefaultOutput(new BStatusBoolean(false));
    // Adds four Monday periods, h=1 giving 02:00-03:00 up to h=4 giving 08:00-09:00.
    for (int h = 1; h <= 4; h++) busy.get(BWeekday.monday).add(BTime.make(h * 2, 0, 0), BTime.make(h * 2 + 1, 0, 0), new BStatusBoolean(true));
    // Each case pairs a schedule with the ScheduleExport.status key of its expected fault: a
    // numeric schedule, a boolean defaulting to true, and one with four Monday periods.
    String[][] cases = { { "Numeric", "incorrectScheduleType" }, { "On", "unsupportedDefaultOutput" }, { "Busy", "tooManyTimesLegacy" } };
    for (String[] c : cases)
    {
      BTrendScheduleExport export = addExport(D21, c[0] + "Export", "Z", 1);
      // The supervisor ord is pointed at the unsuitable schedule after the export is added,
      // replacing the schedule it matched through Z1.
      export.setSupervisorOrd(((BComponent)get(D21 + "/" + c[0])).getSlotPathOrd());
      station.execute(D21 + "/" + c[0] + "Export");
      assertEquals(LEX.get("ScheduleExport.status." + c[1]), export.getString(BDescriptor.faultCause), c[0]);
    }
  }
}
