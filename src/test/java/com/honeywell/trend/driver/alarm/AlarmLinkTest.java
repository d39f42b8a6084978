package com.honeywell.trend.driver.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.ResponseMessage;

import org.junit.jupiter.api.Test;

/** An alarm over the vCNC link, through the pre-processor's filters to the alarm service, acked. */
class AlarmLinkTest
{
  private static final String PRE = "/Drivers/TrendNetwork/alarmManager/alarmPreProcessor";

  @Test
  void alarmIsMappedToItsPointFilteredRoutedAndAcked() throws Exception
  {
    try (AlarmSite site = new AlarmSite())
    {
      // Outstations 20-29 takes in device 20, so the Notes child's instructions end up on the
      // record.
      site.run("add " + PRE + " Ahus TrendN4:AlarmFilterAddressField",
          "set " + PRE + "/Ahus/Outstations 20-29",
          "add " + PRE + "/Ahus Notes TrendN4:AlarmModificationFilter",
          "set " + PRE + "/Ahus/Notes/alarmInstructions Check the filter");
      ResponseMessage alarm = site.alarmFromStandIn("alarm 1 20 S1 HIA priority=3");
      // The driver's own processor holds the licence gate: nothing is routed, nothing acked.
      Thread.sleep(500);
      assertEquals("", site.print("ord alarm:"));
      assertEquals(0, site.standIn.getAlarmAcks());

      assertTrue(site.process(alarm).isPresent());
      String record = site.print("ord alarm:");
      // Priority 252 is 255 minus the frame's priority 3.
      assertTrue(record.contains("station:|slot:" + AlarmSite.SITE + "/Lan1/Ahu/points/OutsideAir/proxyExt offnormal/unacked class=TrendAlarms priority=252"), record);
      for (String facet : new String[] { "alarmCode=HIA", "msgText=High alarm", "category=PointState", "itemLabel=Outside air", "deviceAddress=20",
          "lanAddress=1", "sourceName=OutsideAir [(SITE00001) Main | Lan1 | Ahu]", "alarmValue=12.5", "instructions=Check the filter" })
        assertTrue(record.contains(facet), facet + " in " + record);
      AlarmSite.waitFor(() -> site.standIn.getAlarmAcks() == 1);
    }
  }
}
