package com.honeywell.trend.driver.specs.tsom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.honeywell.trend.driver.system.module.ModuleFamily;

/**
 * Spec lookups through the model, on the spec files shipped in rc/specs and a user controller
 * spec file in the station's file space.
 */
class TsomXmlSpecModelTest
{
  @TempDir
  static Path home;

  private final TsomXmlSpecModel specs = TsomXmlSpecModel.getInstance();

  /**
   * The station's file space holds a user ControllerSpecs.xml before the first look-up reads the
   * controller specs (once a JVM): the shipped file with one more, longer, IQ4 pattern.
   */
  @BeforeAll
  static void userControllerSpecFile() throws Exception
  {
    String shipped;
    try (InputStream in = TsomXmlSpecModelTest.class.getResourceAsStream("/rc/specs/tsom/ControllerSpecs.xml"))
    {
      shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Path dir = Files.createDirectories(home.resolve("shared/trendn4/specs"));
    Files.writeString(dir.resolve("ControllerSpecs.xml"), shipped.replace("</ControllerSpecs>",
        "<ControllerSpec ControllerSpecIndex='5' DeviceSpecIndex='1' VersionString='IQ4 v2.?*'/></ControllerSpecs>"));
    System.setProperty("baja.station.home", home.toString());
  }

  private ControllerSpecification controller(int deviceSpec, String version) throws Exception
  {
    return specs.getControllerSpec(deviceSpec, version).orElseThrow();
  }

  @Test
  void deviceSpecByLetterAndFirmwareVersion()
  {
    // Letter q has specs for firmware 3xx (index 1) and 2xx (index 3): the highest not above wins.
    assertEquals(1, specs.getDeviceSpec('q', 310, null, null).getSpecIndex());
    assertEquals(3, specs.getDeviceSpec('q', 250, null, null).getSpecIndex());
    assertNull(specs.getDeviceSpec('q', 150, null, null));
    // A letter with one spec matches any version.
    assertEquals(2, specs.getDeviceSpec('J', null, null, null).getSpecIndex());
    assertNull(specs.getDeviceSpec('x', 300, null, null));
  }

  @Test
  void controllerSpecByVersionPattern() throws Exception
  {
    assertEquals(1, controller(1, "IQ4 v3.10").getSpecIndex());
    assertFalse(specs.getControllerSpec(1, "IQ3 v2.10").isPresent());
    // No pattern matches every version.
    assertEquals(2, controller(2, "anything").getSpecIndex());
  }

  /** The user file (read first, in place of the shipped one) has IQ4 v2.?* besides IQ4*. */
  @Test
  void userControllerSpecFileIsPreferredAndLongestPatternWins() throws Exception
  {
    assertEquals(5, controller(1, "IQ4 v2.10").getSpecIndex());
    assertEquals(1, controller(1, "IQ4 v3.10").getSpecIndex());
  }

  @Test
  void moduleFamilyAndParameterSpecs() throws Exception
  {
    ModuleFamilySpecification sensors =
        specs.getModuleFamilySpec(controller(1, "IQ4 v3.10"), ModuleFamily.SENSOR).orElseThrow();
    assertEquals(1, sensors.getSpecIndex());
    assertEquals(10, specs.getModuleFamilySpecs(controller(1, "IQ4 v3.10")).count());
    // The legacy controller offers no calendars.
    assertFalse(specs.getModuleFamilySpec(controller(2, "v1"), ModuleFamily.CALENDAR).isPresent());

    // By name within the module's own spec: the sensor's V, not the knob's.
    ModuleSpecification sensor = specs.getModuleTypeSpec(sensors);
    ParameterSpecification value = specs.getParameterSpecByName(sensor, null, "V");
    assertEquals(2, value.getParamIndex());
    assertEquals(TsomDataType.DOUBLE.getOrdinal(), value.getDataType());
    assertNull(specs.getParameterSpecByName(sensor, null, "Q"));

    // By id: the schedule's weekday profiles, a structured array of 7 from 1.
    ParameterSpecification days = specs.getParameterSpecById(1463);
    assertEquals("W", days.getTextName());
    assertEquals(7, specs.getParameterArraySpec(days).getCount());
    assertEquals(1, specs.getParameterArraySpec(days).getLowerBound());
    assertEquals(100, specs.getStructuredParameterFamilySpec(days).getSpecIndex());
    assertNull(specs.getParameterSpecById(9999));
    assertThrows(TsomSpecificationException.class, () -> specs.getParameterSpecById(-1));
  }
}
