package com.honeywell.trend.driver.ui;

import static com.honeywell.trend.driver.ui.Site.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.ui.specs.BVirtualPointFilterView;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.sys.BComponent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.workbench.BWbShell;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The virtual point filter view of an identified device, over the station's filter RPC. */
class FilterViewTest
{
  static final String DEVICE = Site.DEVICE;
  @RegisterExtension
  static final Site site = new Site(true);

  /** The view open in a shell on the device; its tree table. */
  static BTreeTable open(BWbShell shell) throws Exception
  {
    BVirtualPointFilterView view = new BVirtualPointFilterView();
    shell.add(null, view);
    view.loadValue(get(DEVICE), null);
    return (BTreeTable)((BComponent)view.get("content")).get("center");
  }

  static boolean grey(BTreeTable table, int row)
  {
    TableCellRenderer.Cell cell = new TableCellRenderer.Cell();
    cell.row = row;
    return table.getCellRenderer().getBackground(cell).equals(BBrush.makeSolid(BColor.lightGrey));
  }

  /** Families are roots; opening one loads its module types, opening a type its parameters.
   *  Ticking a parameter's box flips it (its row greys or not); Save sends the family's filters to
   *  the station, so a view opened afterwards shows it so. */
  @Test
  void tickedParameterIsSavedToTheStationFilter() throws Exception
  {
    BWbShell shell = new BWbShell();
    BTreeTable table = open(shell);
    int families = table.getRowCount();
    assertTrue(families > 0);
    table.mousePressed(new BMouseEvent(5, 10));
    table.mousePressed(new BMouseEvent(5, 30));
    assertTrue(table.getRowCount() > families + 1);
    boolean wasGrey = grey(table, 2);

    table.mousePressed(new BMouseEvent(2 * BTreeTable.COLUMN_WIDTH + 10, 2 * 20 + 10));
    assertNotEquals(wasGrey, grey(table, 2));
    BVirtualPointFilterView view = shell.getChildren(BVirtualPointFilterView.class)[0];
    assertTrue(view.isModified());
    shell.getSaveCommand().invoke();
    assertFalse(view.isModified());

    BTreeTable reopened = open(new BWbShell());
    reopened.mousePressed(new BMouseEvent(5, 10));
    reopened.mousePressed(new BMouseEvent(5, 30));
    assertEquals(!wasGrey, grey(reopened, 2));
  }
}
