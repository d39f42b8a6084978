package com.honeywell.trend.driver.core.point;

import static com.honeywell.trend.driver.StationFixture.LEX;
import static com.honeywell.trend.driver.StationFixture.SYSTEM;
import static com.honeywell.trend.driver.StationFixture.get;
import static com.honeywell.trend.driver.StationFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.comm.support.ParameterValueType;

import javax.baja.control.BControlPoint;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Point discovery, read polling and writes, run from the console against the controller
 * stand-in (stubs/controllerstandin/model.txt): its structured controller 20 and its legacy
 * text-comms controller 21, identified as the update-devices job would identify them. One
 * station for the class; each test uses modules of its own.
 */
class PointJobsTest
{
  static final String LAN = SYSTEM + "/L001";
  /**
   * Slot paths of device 20 (Q) and device 21 (J) on LAN 1.
   */
  static final String Q = LAN + "/O020", J = LAN + "/O021";
  @RegisterExtension
  static final StationFixture station = StationFixture.connected(20, 21);

  /**
   * Runs once for the class, since the station is shared.
   */
  @BeforeAll
  static void pollEverySecond()
  {
    station.run("set /Drivers/TrendNetwork/pollScheduler/normalRate 1000");
  }

  static void run(String... lines)
  {
    station.run(lines);
  }

  /** Runs the point discovery job of a device as the point manager submits it. */
  static BDiscoverPointsJob discover(String device) throws Exception
  {
    // Invokes submitPointsDiscoveryJob on the device's points with the job type and the device
    // ord; the answer is the job's ord, resolved to the job.
    BDiscoverPointsJob job = (BDiscoverPointsJob)BOrd.make(station.result(
        "invoke " + device + "/points submitPointsDiscoveryJob TrendN4:DiscoverPointsJob deviceOrd=station:|slot:" + device + "/points")).get();
    waitFor(() -> job.getJobState().isComplete());
    // Any discovery failure stops the calling test here.
    assertEquals(BJobState.success, job.getJobState());
    return job;
  }

  /**
   * A point as the point manager's Add makes it (a proxy ext with the discovered reference), added
   * under the device's points and leased from the console, as a view of it would subscribe it.
   */
  static BControlPoint point(String device, String name, String type, String reference)
  {
    // The point is instantiated from its type spec, such as "baja:NumericPoint".
    BControlPoint p = (BControlPoint)Sys.getType(type).getInstance();
    BTrendProxyExt ext = new BTrendProxyExt();
    ext.setTrendItemReference("USR");
    p.setProxyExt(ext);
    ext.setTrendItemReference(reference);
    get(device + "/points").add(name, p);
    // The console get leases the point, which makes it subscribed and so polled.
    run("get " + device + "/points/" + name);
    return p;
  }

  static BTrendProxyExt ext(BControlPoint p)
  {
    return (BTrendProxyExt)p.getProxyExt();
  }

  static String out(BControlPoint p)
  {
    // Out as text, such as "12.5", or with status flags appended, such as "25.0
    // {alarm,overridden}".
    return p.getOutStatusValue().toString(null);
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  void pointDiscoveryListsEachFamilyWithDataTypeAndUnitsAndOpensAModule() throws Exception
  {
    BDiscoverPointsJob job = discover(Q);
    BComponent results = job.getResults();
    // Discovered points are keyed by item reference; S7 carries the controller's label and pascal
    // as its units facet.
    BDiscoveredPoint duct = (BDiscoveredPoint)results.get("S7");
    assertEquals("Duct pressure", duct.getLabel());
    assertEquals(BUnit.getUnit("pascal"), duct.getFacets().get("units"));
    assertEquals(ParameterValueType.DOUBLE.getOrdinal(), ((BDiscoveredPoint)results.get("K1")).getValueDataType());
    BDiscoveredPoint fan = (BDiscoveredPoint)results.get("D2");
    assertEquals(ParameterValueType.BIT_STRING_1_BIT.getOrdinal(), fan.getValueDataType());
    // D2's facets carry subType 1; the -1 default would show only if the key were absent.
    assertEquals(1, fan.getFacets().geti("subType", -1));
    for (String name : new String[] { "S1", "S8", "I1", "I2", "W1", "D1" }) assertTrue(results.get(name) instanceof BDiscoveredPoint, name);

    // Children of a discovered point are fetched by its ord under results, and S1's children
    // include the reference S1(V).
    Object[] children = job.getDiscoveredPointChildren(BOrd.make("slot:results/S1"));
    assertTrue(java.util.Arrays.stream(children).anyMatch(c -> ((BDiscoveredPoint)c).getPointReference().equals("S1(V)")));
  }

  @Test
  void polledPointFollowsTheStandInsValue() throws Exception
  {
    BControlPoint p = point(Q, "OutsideAir", "baja:NumericPoint", "S1");
    waitFor(() -> out(p).equals("12.5"));
    // Sets S1's V parameter for device 20 on LAN 1; the next poll carries the new value into out.
    station.standIn.command("set 1 20 S1(V=13.25)");
    waitFor(() -> out(p).equals("13.25"));
  }

  @Test
  void writtenPointChangesTheStandInsModel() throws Exception
  {
    // Device 20 refuses writes without its PIN, as the schedule export fault test shows, so the
    // PIN is set first.
    run("set " + Q + "/configuration/authentication/Pin 1234");
    BControlPoint p = point(Q, "SupplySetpoint", "baja:NumericWritable", "K1");
    // out carries the value read, writable or not
    waitFor(() -> out(p).equals("18.0"));
    // The write lands as K1(V=19.5) in the model; only then do the point's read and the ext status
    // catch up.
    run("invoke " + Q + "/points/SupplySetpoint set 19.5");
    waitFor(() -> station.standIn.atDevice(1, 20, "K1(V)").equals("K1(V=19.5)"));
    waitFor(() -> out(p).equals("19.5") && ext(p).getStatus().isOk());

    // a driver: the override released with the value written
    BControlPoint fan = point(Q, "SupplyFan", "baja:BooleanWritable", "D2");
    // The fan is written only once its ext has read D2 successfully.
    waitFor(() -> ext(fan).getReadValue().getStatus().isOk());
    run("invoke " + Q + "/points/SupplyFan set false");
    // A written false shows in the model as D2(V=O).
    waitFor(() -> station.standIn.atDevice(1, 20, "D2(V)").equals("D2(V=O)") && ext(fan).getStatus().isOk());
  }

  // ---------------------------------------------------------------- the rules they rest on

  @Test
  void writeRefusedWithANakFailsWithTheLexiconText() throws Exception
  {
    BControlPoint p = point(J, "Missing", "baja:NumericWritable", "K9");
    // Device 21 answers the write to K9 with a NAK, and the ext faults with the point.write.nak
    // text.
    run("invoke " + J + "/points/Missing set 5");
    waitFor(() -> ext(p).getStatus().isFault());
    assertEquals(LEX.get("point.write.nak"), ext(p).getFaultCause());
  }

  @Test
  void legacyControllerIsEnumeratedByAttributeWithItsPointsNotWritable() throws Exception
  {
    // On device 21, discovery finds S1, K1 and S3, but only the knob is writable.
    BComponent results = discover(J).getResults();
    BDiscoveredPoint flow = (BDiscoveredPoint)results.get("S1");
    assertEquals("Flow temp", flow.getLabel());
    assertFalse(flow.getIsWritable(), "a sensor of a controller without structured comms");
    assertTrue(((BDiscoveredPoint)results.get("K1")).getIsWritable(), "a knob always");
    assertTrue(results.get("S3") instanceof BDiscoveredPoint);
  }

  @Test
  void readValueIsConvertedToEachPointType() throws Exception
  {
    BControlPoint bool = point(Q, "FanRunning", "baja:BooleanPoint", "I2");
    BControlPoint number = point(Q, "PlantEnable", "baja:NumericPoint", "W1");
    BControlPoint enumPoint = point(Q, "HeatingValve", "baja:EnumPoint", "D1");
    BControlPoint text = point(Q, "SupplyAir", "baja:StringPoint", "S2");
    // S3's $ parameter reads as text, which a numeric point cannot take. The fault is the lexicon
    // text followed by the quoted value.
    BControlPoint label = point(Q, "ReturnAirLabel", "baja:NumericPoint", "S3($)");
    // Each point type converts its read in its own way: I2 gives true, W1 gives 1.0, D1 gives the
    // ordinal 35 and S2 gives the text 18.2.
    waitFor(() -> out(bool).equals("true"));
    waitFor(() -> out(number).equals("1.0"));
    waitFor(() -> out(enumPoint).equals("35"));
    waitFor(() -> out(text).equals("18.2"));
    waitFor(() -> ext(label).getStatus().isFault());
    assertEquals(LEX.get("point.read.cannot.convert.StringToNumeric") + "\"Return air\"", ext(label).getFaultCause());
  }

  @Test
  void alarmOverrideAndFaultFollowTheControllersParameters() throws Exception
  {
    // structured: ! the alarm state (14 a fault), ^ the override, v its value, mirrored on in8
    BControlPoint mixed = point(Q, "MixedAir", "baja:NumericWritable", "S8");
    waitFor(() -> out(mixed).equals("16.4"));
    // Override on with value 25.0 and alarm state 3 sets both alarm and overridden, and out shows
    // the override value.
    station.standIn.command("set 1 20 S8(^=I,v=25.0,!=3)");
    waitFor(() -> ext(mixed).getReadValue().getStatus().equals(BStatus.make(BStatus.ALARM | BStatus.OVERRIDDEN)));
    waitFor(() -> out(mixed).equals("25.0 {alarm,overridden}"));
    // Releasing the override with state 14 returns out to the normal 16.4 with fault only, and in8
    // goes back to null.
    station.standIn.command("set 1 20 S8(^=O,!=14)");
    waitFor(() -> out(mixed).equals("16.4 {fault}"));
    assertTrue(((BStatusValue)mixed.get("in8")).getStatus().isNull(), "the override is released");

    // legacy: in alarm when the alarm states M and the enabled alarms N share a bit
    BControlPoint outside = point(J, "OutsideTemp", "baja:NumericPoint", "S3");
    waitFor(() -> out(outside).equals("8.5"));
    // M=4 leaves out as a plain 9.5 while M=1 adds alarm, so the enabled alarms share the 1 bit
    // and not the 4 bit.
    station.standIn.command("set 1 21 S3(V=9.5,M=4)");
    waitFor(() -> out(outside).equals("9.5"));
    station.standIn.command("set 1 21 S3(M=1)");
    waitFor(() -> out(outside).equals("9.5 {alarm}"));
  }
}
