package com.honeywell.trend.driver.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.linklayer.messaging.AlarmFrame;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.timezone.BTimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The rules the alarm jobs rest on: code to state and category, source resolution, the filters' matches. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AlarmRulesTest
{
  private AlarmSite site;

  @BeforeAll
  void start() throws Exception
  {
    site = new AlarmSite();
  }

  @AfterAll
  void stop() throws Exception
  {
    site.close();
  }

  /**
   * The results object is fresh and never read, so any dump decision is ignored here; get() fails
   * the test if the pre-processor gives no record.
   */
  private BAlarmRecord record(String command) throws Exception
  {
    return site.preprocess(site.alarmFromStandIn(command), new ProcessedAlarmResults()).get();
  }

  private AlarmFrame frame(String command) throws Exception
  {
    return site.parse(site.alarmFromStandIn(command));
  }

  @Test
  void codeGivesStateCategoryAndPriority() throws Exception
  {
    // code, source state, category, encoding, priority (255 - the frame's, else the default)
    String[][] cases = {
      { "S1 HIA priority=5", "offnormal", "PointState", "Attribute", "250" }, // raised with a paired clear
      { "S1 SNF", "alert", "PointFailure", "Attribute", "254" },               // a fault without a pair
      { "I1 DIE", "alert", "ChangeOfValue", "Attribute", "254" },              // an event
      { "S1 LANL", "alert", "NetworkState", "Coded", "255" },                  // no attribute form: coded, no priority
    };
    // Worked priorities: priority=5 gives 255 - 5 = 250; without a frame priority the
    // attribute-encoded cases get 254, while the coded LANL case gets 255.
    for (String[] c : cases)
    {
      BAlarmRecord r = record("alarm 1 20 " + c[0]);
      assertEquals(c[1], r.getSourceState().getTag(), c[0]);
      assertEquals(c[2], r.getAlarmData().gets("category", null), c[0]);
      assertEquals(c[3], r.getAlarmData().gets("trendEncodingFormat", null), c[0]);
      assertEquals(Integer.parseInt(c[4]), r.getPriority(), c[0]);
    }
    BAlarmRecord clear = record("alarm 1 20 S2 HIC");
    assertEquals("normal", clear.getSourceState().getTag(), "a clear with nothing raised routes as itself");
    assertEquals("HIC", clear.getAlarmData().gets("clearedByCode", null));
  }

  @Test
  void sourceIsTheDeepestObjectFound() throws Exception
  {
    String site = "station:|slot:" + AlarmSite.SITE;
    // Resolution stops at the deepest object the station has. S1 on device 20 has a point, so the
    // source is its proxyExt. S2 has no point, so the source is the device with a tua ord naming
    // the module. Device 21 is not in the station, so the source is Lan1. LAN 20 is unknown, so
    // the source is the system, and sourceName marks the LAN and outstation as unknown.
    assertEquals(site + "/Lan1/Ahu/points/OutsideAir/proxyExt", record("alarm 1 20 S1 HIA").getSource().get(0).toString());
    assertEquals(site + "/Lan1/Ahu|tua:T/////1/20/MOD,S2", record("alarm 1 20 S2 HIA").getSource().get(0).toString());
    assertEquals(site + "/Lan1", record("alarm 1 21 S1 HIA").getSource().get(0).toString());
    BAlarmRecord unknownLan = record("alarm 20 30 S1 HIA");
    assertEquals(site, unknownLan.getSource().get(0).toString());
    assertEquals("(SITE00001) Main : (020) <LAN Unknown> : (030) <OS Unknown> : (S0001) Room temp", unknownLan.getAlarmData().gets("sourceName", null));
  }

  @Test
  void timesAreRebasedToTheSourcesTimezone() throws Exception
  {
    BTimeZone zone = BTimeZone.getTimeZone("Pacific/Auckland");
    // Set through the console on the LAN that holds device 20; the finally block resets it to null
    // because the other tests share this site.
    site.run("set " + AlarmSite.SITE + "/Lan1/timezone Pacific/Auckland");
    try
    {
      BAlarmRecord r = record("alarm 1 20 S1 HIA");
      assertEquals(zone, r.getAlarmData().get("TimeZone"));
      assertEquals(zone, r.getTimestamp().getTimeZone());
    }
    finally
    {
      site.run("set " + AlarmSite.SITE + "/Lan1/timezone null");
    }
  }

  @Test
  void filtersMatchTheirCriteria() throws Exception
  {
    AlarmFrame raised = frame("alarm 1 20 S1 HIA priority=3");
    AlarmFrame cleared = frame("alarm 1 20 S1 HIC");
    BAlarmRecord record = new BAlarmRecord();
    record.setAlarmData(BFacets.make("trendSiteGuid", BString.make("{ABC}")));

    // 4 lies only in the reversed range 5-3, so that range is accepted; the malformed "1-2-3,x"
    // gives false even for 2.
    assertTrue(BAlarmFilterAddressField.isNumberInRange("1,5-3;10", 4));
    assertFalse(BAlarmFilterAddressField.isNumberInRange("1-2-3,x", 2));
    BAlarmFilterAddressField address = new BAlarmFilterAddressField();
    address.setLan("1");
    address.setOutstations("20-29");
    // LAN 1 and outstation 20 both fall inside the criteria. "{abc}" then still matches the
    // record's "{ABC}" whatever the case, while a MAC address the record does not carry fails the
    // filter.
    assertTrue(address.alarmMatchesCriteria(raised, record, site.network));
    address.setSiteGuidOrMacAddress("{abc}");
    assertTrue(address.alarmMatchesCriteria(raised, record, site.network));
    address.setSiteGuidOrMacAddress("00:11:22:33:44:55");
    assertFalse(address.alarmMatchesCriteria(raised, record, site.network));

    // The raised frame's code HIA, priority 3 and module S1 each fall inside these criteria. The
    // quoted pattern is then matched against S1's item label "Outside air", not its module code.
    BAlarmFilterTypeDetails type = new BAlarmFilterTypeDetails();
    type.setAlarmCode("LANL; HIA");
    type.setTrendAlarmPriority("1-3");
    type.setModuleCodeOrItemLabel("S1-4");
    assertTrue(type.alarmMatchesCriteria(raised, record, site.network));
    assertFalse(type.alarmMatchesCriteria(cleared, record, site.network), "HIC is not in the codes");
    type.setModuleCodeOrItemLabel("\"Supply*\"");
    assertFalse(type.alarmMatchesCriteria(raised, record, site.network), "S1 is labelled Outside air");

    // Freshly made mappings match HIC as a clear and HIA as an occurrence; once disabled, neither
    // matches.
    BAlarmFilterClearCodeMapping clearCodes = new BAlarmFilterClearCodeMapping();
    BAlarmFilterOccurredCodeMapping occurredCodes = new BAlarmFilterOccurredCodeMapping();
    assertTrue(clearCodes.alarmMatchesCriteria(cleared, record, site.network));
    assertTrue(occurredCodes.alarmMatchesCriteria(raised, record, site.network));
    clearCodes.setEnabled(false);
    occurredCodes.setEnabled(false);
    assertFalse(clearCodes.alarmMatchesCriteria(cleared, record, site.network));
    assertFalse(occurredCodes.alarmMatchesCriteria(raised, record, site.network));

    // AND and OR of their children: LAN 1 (matches) and LAN 2 (does not).
    address.setSiteGuidOrMacAddress("*");
    // The address filter's site criterion was set to "*" just above, lifting the MAC address that
    // made it fail, so its LAN 1 copy matches again.
    BAlarmFilterAddressField otherLan = new BAlarmFilterAddressField();
    otherLan.setLan("2");
    BAlarmFilterAllPass all = new BAlarmFilterAllPass();
    BAlarmFilterAnyPass any = new BAlarmFilterAnyPass();
    for (BAlarmFilter group : new BAlarmFilter[] { all, any })
    {
      group.add("lan2", otherLan.newCopy());
      // started() follows each add, so each group is judged with its current children. With LAN 2
      // alone, both groups reject; once LAN 1 is added, the AND group still rejects and the OR
      // group accepts.
      group.started();
      assertFalse(group.alarmMatchesCriteria(raised, record, site.network), group.getType().toString());
      group.add("lan1", address.newCopy());
      group.started();
    }
    assertFalse(all.alarmMatchesCriteria(raised, record, site.network));
    assertTrue(any.alarmMatchesCriteria(raised, record, site.network));
  }

  @Test
  void aMatchingDumpingModificationFilterHasThePreProcessorDumpTheAlarm() throws Exception
  {
    String pre = "/Drivers/TrendNetwork/alarmManager/alarmPreProcessor";
    // Bin matches only LAN 20, and its Dump child asks the pre-processor to dump whatever matches;
    // ProcessedAlarmResults carries that decision back to the test.
    site.run("add " + pre + " Bin TrendN4:AlarmFilterAddressField", "set " + pre + "/Bin/lan 20",
        "add " + pre + "/Bin Dump TrendN4:AlarmModificationFilter", "set " + pre + "/Bin/Dump/dumpMatchingAlarms true");
    ProcessedAlarmResults lan20 = new ProcessedAlarmResults(), lan1 = new ProcessedAlarmResults();
    site.preprocess(site.alarmFromStandIn("alarm 20 30 S1 HIA"), lan20);
    site.preprocess(site.alarmFromStandIn("alarm 1 20 S1 HIA"), lan1);
    assertTrue(lan20.isDumpAlarm());
    assertFalse(lan1.isDumpAlarm(), "the filter is LAN 20's");
  }

  @Test
  void aRemovedFilterIsNoLongerApplied() throws Exception
  {
    String pre = "/Drivers/TrendNetwork/alarmManager/alarmPreProcessor";
    site.run("add " + pre + " Lan1Bin TrendN4:AlarmFilterAddressField", "set " + pre + "/Lan1Bin/lan 1",
        "add " + pre + "/Lan1Bin Dump TrendN4:AlarmModificationFilter", "set " + pre + "/Lan1Bin/Dump/dumpMatchingAlarms true");
    // Dump is removed before the alarm is processed, so Lan1Bin still matches LAN 1 but has no
    // dumping child. Lan1Bin itself is removed afterwards, leaving the shared site with no filter
    // on LAN 1.
    AlarmSite.get(pre + "/Lan1Bin").remove("Dump");
    ProcessedAlarmResults lan1 = new ProcessedAlarmResults();
    site.preprocess(site.alarmFromStandIn("alarm 1 20 S1 HIA"), lan1);
    AlarmSite.get(pre).remove("Lan1Bin");
    assertFalse(lan1.isDumpAlarm(), "the dumping filter was deleted");
  }
}
