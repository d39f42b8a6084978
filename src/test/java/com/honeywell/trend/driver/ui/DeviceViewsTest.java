package com.honeywell.trend.driver.ui;

import static com.honeywell.trend.driver.ui.Site.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.history.BDiscoveredHistory;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.jobs.BDiscoveredModule;
import com.honeywell.trend.driver.core.point.BDiscoveredPoint;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleExport;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleExportManager;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImportManager;
import com.honeywell.trend.driver.ui.history.BTrendHistoryImportManager;
import com.honeywell.trend.driver.ui.point.BTrendPointManager;
import com.honeywell.trend.driver.ui.point.PointDataTypeMgrColumn;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.control.BControlPoint;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.history.BHistoryId;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrLearn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The point manager (with its data type column), the history import manager and the
 *  schedule import and export managers of a device identified by the update-devices job (AHU 1
 *  of the stand-in, LAN 1 address 20). */
class DeviceViewsTest
{
  static final String DEVICE = Site.DEVICE;
  @RegisterExtension
  static final Site site = new Site(true);

  /** Discover lists the modules by type and number, whose parameters the job finds when a row is
   *  opened; Add makes each module a point of its first proposed type, named after the module,
   *  with its label, reference and facets. */
  @Test
  void discoveredPointsAreAddedAsProxyPoints() throws Exception
  {
    BTrendPointManager manager = Site.open(new BTrendPointManager(), DEVICE + "/points");
    Object[] found = Site.discover(manager);
    Comparator<Object> order = Comparator.comparing((Object o) -> ((BDiscoveredModule)o).getModuleType()).thenComparingInt(o -> ((BDiscoveredModule)o).getModuleNumber());
    assertArrayEquals(Arrays.stream(found).sorted(order).toArray(), found);
    Object[] parameters = manager.getLearn().getChildren(found[0]);
    assertTrue(parameters.length > 0 && parameters[0] instanceof BDiscoveredPoint);
    Site.addAll(manager);
    for (Object o : found)
    {
      BDiscoveredPoint entry = (BDiscoveredPoint)o;
      BControlPoint point = (BControlPoint)get(DEVICE + "/points/" + String.format("%s%04d", entry.getModuleType(), entry.getModuleNumber()));
      assertEquals(entry.getLabel(), point.getDisplayName(null));
      assertSame(manager.getLearn().toTypes(entry)[0].newInstance().getType(), point.getType());
      assertEquals(entry.getPointReference(), ((BTrendProxyExt)point.getProxyExt()).getTrendItemReference());
      assertEquals(entry.getFacets(), point.getFacets());
    }
    int points = get(DEVICE + "/points").getChildComponents().length;
    Site.addAll(manager);
    assertEquals(points, get(DEVICE + "/points").getChildComponents().length);
  }

  /** New with the dialog left as it opens adds a point whose reference keeps its starting USR,
   *  named after that reference. */
  @Test
  void newPointKeepingItsStartingReferenceIsAdded() throws Exception
  {
    BTrendPointManager manager = Site.open(new BTrendPointManager(), DEVICE + "/points");
    manager.getController().newCommand.invoke();
    BControlPoint point = (BControlPoint)get(DEVICE + "/points/USR");
    assertEquals("USR", ((BTrendProxyExt)point.getProxyExt()).getTrendItemReference());
  }

  /** The point types proposed first follow a discovered value's data type, enum range and
   *  writability; the learn table names the data type from the lexicon. */
  @Test
  void proposedPointTypesFollowTheValueDataType() throws Exception
  {
    MgrLearn learn = new BTrendPointManager().getLearn();
    BDiscoveredPoint p = new BDiscoveredPoint();
    p.set(BDiscoveredPoint.isWritable, BBoolean.TRUE);
    assertSame(PointModel.NUMERIC_WRITABLE, learn.toTypes(p)[0]);
    p.set(BDiscoveredModule.facets, BFacets.makeEnum(BEnumRange.make(new int[] { 0, 1 }, new String[] { "off", "on" })));
    assertSame(PointModel.ENUM_WRITABLE, learn.toTypes(p)[0]);
    p.set(BDiscoveredPoint.isWritable, BBoolean.FALSE);
    p.set(BDiscoveredPoint.valueDataType, BInteger.make(ParameterValueType.BIT_STRING_1_BIT.getOrdinal()));
    assertSame(PointModel.BOOLEAN_POINT, learn.toTypes(p)[0]);
    p.set(BDiscoveredPoint.valueDataType, BInteger.make(ParameterValueType.BIT_STRING_3_BITS.getOrdinal()));
    assertSame(PointModel.STRING_POINT, learn.toTypes(p)[0]);
    assertEquals("Bit string (3 bits)", new PointDataTypeMgrColumn(BDiscoveredPoint.valueDataType, 4).toDisplayString(p, p.get(BDiscoveredPoint.valueDataType), null));
  }

  /** Discover lists the plots by number; Add makes Pnnnn imports of the plots, with the history id
   *  of the device and the plot and the plot's number and source. */
  @Test
  void discoveredPlotsAreAddedAsHistoryImports() throws Exception
  {
    BTrendHistoryImportManager manager = Site.open(new BTrendHistoryImportManager(), DEVICE + "/histories");
    Object[] found = Site.discover(manager);
    Site.addAll(manager);
    BDiscoveredHistory plot = (BDiscoveredHistory)found[0];
    BTrendHistoryImport imp = (BTrendHistoryImport)get(DEVICE + "/histories/" + String.format("P%04d", plot.getModuleNumber()));
    assertEquals(plot.getLabel().replace(" ", ""), imp.getDisplayName(null));
    assertEquals(BHistoryId.make(BDiscoveredHistory.formatDeviceNameForHistoryId((BTrendDevice)get(DEVICE)), plot.getFormatedName()), imp.getHistoryId());
    assertEquals(plot.getModuleNumber(), imp.getPlotNumber());
    assertEquals(plot.getSourceModule(), imp.getPlotSource());
  }

  /** Discover lists the schedules and calendars; Add imports each into a schedule named
   *  Xnnnn_IMP, and the export manager adds an export Xnnnn_EXP of each. */
  @Test
  void discoveredSchedulesAreImportedAndExported() throws Exception
  {
    BTrendScheduleImportManager imports = Site.open(new BTrendScheduleImportManager(), DEVICE + "/schedules");
    Object[] found = Site.discover(imports);
    assertTrue(Arrays.stream(found).allMatch(o -> o instanceof BDiscoveredModule));
    Site.addAll(imports);
    BTrendScheduleExportManager exports = Site.open(new BTrendScheduleExportManager(), DEVICE + "/schedules");
    Site.discover(exports);
    Site.addAll(exports);
    for (Object o : found)
    {
      BDiscoveredModule m = (BDiscoveredModule)o;
      String name = String.format("%s%04d", m.getModuleType(), m.getModuleNumber());
      BComponent schedule = get(DEVICE + "/schedules/" + name + "_IMP");
      assertEquals(m.getLabel(), schedule.getDisplayName(null));
      assertEquals(m.getModuleNumber(), ((BTrendScheduleImport)schedule.get("ext")).getItemNumber());
      assertEquals(m.getModuleType(), ((BTrendScheduleExport)get(DEVICE + "/schedules/" + name + "_EXP")).getItemType());
    }
  }

  /** A new export of an item that already has one is not added; of another item it is. */
  @Test
  void newExportOfAnExportedItemIsSkipped() throws Exception
  {
    site.run("add " + DEVICE + "/schedules Z0005_EXP TrendN4:TrendScheduleExport", "set " + DEVICE + "/schedules/Z0005_EXP/itemNumber 5");
    BTrendScheduleExportManager manager = Site.open(new BTrendScheduleExportManager(), DEVICE + "/schedules");
    int exports = get(DEVICE + "/schedules").getChildren(BTrendScheduleExport.class).length;
    for (int number : new int[] { 5, 6 })
    {
      MgrEdit edit = manager.getController().promptForNew(null);
      edit.getRows()[0].setCell(edit.getColumns()[0], BString.make("Export " + number));
      edit.getRows()[0].setCell(edit.getColumns()[1], BString.make("Z"));
      edit.getRows()[0].setCell(edit.getColumns()[2], BInteger.make(number));
      edit.invoke(null);
    }
    assertEquals(exports + 1, get(DEVICE + "/schedules").getChildren(BTrendScheduleExport.class).length);
    assertEquals("Export 6", get(DEVICE + "/schedules/Z0006_EXP").getDisplayName(null));
  }
}
