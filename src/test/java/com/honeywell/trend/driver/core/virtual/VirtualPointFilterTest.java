/*
 * Tests a user filter file written into the station's shared folder, which is read instead of the
 * shipped one. The file enables families R and S, with S limited to two parameters. The RPC's
 * static methods are called by reflection through their type name, with a Map argument and a null
 * Context. The tests check that the file decides the virtual tree, that getModuleFamilySpecs
 * reports it and that updateSpecFilters saves changes into it.
 */
package com.honeywell.trend.driver.core.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A user filter file in the station's shared folder (read instead of the shipped one), listed
 * and changed through BVirtualPointFilterRpc, called by its type as the filter view's fox session
 * calls it.
 */
class VirtualPointFilterTest extends VirtualStation
{
  /**
   * Set once for the class; both tests read and change this same file.
   */
  private static Path userFile;

  @BeforeAll
  static void userFilterFile() throws Exception
  {
    // @BeforeAll writes the file once, before the station of any test starts.
    userFile = stationHome.resolve("shared/trendn4/specs/virtualPointFilter.xml");
    Files.createDirectories(userFile.getParent());
    Files.writeString(userFile, "<virtual-point-filter-tree version=\"1.0\">"
        + "<r d=\"Iq4\" m=\"R\"><p i=\"D\"/></r><r d=\"Iq4\" m=\"S\"><p i=\"$\"/><p i=\"V\"/></r></virtual-point-filter-tree>");
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> rpc(String method, Map<String, Object> arg) throws Exception
  {
    Class<?> rpc = Sys.getType("TrendN4:VirtualPointFilterRpc").getTypeClass();
    // The method is static, so it is invoked with a null receiver; the result is cast unchecked to
    // a list of maps.
    return (List<Map<String, Object>>)rpc.getMethod(method, Map.class, Context.class).invoke(null, arg, null);
  }

  @Test
  void userFilterFileDecidesTheTreeAndTheRpcListsAndSavesIt() throws Exception
  {
    point("", "OutsideAir", "S1");
    point("", "SupplySetpoint", "K1");
    // Only the two families of the file are listed, instead of the shipped family list.
    assertEquals(List.of("R", "S"), VirtualGatewayTest.names(run("ls " + VIRTUAL + "/")));
    // S1 shows only the parameters the file lists for S.
    assertEquals(List.of("$24", "V"), VirtualGatewayTest.names(run("ls " + VIRTUAL + "/S/S1")));

    String handle = get(DEVICE).getHandle().toString();
    List<Map<String, Object>> families = rpc("getModuleFamilySpecs", Map.of("targetHandle", handle));
    assertEquals("Address", families.get(0).get("name"));
    // Maps each family's identifier to its enabled flag; T and K are off because the file has no
    // root for them.
    Map<Object, Object> enabled = families.stream().collect(Collectors.toMap(f -> f.get("identifier"), f -> f.get("enabled")));
    assertEquals(Map.of("R", true, "S", true, "T", false, "K", false), Map.of("R", enabled.get("R"), "S", enabled.get("S"),
        "T", enabled.get("T"), "K", enabled.get("K")));

    // Sub type -1 with only parameter V, encoded as the RPC expects its filters.
    Map<String, Object> knobValue = new VirtualPointFilter("K", -1, List.of(new FilterParamPathElement("V")), true).encodeToRpcMap();
    rpc("updateSpecFilters", Map.of("targetHandle", handle, "filters", List.of(knobValue)));
    String saved = Files.readString(userFile);
    // The saved file gains a K root with t="-1" and a V path, and K1 then lists only V.
    assertTrue(saved.contains("<r d=\"Iq4\" m=\"K\" t=\"-1\">") && saved.contains("<p i=\"V\" />"), saved);
    assertEquals(List.of("V"), VirtualGatewayTest.names(run("ls " + VIRTUAL + "/K/K1")));
  }

  /**
   * Disabling the last path of a module family prunes its root from the file, so the family is
   * no longer enabled; while enabled, a filter of sub type -1 serves a module of any sub type.
   */
  @Test
  void disablingTheLastPathPrunesItsRootAndSubTypeMinusOneServesAnySubType() throws Exception
  {
    point("", "PlantEnable", "W1");
    String handle = get(DEVICE).getHandle().toString();
    // Turns the same filter on and then off, checking the file and the RPC after each step.
    for (boolean on : new boolean[] { true, false })
    {
      Map<String, Object> switchState = new VirtualPointFilter("W", -1, List.of(new FilterParamPathElement("S")), on).encodeToRpcMap();
      rpc("updateSpecFilters", Map.of("targetHandle", handle, "filters", List.of(switchState)));
      // The W root exists only while its single path is enabled; disabling that path removes the
      // root.
      assertEquals(on, Files.readString(userFile).contains("m=\"W\""));
      assertEquals(on, rpc("getModuleFamilySpecs", Map.of("targetHandle", handle)).stream()
          .anyMatch(f -> f.get("identifier").equals("W") && (Boolean)f.get("enabled")));
      // While enabled, W1 is listed under a filter of sub type -1.
      if (on) assertEquals(List.of("W1"), VirtualGatewayTest.names(run("ls " + VIRTUAL + "/W")));
    }
  }
}
