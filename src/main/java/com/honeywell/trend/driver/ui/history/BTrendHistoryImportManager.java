/*
 * Workbench manager view for the history imports under a Trend device's history extension. The
 * model appends Trend plot columns to the standard import columns. The controller runs discovery
 * as a job and opens the new, add and edit dialogs. The learn table turns each discovered plot
 * into a prefilled import row. The edit commits only rows whose plot number is not already
 * imported. When a discovery job completes, the learn reenables the buttons and the manager loads
 * the job's results, sorts them by module number and shows them.
 */
package com.honeywell.trend.driver.ui.history;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.history.BDiscoverHistoryImportsJob;
import com.honeywell.trend.driver.core.history.BDiscoveredHistory;
import com.honeywell.trend.driver.core.history.BTrendDeviceHistoryExt;
import com.honeywell.trend.driver.core.history.BTrendHistoryImport;
import com.honeywell.trend.driver.core.history.BTrendHistoryNetworkExt;
import com.honeywell.trend.driver.ui.util.TrendWbUtil;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.ui.history.ArchiveManagerController;
import javax.baja.driver.ui.history.ArchiveModel;
import javax.baja.driver.ui.history.BHistoryImportManager;
import javax.baja.driver.ui.history.ImportModel;
import javax.baja.gx.BImage;
import javax.baja.history.BHistoryId;
import javax.baja.job.BJob;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Manager for adding history imports under a device
 *
 */
@NiagaraType(agent = @AgentOn(types={"TrendN4:TrendDeviceHistoryExt"}))
public final class BTrendHistoryImportManager extends BHistoryImportManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendHistoryImportManager.class);

  // Supplies the record size column header and the texts of the add-result dialogs shown during
  // commit.
  private static final Lexicon lexiconWb = Lexicon.make(BTrendHistoryImportManager.class);

  // Import model whose table shows the standard import columns followed by the Trend-specific
  // columns held in cols.
  private class Model
    extends ImportModel
  {
    public Model(BTrendHistoryImportManager importManager)
    {
      super(importManager);
    }

    /**
     * The base columns come first and the eight entries of cols follow in their listed order; trim
     * returns an array sized to exactly what was added.
     */
    protected MgrColumn[] makeColumns()
    {
      Array colArray = new Array(MgrColumn.class);
      
      colArray.addAll(super.makeColumns());
      colArray.addAll(cols);

      return (MgrColumn[])colArray.trim();
    }

    /**
     * Only BTrendHistoryImport is offered, so the type drop-down in promptForNew has one entry,
     * and Learn.toTypes returns this same array for every discovery.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      return MgrTypeInfo.makeArray(BTrendHistoryImport.TYPE);
    }

    /**
     * After the base class creates the component, updateConfigOverrides is applied to it. Any
     * failure is logged at INFO and yields null instead of an exception, so promptForNew and
     * HistoryImportMgrEdit.addRow can receive a null component.
     */
    @Override
    public BComponent newInstance(MgrTypeInfo type) throws Exception
    {
      try
      {
        BTrendHistoryImport result = (BTrendHistoryImport)super.newInstance(type);
  
        result.updateConfigOverrides();
  
        return result;
      } catch (Exception e){
        Logger.getAnonymousLogger().log(Level.INFO, "Error creating new history import instance.", e);
        return null;
      }
    }
  }

  @Override
  protected ImportModel makeImportModel() { return new Model(this); }

  // Handles the manager's commands: it builds new rows, starts discovery jobs, adds rows from
  // discovery and renames selected imports.
  private class Controller
    extends ArchiveManagerController
  {
    Controller(BTrendHistoryImportManager manager)
    {
      super(manager);
    }

    /**
     * Prompts for the type and number of history imports to create.
     */
    public MgrEdit promptForNew(Context cx) throws Exception
    {
      // Builds a two-column grid holding a type drop-down and a count field, then creates count
      // fresh instances of the chosen type, each in its own row with no discovery object. For
      // example, a count of 3 yields three rows, each with a separate new component.
      MgrModel model = getManager().getModel();
      MgrTypeInfo[] types = model.getNewTypes();
      if (types == null) { BDialog.error(getManager(), "Must override MgrModel.getNewTypes()"); return null; }
      MgrTypeInfo.markDuplicates(types);

      BListDropDown typeField = new BListDropDown();
      for (int i=0; i < types.length; i++)
        typeField.getList().addItem(types[i].getIcon(), types[i]);
      // Preselecting the first entry means getSelectedItem returns a type whenever the list is not
      // empty.
      typeField.setSelectedIndex(0);

      // count field for creating multiple instances at a time
      BIntegerFE countField = new BIntegerFE();
      // The count starts at 1, and the facets bound it between 1 and the model's
      // getMaxNewInstances value.
      countField.loadValue(BInteger.make(1), 
                           BFacets.make("min", BInteger.make(1), 
                             "max", BInteger.make(model.getMaxNewInstances()),
                             "fieldWidth", BInteger.make(3)));

      BGridPane grid = new BGridPane(2);

      grid.add(null, new BLabel(lexicon.getText("add.type")));
      grid.add(null, typeField);

      grid.add(null, new BLabel(lexicon.getText("add.count")));
      grid.add(null, countField);

      String title = newCommand.getLabel();
      // 3 = ok and cancel buttons, 2 = cancel
      int r = BDialog.open(getManager(), title, grid, 3);
      if (r==2) return null;

      MgrTypeInfo type = (MgrTypeInfo)typeField.getSelectedItem();

      // The field returns a BInteger, and its int value sets how many rows the loop creates.
      int count = ((BInteger)countField.saveValue()).getInt();

      HistoryImportMgrEdit edit = new HistoryImportMgrEdit(getManager(), title);
      for (int i=0; i < count; i++)
      {
        BComponent newInstance = model.newInstance(type);
        MgrEditRow row = edit.openMakeRow(newInstance, null, types);
        edit.addRow(row).getColumns()[6].setFlags(1);
      }

      return edit;
    }

    /**
     * Calls the base discover first, then swaps the button states; they stay swapped until
     * Learn.jobComplete reverses them. The job receives the extension's slot path ord and is
     * submitted through the extension. The submitted job is handed to the learn so that its
     * completion reaches jobComplete. Returns null, so there is no command artifact to keep.
     */
    @Override
    public CommandArtifact doDiscover(Context context) throws Exception {
      super.doDiscover(context);
      
      // Disable the discover button and enable the cancel button
      discover.setEnabled(false);
      cancel.setEnabled(true);
      
      BTrendDeviceHistoryExt historyExt = (BTrendDeviceHistoryExt) BTrendHistoryImportManager.this.getCurrentValue();
      
      // Run the discovery in a job
      BDiscoverHistoryImportsJob importJob = new BDiscoverHistoryImportsJob();
      importJob.setDeviceOrd(historyExt.getSlotPathOrd());
      BTrendHistoryImportManager.this.getLearn().setJob(historyExt.submitHistoryImportDiscoveryJob(importJob));
      
      return null;
    }
    
    /**
     * Passing true to manageAddRow adds the selected discovery rows even if imports for them
     * already exist; commit later drops plot numbers that are already present. The dialog is
     * invoked only when at least one row was added; otherwise null is returned.
     */
    protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
    {
      HistoryImportMgrEdit edit = new HistoryImportMgrEdit(getManager(), add.getLabel());
      // Opt to add the selected rows no matter what
      // Care about duplications will be handled in commit
      boolean dataToAdd = TrendWbUtil.manageAddRow(discovery, edit, getManager(), true);
      
      return dataToAdd ? edit.invoke(cx) : null;
    }
    
    @Override
    public CommandArtifact doEdit(Context cx) throws Exception
    {
      BComponent[] sel = getSelectedComponents();
      if (sel.length == 0) return null;
      
      // Leases the selected components so their current slot values are loaded before rows are
      // built from them.
      BComponent.lease(sel, 3, 100L);

      HistoryImportMgrEdit edit = new HistoryImportMgrEdit(getManager(), super.edit.getLabel());
      for (int i = 0; i < sel.length; i++)
      {
        // Parentheses are stripped before the slot is looked up on the target, so a name like
        // "a(b)" is searched as "ab". The display name found is then escaped through TrendUtil
        // before it becomes the row name.
        String name = sel[i].getName().replace(")","").replace("(","");
        String escape = name;
        String nameToUse = getManager().getTarget().getDisplayName(getManager().getTarget().getSlot(escape), cx);
        
        if(nameToUse == null){
          nameToUse = name;
        }
        nameToUse = TrendUtil.getEscapedDisplayName(nameToUse, true);
        
        // Add the row with the display name as the new name
        edit.addRowWithName(sel[i], (String) nameToUse);
      }
      
      // Every row starts selected, so the whole selection is edited together.
      edit.setSelectAll(true);
      
      return edit.invoke(cx);
    }
  }

  // Discovery table: it shows the results of the discovery job and converts a chosen entry into a
  // new import row.
  private class Learn
    extends MgrLearn
  {
    Learn(BTrendHistoryImportManager mgr)
    {
      super(mgr);
    }
    
    /**
     * Columns of the discovery table: point reference, label, plot capacity, and precision shown
     * under the record size header.
     */
    protected MgrColumn[] makeColumns()
    { 
      return new MgrColumn[]
      { 
        new MgrColumn.Prop(BDiscoveredHistory.pointReference, 4), 
        new MgrColumn.Prop(BDiscoveredHistory.label, 4), 
        new MgrColumn.Prop(BDiscoveredHistory.plotCapacity, 4), 
        new MgrColumn.Prop(lexiconWb.get("HistoryManager.RecordSize"), BDiscoveredHistory.precision, 4),
      };
    }
    
    /**
     * Every discovery entry shows the same history import icon, whatever its content.
     */
    public BImage getIcon(Object discovery)
    {
      return BImage.make(BIcon.make("module://driver/com/tridium/driver/ui/history/importHistory.png"));
    }
    
    // match mount to table row
    public boolean isMatchable(Object dis, BComponent db)
    {
      BDiscoveredHistory entry = (BDiscoveredHistory)dis;
      return entry.is(db);
    }
    
    @Override
    public MgrTypeInfo[] toTypes(Object dis)
    {
      return BTrendHistoryImportManager.this.getModel().getNewTypes();
    }

    @Override
    public void toRow(Object dis, MgrEditRow row) throws Exception
    {
      // Delegates to the three-argument form with no context.
      toRow(dis, row, null);
    }
    
    /**
     * Prefills a new import row from one discovered plot. The default name is the label with
     * spaces removed and then slot-escaped, so "Zone Temp" becomes "ZoneTemp". The history id
     * combines the formatted device name with the entry's formatted name. A trigger interval is
     * set only when the entry asks for one. The remaining Trend columns are then copied from the
     * entry.
     */
    public void toRow(Object dis, MgrEditRow row, Context cx) throws Exception
    {
      ArchiveModel model = (ArchiveModel)getManager().getModel();
      BDiscoveredHistory entry = (BDiscoveredHistory)dis;
      String historyName = entry.getLabel();
      historyName = SlotPath.escape(TextUtil.replace(historyName, " ", ""));

      // set default label model
      row.setDefaultName(historyName);

      BTrendDeviceHistoryExt historyExt = (BTrendDeviceHistoryExt) BTrendHistoryImportManager.this.getCurrentValue();
      // The cast requires the extension's parent to be a BTrendDevice; the device found is also
      // needed to look up the network's history extension for the trigger interval.
      device = (BTrendDevice)historyExt.getParent();

      BTrendNetwork network = TrendUtil.getTrendNetwork(device);
      BTrendHistoryNetworkExt networkExt = (BTrendHistoryNetworkExt)network.getHistoryNetworkExt();
      
      // set default id model
      BHistoryId histId = BHistoryId.make(BDiscoveredHistory.formatDeviceNameForHistoryId(device), 
          entry.getFormatedName());
      // idCol and timeCol come from the base ArchiveModel, so the id and trigger cells land in the
      // standard import columns.
      row.setCell(model.idCol, histId);
      
      // set default trigger model
      if(entry.shouldConfigureTriggerInterval()){
        row.setCell(model.timeCol, entry.getSuggestedIntervalTrigger(networkExt));
      }
      
      // Set any extra columns
      row.setCell(colPlotInterval, entry.getPlotInterval());

      // The entry's module number becomes the plot number cell, which commit later parses as an
      // integer to detect duplicates and to build slot names.
      row.setCell(colPlotNumber, BInteger.make(entry.getModuleNumber()));

      row.setCell(colPlotSource, BString.make(entry.getSourceModule()));

      row.setCell(colPlotCapacity, BInteger.make(entry.getPlotCapacity()));

      row.setCell(colPlotPrecision, BInteger.make(entry.getPrecision()));

      row.setCell(colFacets, BFacets.make(entry.getFacets()));
    }
    
    /**
     * Any failure while matching is logged and reported as not existing, so the entry still shows
     * as available to add.
     */
    public boolean isExisting(Object discovery, BComponent component)
    {
      try
      {
        BDiscoveredHistory entry = (BDiscoveredHistory)discovery;

        return entry.is(component);
      } catch (Exception e){
        Logger.getAnonymousLogger().log(Level.INFO, "Error matching to existing history import.", e);
        return false;
      }
    }
    
    /**
     * The base handling runs first, then the buttons are put back to the state they had before
     * doDiscover, and the results are reloaded into the table.
     */
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      // Reset the buttons
      BTrendHistoryImportManager.this.getController().discover.setEnabled(true);
      BTrendHistoryImportManager.this.getController().cancel.setEnabled(false);
      // Update the table
      updateDiscoveryRows(job);
    }
  }
  
    // Edit dialog that does its own commit: it adds only new plot numbers, names new slots after
    // the plot number and records display names.
    private class HistoryImportMgrEdit
      extends MgrEdit
    {
      public HistoryImportMgrEdit(BAbstractManager manager, String title)
      {
        super(manager, title);
      }
    
      /**
       * Creates a new import from the first type and attaches the discovery to the row; types must
       * hold at least one entry.
       */
      public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types) throws Exception
      {
        BTrendHistoryImport historyImport = (BTrendHistoryImport)getManager().getModel().newInstance(types[0]);
        return addRow(openMakeRow(historyImport, discovery, types));
      }
      
      /**
       * Create a new row for the given target and discovery and type info.
       */
      protected MgrEditRow makeRow(BComponent target, Object discovery, MgrTypeInfo[] types)
        throws Exception
      {
        return new MgrEditRow(target, discovery, types);
      }
      
      // open the target row
      public MgrEditRow openMakeRow(BComponent target, Object discovery, MgrTypeInfo[] types)
        throws Exception
      {
        BDiscoveredHistory discoveryData = (BDiscoveredHistory)discovery;
        return new MgrEditRow(target, discoveryData, types);
      }
      
      // add the target row
      public final MgrEditRow addRowWithName(BComponent target, String displayName) throws Exception
      {
        MgrEditRow newRow = makeRow(target, null, null);

        MgrEditRow result = addRow(newRow);

        // columns 6 and 7 are not editable
        result.getColumns()[6].setReadOnly();
        result.getColumns()[7].setReadOnly();
        
        result.setName(displayName);
        
        return result;
      }
      
      /**
       * An empty dialog commits nothing, and a missing target component is reported as an
       * exception; all actual adding happens in addRowsToModel.
       */
      public CommandArtifact commit() throws Exception
      {
        MgrEditRow[] rowsToCommit = getRows();
        if(rowsToCommit.length == 0){
          return null;
        }
        
        BComponent historyDeviceExt = getManager().getTarget();
        if (historyDeviceExt == null) {
          throw new Exception("Could not find Trend History Device Ext.");
        }
        
        // Handle adding to the model here on commit
        addRowsToModel(historyDeviceExt, rowsToCommit);
        
        return null; // we did it ourselves
      }
        
        private void addRowsToModel(BComponent historyDeviceExt, MgrEditRow[] rowsToCommit) {
          try {
            // The add or edit mode is read from the first row's edit, which is valid because
            // commit returns early when there are no rows.
            boolean isEdit = rowsToCommit[0].getEdit().isEdit();
            
            // Only add items that don't already exist in the history import folder
            List<Integer> historiesNotExist = findDuplicateHistories(historyDeviceExt,
                rowsToCommit, isEdit);
            
            // Only when adding does the user get told: nothing is committed when every plot number
            // already exists, and a notice is shown when only some rows will be added.
            if(!isEdit){
              // Tell the user when nothing or only part is added
              if (historiesNotExist.isEmpty()){
                BDialog.info(BTrendHistoryImportManager.this.getWbShell(), lexiconWb.getText("HistoryManager.Add"),
                    lexiconWb.getText("HistoryManager.NoHistory.ToAdd"));
                return;
              } else if (historiesNotExist.size() != rowsToCommit.length) {
                BDialog.info(BTrendHistoryImportManager.this.getWbShell(), lexiconWb.getText("HistoryManager.Add"),
                lexiconWb.getText("HistoryManager.AddHistory.SkipIfExist"));
              }
            }
            
            MgrEditRow[] rowsNeedsToBeAdded = new MgrEditRow[historiesNotExist.size()];

            // Display names
            String[] displayNamesMap = new String[historiesNotExist.size()];
           
            
            // All kept rows are committed inside one transaction on the extension, which is ended
            // after the loop.
            Context tx = Transaction.start(historyDeviceExt, null);
            int newIndex = 0;
            for(int i = 0; i < rowsToCommit.length; i++){
              // A row is kept when the integer text of its plot number cell is in the kept list;
              // that cell must therefore hold a parsable integer. When adding, each kept plot number
              // is taken by the first row that has it.
              int plotNumber = Integer.parseInt(rowsToCommit[i].getCell(colPlotNumber).toString());
              if(isEdit ? historiesNotExist.contains(plotNumber) : historiesNotExist.remove(Integer.valueOf(plotNumber))){
                String name = rowsToCommit[i].getName();
                // The user's name is unescaped and saved before the row is renamed, at the same
                // index as its row, so each display name stays paired with its row.
                displayNamesMap[newIndex] = SlotPath.unescape(name);
                
                // Mounted rows, as in edit, keep their existing slot name. Unmounted rows are
                // named from "P" and the plot number through TrendUtil.formSlotName with width 4.
                if(rowsToCommit[i].getTarget().isMounted()){
                  rowsToCommit[i].setName(rowsToCommit[i].getTarget().getName());
                } else {
                  rowsToCommit[i].setName(TrendUtil.formSlotName("P",
                      Integer.parseInt(rowsToCommit[i].getCell(colPlotNumber).toString()), 4));
                }

                rowsNeedsToBeAdded[newIndex] = rowsToCommit[i];
                rowsNeedsToBeAdded[newIndex].commit(tx);
                newIndex++;
              }
            }
            
            Transaction.end(historyDeviceExt, tx);
            
            // Records each committed row's saved display name against the extension.
            TrendWbUtil.updateNameMapForRowsData(rowsNeedsToBeAdded, displayNamesMap,
                historyDeviceExt);
            
            // The first row decides for the whole batch whether the components still need moving
            // into the extension, which assumes that every row in one commit shares the same
            // mounted state.
            boolean needAdd = !rowsNeedsToBeAdded[0].getTarget().isMounted();
            if(needAdd){
             TrendWbUtil.transferToTargetSpace(rowsNeedsToBeAdded, historyDeviceExt);
            }
          } catch (Exception e){
            Logger.getAnonymousLogger().log(Level.INFO, "Error adding rows to model.", e);
            throw new IllegalStateException("Error adding rows to model.", e);
          }
        }
        
        /**
         * Returns the plot numbers to keep rather than the duplicates. It starts from every row's
         * plot number (each distinct one once when adding), and when adding it removes each plot
         * number already used by an existing
         * BTrendHistoryImport child. For example, rows 1, 2, 3 with an existing import on plot 2
         * give [1, 3]. In edit mode every row is kept, and a target that is not a Trend history
         * extension gives an empty list.
         */
        private List<Integer> findDuplicateHistories(BComponent deviceHistoryExt,
            MgrEditRow[] rowsToBeAdded, boolean isEdit) {
          List<Integer> output = new ArrayList<>();
          
          if (!(deviceHistoryExt instanceof BTrendDeviceHistoryExt)) {
            return output;
          }
          
          // Loop over all new histories to add
          for (int index = 0; index < rowsToBeAdded.length; index++) {
            int plotNumber = Integer.parseInt(rowsToBeAdded[index].getCell(colPlotNumber).toString());
            if (isEdit || !output.contains(plotNumber)) {
              output.add(plotNumber);
            }
          }
          
          if(!isEdit){
            // Leasing loads the extension's children before getChildren reads the existing
            // imports.
            deviceHistoryExt.lease(1);
            BTrendHistoryImport[] historyImports = deviceHistoryExt.getChildren(BTrendHistoryImport.class);
            for (BTrendHistoryImport historyImport : historyImports) {
              int plotNumber = historyImport.getPlotNumber();
              if (output.contains(plotNumber)) {
                // Integer.valueOf makes this a removal by value, not by index, and it removes only
                // the first matching entry.
                output.remove(Integer.valueOf(plotNumber));
              }
            }
          }
          
          return output;
        }
    }
    
  
  // Callback that is fired at job complete
  private void updateDiscoveryRows(BComponent event)
  {
    try {
      // Jobs other than the history discovery job are ignored.
      if(!(event instanceof BDiscoverHistoryImportsJob)){
        return;
      }
      
      BDiscoverHistoryImportsJob historyJob = (BDiscoverHistoryImportsJob)event;
      
      // The result slots are loaded and leased before reading, so the children are current when
      // the table is filled.
      historyJob.getResults().loadSlots();
      historyJob.lease(5, 100L);
      
      // Sort by plot number
      BDiscoveredHistory[] rows = Arrays.stream(historyJob.getResults().getChildren(BDiscoveredHistory.class))
          .sorted(Comparator.comparingInt(historyItem -> historyItem.getModuleNumber()))
          .toArray(BDiscoveredHistory[]::new);

      // Sorted ascending by module number, so results 5, 1, 3 appear as 1, 3, 5.
      getLearn().updateRoots(rows);
    } catch (Exception e){
      Logger.getAnonymousLogger().log(Level.INFO, "Error updating discovery table rows.", e);
    }
  }
  
  @Override
  public MgrController makeController() { return new Controller(this); }
  
  @Override
  public MgrLearn makeLearn() { return new Learn(this); }
  
  // These column fields are shared by the model's columns, the learn's toRow and the commit, which
  // reads colPlotNumber from each row.
  private MgrColumn colPlotInterval = new MgrColumn.Prop(BTrendHistoryImport.plotInterval, 1);
  private MgrColumn colPlotNumber = new MgrColumn.Prop(BTrendHistoryImport.plotNumber, 1);
  private MgrColumn colPlotSource = new MgrColumn.Prop(BTrendHistoryImport.plotSource, 1);
  private MgrColumn colPlotCapacity = new MgrColumn.Prop(BTrendHistoryImport.plotCapacity, 1);
  private MgrColumn colPlotPrecision = new MgrColumn.Prop(lexiconWb.get("HistoryManager.RecordSize"), 
      BTrendHistoryImport.precision, 1);
  private MgrColumn colFacets = new MgrColumn.PropPath(new Property[] { BTrendHistoryImport.pointFacets }, 3);
  private MgrColumn colOnDemandEnabled = new MgrColumn.Prop(BTrendHistoryImport.onDemandPollEnabled, 1);
  private MgrColumn colOnDemandPollRate = new MgrColumn.Prop(BTrendHistoryImport.onDemandPollFrequency, 1);
  
  // This order sets the order of the Trend columns after the standard import columns.
  private MgrColumn[] cols = new MgrColumn[]
  {
    colPlotNumber,
    colPlotSource,
    colPlotInterval,
    colPlotCapacity,
    colPlotPrecision,
    colFacets,
    colOnDemandEnabled,
    colOnDemandPollRate
  };

  /** Provides access to NLS-enabled strings used by this class. */
  private static final Lexicon lexicon = Lexicon.make(BTrendHistoryImportManager.class);
  
  // Assigned in toRow from the history extension's parent each time a discovery row is converted.
  private BTrendDevice device;
}
