/*
 * Provides the Workbench manager view for a BTrendNetwork, listing its BTrendSystem children with
 * name, trendSystemId, siteGuid and timezone columns. TrendSystemModel limits the table and the
 * New command to BTrendSystem, TrendSystemController builds an edit dialog from the selected rows,
 * and SystemMgrEdit commits that dialog. On commit every row is saved inside one transaction on
 * the network, display names are written afterwards, and components not yet mounted are then moved
 * under the network.
 */
package com.honeywell.trend.driver.ui.system;

import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;
import com.honeywell.trend.driver.ui.util.TrendWbUtil;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

@NiagaraType(agent = @AgentOn(types="TrendN4:TrendNetwork"))
public class BTrendSystemManager extends BAbstractManager
{
  public Type getType() { return TYPE; }

  static public final Type TYPE = Sys.loadType(BTrendSystemManager.class);

  protected MgrLearn makeLearn() {
    return super.makeLearn();
  }

  protected MgrModel makeModel()
  {
    return new TrendSystemModel(this);
  }

  protected MgrController makeController()
  {
    return new TrendSystemController(this);
  }

  private class TrendSystemModel extends MgrModel
  {
    public TrendSystemModel(BAbstractManager manager)
    {
      super(manager);
    }

    /**
     * Offering only BTrendSystem keeps the New command from creating any other type, matching
     * getIncludeTypes, which filters the listed children to the same type.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      return new MgrTypeInfo[] {MgrTypeInfo.make(BTrendSystem.TYPE)};
    }

    public Type[] getIncludeTypes() {
      return new Type[] {BTrendSystem.TYPE};

    }

    protected MgrColumn[] makeColumns() {
      Array colArray = new Array(MgrColumn.class);
      colArray.addAll(columns);
      return (MgrColumn[])((MgrColumn[])colArray.trim());
    }
  }

  private MgrColumn colName = new MgrColumn.Name();
  private MgrColumn trendSystemId = new MgrColumn.Prop(BTrendSystem.trendSystemId, 5);
  private MgrColumn trendSystemGUID = new MgrColumn.Prop(BTrendSystem.siteGuid, 5);
  private MgrColumn trendSystemTimeZone = new MgrColumn.Prop(BTrendSystem.timezone, 1);
  /**
   * The array order is the table's column order, and commit reads cells through these same column
   * objects, so colName and trendSystemId must stay in it.
   */
  private MgrColumn[] columns = {this.colName, this.trendSystemId, this.trendSystemGUID, this.trendSystemTimeZone };

  private class TrendSystemController extends MgrController
  {
    public TrendSystemController(BAbstractManager manager)
    {
      super(manager);
    }

    protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
    {
      return super.doAdd(discovery, cx);
    }

    /**
     * Returns null without a dialog when nothing is selected; otherwise each selected component
     * becomes one row whose name cell starts from its display name rather than its slot name.
     */
    public CommandArtifact doEdit(Context cx) throws Exception
    {
      BComponent[] selectedItems = getSelectedComponents();
      if (selectedItems.length == 0) return null;

      // create the edit dialog
      SystemMgrEdit editMgrEdit = new SystemMgrEdit(getManager(), this.edit.getLabel());

      for (int i = 0; i < selectedItems.length; ++i) {
        // The display name is looked up on the network's slot for the component, falling back to
        // the raw slot name when none is set.
        String nameToUse = getManager().getTarget().getDisplayName(getManager().getTarget().getSlot(selectedItems[i].getName()), cx);
        if (nameToUse == null) {
          nameToUse = selectedItems[i].getName();
        }
        //When editing in the sites manager, the site id is included in the display name within the site manager,
        //but we never want to show this to the user. We only want their custom name, so strip the site id.
        if (nameToUse.matches("[(](SITE)[0-9][0-9][0-9][0-9][0-9][)][ ](.)*")) {
          // The prefix is exactly eleven characters, so "(SITE00042) Boiler House" becomes "
          // Boiler House" and then "Boiler House" after trimming.
          nameToUse = nameToUse.substring("(SITE00000)".length()).trim();
        }
        editMgrEdit.addRowWithName(selectedItems[i], nameToUse);
      }
      editMgrEdit.setSelectAll(true);
      return editMgrEdit.invoke(cx);
    }
  }

  private class SystemMgrEdit extends MgrEdit {

    public SystemMgrEdit(BAbstractManager manager, String title) {
      super(manager, title);
    }

    protected void addRowWithName(BComponent target, String displayName) throws Exception {
      MgrEditRow newRow = this.makeRow(target, null, null);
      MgrEditRow result = this.addRow(newRow);
      result.setName(displayName); //Set name after adding so it isn't overwritten.
    }

    /**
     * Nothing is written when the dialog has no rows; otherwise the manager target is cast to the
     * BTrendNetwork that owns the systems.
     */
    public CommandArtifact commit() throws Exception {
      MgrEditRow[] rowsToCommit = this.getRows();
      if (rowsToCommit.length == 0) {
        return null;
      }
      BTrendNetwork network = (BTrendNetwork) this.getManager().getTarget();

      if (network == null) {
        throw new Exception("Could not find Trend Network.");
      }
      addRowsToModel(network, rowsToCommit);
      return null;
    }

    private void addRowsToModel(BTrendNetwork network, MgrEditRow[] rows) throws Exception {
      // Only the first row decides the mode, so every row in one commit is handled the same way.
      boolean isEdit = rows[0].getEdit().isEdit(); //If we are editing an existing site (name), or adding new ones.
      String[] displayNamesMap = new String[rows.length];
      String systemName, name;
      int systemId;
      Context tx = Transaction.start(network, null);
      for (int index = 0; index < rows.length; ++index)
      {
        systemName = rows[index].getCell(BTrendSystemManager.this.colName).toString();
        // The id cell is parsed as a decimal integer; a non-numeric value throws
        // NumberFormatException and stops the commit.
        systemId = Integer.parseInt(rows[index].getCell(BTrendSystemManager.this.trendSystemId).toString());
        // In edit mode the slot is renamed to the id-based form and the typed name survives only
        // in the display name: id 42 and name Boiler give slot SITE00042 and display name
        // "(SITE00042) Boiler". New rows keep the typed name for both.
        if (isEdit)
        {
          name = formSystemSlotName(systemId);
          displayNamesMap[index] = formSystemDisplayName(name, systemName);
          rows[index].setName(name);
        }
        else
        {
          displayNamesMap[index] = systemName;
          rows[index].setName(systemName);
        }
        rows[index].commit(tx);
      }
      Transaction.end(network, tx);
      // Display names are written after the transaction ends, keyed by the final slot names the
      // rows now hold.
      updateDisplayNames(network, rows, displayNamesMap);
      // Only the first row's mount state is checked: components from the New command are not yet
      // in the network, so the whole batch is moved under it.
      boolean needAdd = !(rows[0].getTarget().isMounted());
      if (needAdd)
      {
        TrendWbUtil.transferToTargetSpace(rows, network);
      }
    }

    /**
     * Zero-pads the id to five digits, so 7 gives SITE00007; ids outside 0 to 99999 are rejected
     * with a RuntimeException.
     */
    private String formSystemSlotName(int systemId)
    {
      if ((systemId < 0) || (systemId > 99999))
      {
        throw new RuntimeException("Invalid Site ID to be formatted outside of valid range 0 - 99999");
      }
      return "SITE" + TextUtil.padZeros(String.valueOf(systemId), 5);
    }

    /**
     * The name is unescaped from slot-path form, re-escaped by DisplayNameUtils and appended after
     * the bracketed slot name, producing the prefix doEdit strips when the dialog reopens.
     */
    private String formSystemDisplayName(String slotName, String name)
    {
      StringBuilder builder = new StringBuilder();
      builder.append("(").append(slotName).append(") ").
        append(DisplayNameUtils.getEscapedDisplayName(SlotPath.unescape(name), false));
      return builder.toString();
    }

    /**
     * displayNames must be index-aligned with rowsToCommit.
     */
    private void updateDisplayNames(BTrendNetwork network, MgrEditRow[] rowsToCommit, String[] displayNames)
    {
      for (int i = 0; i < rowsToCommit.length; i++)
      {
        DisplayNameUtils.updateDisplayName(network, rowsToCommit[i].getName(), displayNames[i]);
      }
    }

  }
  private static final String NUMBER_PATTERN = "[(](SITE)[0-9][0-9][0-9][0-9][0-9][)][ ](.)*";

}
