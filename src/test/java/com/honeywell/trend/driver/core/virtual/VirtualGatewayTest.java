/*
 * Tests the virtual gateway of device 20 as the console reaches it. It lists virtual and
 * plant-view children with ls, reads parameters with get and waits for values polled from standIn.
 * It also writes values, set-values and array elements with and without the right PIN and clears
 * the resulting faults. Each test first adds the points that back modules with point(). names()
 * turns ls output into the ordered list of virtual child names that the assertions compare. A tua
 * ord and the spy pages of the network and virtual nodes are checked as well.
 */
package com.honeywell.trend.driver.core.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.core.tua.TuaQuery;

import java.util.List;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.sys.BDouble;
import javax.baja.sys.Flags;
import javax.baja.units.BUnit;

import org.junit.jupiter.api.Test;

/**
 * The virtual gateway, its points and parameters as the console joins them, against the controller stand-in, with the
 * shipped virtual point filter file.
 */
class VirtualGatewayTest extends VirtualStation
{
  /**
   * The plant-view ord of the device, browsed like VIRTUAL.
   */
  private static final String PLANT = DEVICE + "/plantView|virtual:";

  /** The names of the virtual children an ls printed. */
  static List<String> names(String ls)
  {
    // Keeps only ls lines whose type is one of the virtual types and takes the text before the
    // first space as the name; ls order is kept, so assertions check order too.
    return ls.lines().filter(l -> l.contains(": TrendN4:TrendVirtual")).map(l -> l.substring(0, l.indexOf(' '))).collect(Collectors.toList());
  }

  static BTrendVirtualParameter param(String path)
  {
    return (BTrendVirtualParameter)get(path);
  }

  /** A parameter's value as the stand-in holds it. */
  private double atStandIn(String module, String param)
  {
    String reply = standIn.atDevice(1, 20, module + "(" + param + ")");
    // Takes the text between '=' and ')' of the reply, so a reply of "S1(V=12.5)" gives 12.5.
    return Double.parseDouble(reply.substring(reply.indexOf('=') + 1, reply.indexOf(')')));
  }

  @Test
  void browsingListsFamiliesBackedModulesAndParametersAndAReadFollowsTheStandIn() throws Exception
  {
    point("", "OutsideAir", "S1");
    point("", "DuctPressure", "S7(V)");
    // the address and time singletons, then the families by name
    assertEquals(List.of("R", "T", "E", "I", "$40", "$7e", "D", "K", "P", "S", "W", "Z"), names(run("ls " + VIRTUAL + "/")));
    String sensors = run("ls " + VIRTUAL + "/S");
    // Only modules backed by a point are listed, so the family shows S1 and S7 and no others.
    assertEquals(List.of("S1", "S7"), names(sensors));
    assertTrue(sensors.contains("S7 (S7 - Duct pressure)"), sensors);
    assertEquals(BUnit.getUnit("pascal"), ((BTrendVirtualModule)get(VIRTUAL + "/S/S7")).getFacets().get("units"));
    assertEquals(List.of("$24", "V", "$25", "I", "H", "L"), names(run("ls " + VIRTUAL + "/S/S1")));

    // The get loads the parameter; its value then follows standIn's device, first 12.5 and, after
    // the change below, 13.75 with ok status.
    run("get " + VIRTUAL + "/S/S1/V");
    BTrendVirtualParameter value = param(VIRTUAL + "/S/S1/V");
    waitFor(() -> BDouble.make(12.5).equals(value.get("value")));
    standIn.atDevice(1, 20, "S1(V=13.75)");
    waitFor(() -> BDouble.make(13.75).equals(value.get("value")) && value.getStatus().isOk());
  }

  @Test
  void modulesNeedAnEnabledPointAndADisabledGatewayLoadsNothing() throws Exception
  {
    point("", "OutsideAir", "S1");
    point("", "SupplyAir", "S2", false);
    // S2's point is disabled, so only S1 is listed, and S3 has no point at all, so browsing it
    // fails.
    assertEquals(List.of("S1"), names(run("ls " + VIRTUAL + "/S")));
    assertTrue(run("ls " + VIRTUAL + "/S/S3").startsWith("error"));
    // With the network's gateways disabled, browsing any family fails.
    run("set /Drivers/TrendNetwork/virtualGatewaysEnabled false");
    assertTrue(run("ls " + VIRTUAL + "/K").startsWith("error"));
  }

  @Test
  void valueSetValueAndArrayElementWritesReachTheStandInAndANakFaultIsCleared() throws Exception
  {
    point("", "SupplySetpoint", "K1");
    point("", "ZoneSetpoint", "K2");
    // Each parameter is read once before the writes, and the wait below ensures all of them are ok
    // first.
    run("get " + VIRTUAL + "/K/K1/V", "get " + VIRTUAL + "/K/K1/T", "get " + VIRTUAL + "/K/K1/B", "get " + VIRTUAL + "/K/K2/X");
    BTrendVirtualParameter b = param(VIRTUAL + "/K/K1/B"), x = param(VIRTUAL + "/K/K2/X");
    waitFor(() -> b.getStatus().isOk() && x.getStatus().isOk() && param(VIRTUAL + "/K/K1/T").getStatus().isOk());

    // PIN 1234 lets device 20 accept writes; the value is written through the value slot.
    run("set " + DEVICE + "/configuration/authentication/Pin 1234", "set " + VIRTUAL + "/K/K1/V/value 19.5");
    waitFor(() -> atStandIn("K1", "V") == 19.5);
    run("invoke " + VIRTUAL + "/K/K1/T setValue 28.5");
    waitFor(() -> atStandIn("K1", "T") == 28.5);
    // Only the array element X2 is written; X1 keeps its value of 19.0.
    run("set " + VIRTUAL + "/K/K2/X/value/X2 20.25");
    waitFor(() -> atStandIn("K2", "X2") == 20.25);
    assertEquals(19.0, atStandIn("K2", "X1"));

    // a wrong PIN: the controller answers NAK
    run("set " + DEVICE + "/configuration/authentication/Pin 9999", "set " + VIRTUAL + "/K/K1/B/value 12");
    // The NAK leaves a fault whose cause is the not-acknowledged text, and the clearFault action
    // stops being hidden.
    waitFor(() -> b.getStatus().isFault());
    assertEquals(LEX.get("CommsError.NotAcknowledged"), b.getFaultCause());
    assertFalse((b.getFlags(BTrendVirtualParameter.clearFault) & Flags.HIDDEN) != 0);
    run("invoke " + VIRTUAL + "/K/K1/B clearFault");
    // Clearing restores ok status, rereads 10 from the controller and hides the action again; the
    // controller still holds 10.
    assertTrue(b.getStatus().isOk());
    assertEquals(BDouble.make(10), b.get("value"));
    assertTrue((b.getFlags(BTrendVirtualParameter.clearFault) & Flags.HIDDEN) != 0);
    assertEquals(10.0, atStandIn("K1", "B"));
  }

  @Test
  void readOnlyWritesFaultAndAWriteFaultHoldsBackReadsUntilCleared() throws Exception
  {
    point("", "OutsideAir", "S1");
    point("", "SupplySetpoint", "K1");
    run("get " + VIRTUAL + "/S/S1/V", "get " + VIRTUAL + "/K/K1/V");
    BTrendVirtualParameter s = param(VIRTUAL + "/S/S1/V"), k = param(VIRTUAL + "/K/K1/V");
    waitFor(() -> s.getStatus().isOk() && k.getStatus().isOk());

    run("set " + VIRTUAL + "/S/S1/V/value 5");
    // A read-only parameter faults at once without reaching the controller, so standIn still holds
    // 12.5.
    assertEquals(LEX.get("VirtualParameter.readOnly"), s.getFaultCause());
    assertEquals(12.5, atStandIn("S1", "V"));

    // No PIN is set in this test, so this write ends in a fault.
    run("set " + VIRTUAL + "/K/K1/V/value 19.5");
    waitFor(() -> k.getStatus().isFault());
    standIn.atDevice(1, 20, "K1(V=17.00)");
    // While the write fault stands, reads are held back, so the new value 17 at standIn is not
    // taken up and 19.5 remains.
    Thread.sleep(2500);
    assertEquals(BDouble.make(19.5), k.get("value"));
    run("invoke " + VIRTUAL + "/K/K1/V clearFault");
    waitFor(() -> BDouble.make(17).equals(k.get("value")));
  }

  @Test
  void plantViewListsBackedDirectoriesAndDisplayItems() throws Exception
  {
    // Two nested point folders backed by directories 2 and 3; the plant view lists directories
    // that have a point folder.
    run("add " + DEVICE + "/points Air TrendN4:TrendPointFolder", "set " + DEVICE + "/points/Air/directoryNumber 2",
        "add " + DEVICE + "/points/Air Supply TrendN4:TrendPointFolder", "set " + DEVICE + "/points/Air/Supply/directoryNumber 3");
    point("/Air", "OutsideAir", "S1");
    point("/Air/Supply", "SupplySetpoint", "K1");
    // @4 has no point folder and @1 is no top-level directory; ~2 shows S2, which has no point
    assertEquals(List.of("Air$20handling"), names(run("ls " + PLANT + "/")));
    assertEquals(List.of("Supply", "Outside$20air"), names(run("ls " + PLANT + "/Air$20handling")));
    assertEquals(List.of("Supply$20setpoint"), names(run("ls " + PLANT + "/Air$20handling/Supply")));
    run("get " + PLANT + "/Air$20handling/Supply/Supply$20setpoint/V");
    BTrendVirtualParameter v = param(PLANT + "/Air$20handling/Supply/Supply$20setpoint/V");
    waitFor(() -> BDouble.make(18).equals(v.get("value")));
  }

  @Test
  void tuaOrdResolvesToItsBase()
  {
    // The tua query keeps resolving to its base, here the poll scheduler, whose slowRate property
    // appears in the output.
    assertTrue(run("ord station:|slot:/Drivers/TrendNetwork/pollScheduler|tua:$C3$A9t$24").contains("slowRate"));
    // Element 1 of the parsed ord is the tua query, whose getTua returns the unescaped text.
    assertEquals("\u00e9t$", ((TuaQuery)BOrd.make("station:|tua:$C3$A9t$24").parse()[1]).getTua());
  }

  @Test
  void spyPagesOfNetworkAlarmManagerVcncPreProcessorAndVirtualNodes() throws Exception
  {
    point("", "Holidays", "E1");
    run("add " + DEVICE + "/points Air TrendN4:TrendPointFolder", "set " + DEVICE + "/points/Air/directoryNumber 2");
    // Each node's spy page must show its type title in an h3 heading.
    String[][] pages = {
      { "/Drivers/TrendNetwork", "UID Site GUID" },
      { "/Drivers/TrendNetwork/alarmManager", "TCP Connections" },
      { "/Drivers/TrendNetwork/alarmManager/alarmPreProcessor", "Alarm Filters active" },
      { "/Drivers/TrendNetwork/SITE00001/vCncConnectionManager/Cnc", "Connection Times" },
      { VIRTUAL + "/E", "Trend Virtual Module Family" },
      { VIRTUAL + "/E/E1", "Trend Virtual Module" },
      { VIRTUAL + "/E/E1/D2", "Trend Structured Parameter" },
      { VIRTUAL + "/E/E1/D2/S", "Trend Virtual Parameter" },
      { PLANT + "/Air$20handling", "Trend Virtual Directory" } };
    for (String[] page : pages)
    {
      String spy = run("spy " + page[0]);
      assertTrue(spy.contains("<h3>" + page[1] + "</h3>"), spy);
    }
  }
}
