package com.honeywell.trend.driver.specs.alarms;

import static com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates.Clear;
import static com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates.Event;
import static com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates.Fault;
import static com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates.InAlarm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Alarm code look-ups on the shipped AlarmSpecs.xml. */
class AlarmXmlSpecCollectionTest
{
  private final AlarmXmlSpecCollection specs = new AlarmXmlSpecCollection();

  @Test
  void codeLookupPadsThreeLetterCodesAndFindsThePairedCode() throws Exception
  {
    AlarmSpecification raised = specs.getAlarmSpecificationForCode("HIA").orElseThrow();
    assertEquals(" HIA", raised.getAlarmCode());
    assertEquals(InAlarm, raised.getAlarmState());

    AlarmSpecification cleared = raised.getPairedAlarmSpecification(specs).orElseThrow();
    assertEquals(" HIC", cleared.getAlarmCode());
    assertEquals(Clear, cleared.getAlarmState());
    assertEquals(" HIA", cleared.getPairedAlarmSpecification(specs).orElseThrow().getAlarmCode());

    assertFalse(specs.getAlarmSpecificationForCode(" SNF").orElseThrow()
        .getPairedAlarmSpecification(specs).isPresent());
    assertEquals(AlarmSpecification.AlarmEventCategory.NetworkState,
        specs.getAlarmSpecificationForCode("LANL").orElseThrow().getCategory());
    assertFalse(specs.getAlarmSpecificationForCode("XYZ").isPresent());
  }

  @Test
  void attributeAlarmCodeByModuleLetterAlarmTypeAndState()
  {
    assertEquals(" HIA", specs.getAttributeAlarmCode("S", 1, InAlarm));
    assertEquals(" HIC", specs.getAttributeAlarmCode("S", 1, Clear));
    assertEquals(" DIE", specs.getAttributeAlarmCode("I", 1, Event));
    // No in-alarm code for S2: its fault code stands in.
    assertEquals(" SNF", specs.getAttributeAlarmCode("S", 2, InAlarm));
    assertEquals("UNKN", specs.getAttributeAlarmCode("S", 2, Fault));
    assertEquals("UNKN", specs.getAttributeAlarmCode("W", 1, InAlarm));
  }
}
