/*
 * Checks attribute alarm code lookups on the shipped specs, keyed by module letter, alarm type
 * number and alarm state. Every expected code is four characters, shorter ones led by a space, and
 * "UNKN" is the answer where the specs give nothing for the combination.
 */
package com.honeywell.trend.driver.specs.alarms;

import static com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates.Clear;
import static com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates.Event;
import static com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates.Fault;
import static com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates.InAlarm;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Attribute alarm codes on the shipped AlarmSpecs.xml. */
class AlarmXmlSpecCollectionTest
{
  /**
   * Read once per test method, with no arguments, so it loads the shipped AlarmSpecs.xml.
   */
  private final AlarmXmlSpecCollection specs = new AlarmXmlSpecCollection();

  @Test
  void attributeAlarmCodeByModuleLetterAlarmTypeAndState()
  {
    assertEquals(" HIA", specs.getAttributeAlarmCode("S", 1, InAlarm));
    assertEquals(" HIC", specs.getAttributeAlarmCode("S", 1, Clear));
    assertEquals(" DIE", specs.getAttributeAlarmCode("I", 1, Event));
    // No in-alarm code for S2: its fault code stands in.
    assertEquals(" SNF", specs.getAttributeAlarmCode("S", 2, InAlarm));
    // Asked directly for the fault state, S2 gives UNKN, not the code that stands in for in-alarm
    // above.
    assertEquals("UNKN", specs.getAttributeAlarmCode("S", 2, Fault));
    // Module letter W has no entry, so the lookup gives UNKN.
    assertEquals("UNKN", specs.getAttributeAlarmCode("W", 1, InAlarm));
  }
}
