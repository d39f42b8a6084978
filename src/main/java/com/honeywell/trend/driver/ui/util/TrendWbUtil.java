/*
 * Shared helpers for Trend manager dialogs: manageAddRow fills an edit dialog from discovery
 * results, updateNameMapForRowsData writes display names for rows and syncs the component space,
 * and transferToTargetSpace moves row components under a container. BTrendSystemManager commits
 * its rows before calling transferToTargetSpace with the rows' final names.
 */
package com.honeywell.trend.driver.ui.util;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.history.BDiscoveredHistory;
import com.honeywell.trend.driver.ui.history.BTrendHistoryImportManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.ui.BDialog;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class TrendWbUtil
{
  /**
   * Dialog texts come from the lexicon of the module holding BTrendHistoryImportManager.
   */
  private static final Lexicon lexiconWb = Lexicon.make(BTrendHistoryImportManager.class);
  
  /**
   * Adds one dialog row per discovery object the learn side does not already have and can map to
   * at least one type. In plot mode only BDiscoveredHistory entries with a non-blank plot source
   * are added, and any others trigger a single info dialog after the loop. The result is true once
   * any discovery object is not already existing, even if no row was added for it.
   */
  public static boolean manageAddRow(Object[] discovery, MgrEdit edit, BAbstractManager manager, boolean isPlotDiscovery) throws Exception
  {
    boolean foundItemsToAdd = false;
    boolean isThereAnyInvalidPlots = false;
    for (int i = 0; i < discovery.length; i++)
    {
      Object dis = discovery[i];
      if (manager.getLearn().getExisting(dis) == null)
      {
        MgrTypeInfo[] types = manager.getLearn().toTypes(dis);
        if ((types != null) && (types.length != 0))
        {
          if (isPlotDiscovery)
          {
            if ((dis instanceof BDiscoveredHistory) && ((BDiscoveredHistory)dis).getPlotSource() != null && ((BDiscoveredHistory)dis).getPlotSource().trim().length() > 0)
            {
              MgrEditRow row = edit.addRow(dis, types);
              row.getColumns()[6].setReadOnly(); //Users may not edit these columns.
              row.getColumns()[7].setReadOnly();
              // The row cells are filled from the discovery object after the read-only flags are
              // set.
              manager.getLearn().toRow(dis, row);
            }
            else
            {
              isThereAnyInvalidPlots = true;
            }
          }
          else
          {
            MgrEditRow row = edit.addRow(dis, types);
            row.getColumns()[2].setReadOnly(); //Users may not edit this column.
            manager.getLearn().toRow(dis, row);
          }
        }
        foundItemsToAdd = true;
      }
    }
    if (isThereAnyInvalidPlots)
    {
      BDialog.info(manager.getWbShell(), lexiconWb.getText("HistoryManager.Add"), lexiconWb.getText("HistoryManager.InvalidPlots"));
    }
    return foundItemsToAdd;
  }

  /**
   * Updates the display names of the given list of rows with the corresponding display names,
   * then syncs the component space.
   *
   * @param rows             Array of rows containing name field with names of components within containingComponent.
   *                         These names are not "escaped" as they are examined as string literals.
   * @param displayNames     Array of names to use as display names.
   *                         These names are not "escaped" as they are examined as string literals.
   * @param containingComponent The component that contains the components
   *                            that we wish to modify the display names for. this component should be within a component space.
   */
  public static void updateNameMapForRowsData(MgrEditRow[] rows, String[] displayNames, BComponent containingComponent)
  {
    boolean updatedDisplayName = false;
    for (int i = 0; i < rows.length; i++)
    {
      // Entries are matched by index, so displayNames[i] is stored against the slot name of
      // rows[i] and displayNames needs at least as many entries as rows.
      TrendUtil.updateDisplayName(containingComponent, rows[i].getName(), displayNames[i]);
      updatedDisplayName = true;
    }
    // Sync runs only when at least one row was processed, so an empty array changes nothing; a
    // sync failure is logged at INFO and not rethrown.
    if (updatedDisplayName)
    {
      try
      {
        containingComponent.getComponentSpace().sync();
      }
      catch (Exception e)
      {
        Logger.getAnonymousLogger().log(Level.INFO, "Error updating display names.", e);
      }
    }
  }

  /**
   * Transfers all components (pointed to by the provided rows) to the provided component.
   * @param rowsToCommit Rows containing names, and target components of items that will be transfered under the provided component.
   * @param container The container that the rows will be marked to.
   * @throws Exception Thrown if something goes wrong while transferring rows.
   */
  public static void transferToTargetSpace(MgrEditRow[] rowsToCommit, BComponent container) throws Exception
  {
    String[] names = new String[rowsToCommit.length];
    BComponent[] values = new BComponent[rowsToCommit.length];

    for (int i = 0; i < rowsToCommit.length; i++)
    {
      names[i] = rowsToCommit[i].getName();
      values[i] = rowsToCommit[i].getTarget();
    }
    // The Mark pairs each component with the row name at the same index, and moveTo places them
    // under container with those names.
    Mark mark = new Mark(values, names);
    mark.moveTo(container, null);
  }
}
