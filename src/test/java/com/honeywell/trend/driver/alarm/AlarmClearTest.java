package com.honeywell.trend.driver.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A clear with a paired code returns the raised record to normal, in the Trend alarm class. */
class AlarmClearTest
{
  @Test
  void clearReturnsTheRaisedRecordToNormal() throws Exception
  {
    try (AlarmSite site = new AlarmSite())
    {
      assertTrue(site.raise("alarm 1 20 S1 HIA").isPresent());
      assertFalse(site.raise("alarm 1 20 S1 HIC").isPresent(), "the clear itself is not routed");
      String records = site.print("ord alarm:");
      assertEquals(1, records.lines().count(), records);
      // escalated= is the Trend alarm class's mark on the records it writes.
      for (String part : new String[] { "normal/unacked class=TrendAlarms", "alarmCode=HIA", "clearedByCode=HIC", "msgText=High alarm cleared", "escalated=" })
        assertTrue(records.contains(part), part + " in " + records);
    }
  }
}
