/*
 * Provides the Workbench view on a TrendScheduleDeviceExt that discovers schedules and calendars
 * on the device and imports them as Niagara schedule components. The controller submits a
 * BDiscoverScheduleJob through the device extension and disables Discover until the learn object's
 * jobComplete turns it back on and loads the job's results, sorted by module number, into the
 * discovery table. Adding discoveries maps each one to a schedule type with toTypes and copies its
 * item type and number into the schedule's import extension with toRow. Every dialog is a
 * TrendScheduleMgrEdit, whose commit passes the rows to TrendScheduleUtil.addRowsToModel. The
 * colItemType and colItemNumber columns are shared by the model, the learn object and the edit
 * rows, and edit rows address them by the fixed indices 2 and 3.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.jobs.BDiscoveredModule;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.driver.ui.schedule.BScheduleImportManager;
import javax.baja.driver.ui.schedule.ScheduleImportController;
import javax.baja.driver.ui.schedule.ScheduleImportModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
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
 * 
 * Schedule Import Manager class
 * 
 */
@NiagaraType(
  agent =
    @AgentOn(
      types = {
        "TrendN4:TrendScheduleDeviceExt"
      }
    )
)

public class BTrendScheduleImportManager extends BScheduleImportManager
{
  /**
   * Returns the Type information of the BTrendScheduleImportManager.
   * @return The BTrendScheduleImportManager Type information.
   */
  public Type getType()
  {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BTrendScheduleImportManager.class);
  
  private static final int INT_3 = 3;
  private static final int INT_2 = 2;
  
  protected MgrModel makeModel()
  {
    return new TrendScheduleImportModel(this);
  }
  
  protected MgrController makeController()
  {
    return new TrendScheduleImportController(this);
  }
  
  @Override
  protected MgrLearn makeLearn()
  {
    return new TrendScheduleImportLearn(this);
  }

  // Table model for existing schedules: the inherited columns plus the import extension's item
  // type and item number columns.
  class TrendScheduleImportModel extends ScheduleImportModel
  {
    public TrendScheduleImportModel(BTrendScheduleImportManager importManager)
    {
      super(importManager);
    }

    protected MgrColumn[] makeColumns()
    {
      Array columns = new Array(MgrColumn.class);
      columns.addAll(super.makeColumns());
      columns.add(colItemType);
      columns.add(colItemNumber);
      // The id column from the inherited set is removed, so item type and number identify each row
      // instead.
      columns.remove(((ScheduleImportModel)getModel()).idCol);
      return (MgrColumn[])(MgrColumn[])columns.trim();
    }

    /**
     * These four types are offered by New, and toTypes falls back to all of them when a time
     * schedule reports an unrecognised data type.
     */
    public MgrTypeInfo[] getNewTypes()
    {
      return new MgrTypeInfo[] {MgrTypeInfo.make(BBooleanSchedule.TYPE),
                                MgrTypeInfo.make(BEnumSchedule.TYPE), 
                                MgrTypeInfo.make(BNumericSchedule.TYPE),
                                MgrTypeInfo.make(BCalendarSchedule.TYPE)};
    }
  }

  class TrendScheduleImportController extends ScheduleImportController
  {
    public TrendScheduleImportController(BTrendScheduleImportManager importManager)
    {
      super(importManager);
    }
    
    /**
     * Lock buttons while job runs.
     */
    public CommandArtifact doDiscover(Context cx) throws Exception
    {
      // Discover stays disabled and Cancel enabled until TrendScheduleImportLearn.jobComplete
      // reverses both.
      super.doDiscover(cx);

      discover.setEnabled(false);
      cancel.setEnabled(true);

      // The manager's current value must be the schedule device extension, otherwise this cast
      // throws ClassCastException.
      BTrendScheduleDeviceExt scheduleExt = (BTrendScheduleDeviceExt) getCurrentValue();
      BDiscoverScheduleJob scheduleJob = new BDiscoverScheduleJob();
      scheduleJob.setDeviceOrd(scheduleExt.getSlotPathOrd());
      // Setting the submitted job on the learn object is what later routes its completion to
      // jobComplete.
      getLearn().setJob(scheduleExt.submitScheduleDiscoveryJob(scheduleJob));

      return null;
    }
    
    /**
     * Create edit dialog for already discovered objects.
     */
    protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
    {

      // One row is built per discovery that has no matching existing component and maps to at
      // least one type. For example, three selected discoveries where one already exists give a
      // dialog with two rows.
      TrendScheduleMgrEdit edit = new TrendScheduleMgrEdit(getManager(), add.getLabel());
      boolean foundItemsToAdd = false;
      for (int i = 0; i < discovery.length; i++)
      {
        Object dis = discovery[i];
        if (BTrendScheduleImportManager.this.getLearn().getExisting(dis) != null)
        {
          continue;
        }
        
        MgrTypeInfo[] types = getManager().getLearn().toTypes(dis);
        if (types == null || types.length == 0)
        {
          continue;
        }
        
        MgrEditRow row = edit.addRow(dis, types);
        // Item type and number come from the device, so the user cannot change them in the dialog.
        row.getColumns()[ITEM_TYPE_COL_INDEX].setReadOnly();
        row.getColumns()[ITEM_NUM_COL_INDEX].setReadOnly();
        ((TrendScheduleImportLearn)getManager().getLearn()).toRow(dis, row, cx);
        
        foundItemsToAdd = true;
      }
      
      // When every discovery was skipped, no dialog opens and null is returned.
      return foundItemsToAdd ? edit.invoke(cx) : null;
    }
    
    /**
     * Create a dialog where user can select the import schedule type.
     */
    public MgrEdit promptForNew(Context cx)
      throws Exception
    {
      // Asks for a schedule type and a count, then builds that many rows of new instances of the
      // chosen type.
      MgrModel model = getManager().getModel();
      MgrTypeInfo[] types = model.getNewTypes();
      if (types == null)
      {
        BDialog.error(getManager(), "Must override MgrModel.getNewTypes()");
        return null;
      }
      MgrTypeInfo.markDuplicates(types);

      BListDropDown typeField = new BListDropDown();
      for (int i = 0; i < types.length; ++i)
      {
        typeField.getList().addItem(types[i].getIcon(), types[i]);
      }
      typeField.setSelectedIndex(0);

      // The count starts at 1 and is limited to the range 1 through the model's
      // getMaxNewInstances.
      BIntegerFE countField = new BIntegerFE();
      countField.loadValue(BInteger.make(1), 
                           BFacets.make("min", BInteger.make(1), "max", 
                                        BInteger.make(model.getMaxNewInstances()), "fieldWidth", 
                                        BInteger.make(3)));

      BGridPane grid = new BGridPane(2);
      grid.add(null, new BLabel(BTrendScheduleImportManager.lexicon.getText("add.type")));
      grid.add(null, typeField);
      grid.add(null, new BLabel(BTrendScheduleImportManager.lexicon.getText("add.count")));
      grid.add(null, countField);
      String title = newCommand.getLabel();

      // 3 = ok and cancel buttons, 2 = cancel pressed
      int r = BDialog.open(getManager(), title, grid, 3);
      if (r == 2)
      {
        return null;
      }
      MgrTypeInfo type = (MgrTypeInfo)typeField.getSelectedItem();
      // A count of 3 creates three separate new instances of the same type.
      int count = ((BInteger)countField.saveValue()).getInt();
      TrendScheduleMgrEdit edit = new TrendScheduleMgrEdit(getManager(), title);
      for (int i = 0; i < count; ++i)
      {
        // Rows have no discovery object. Columns 2 and 3 are the same positions as
        // ITEM_TYPE_COL_INDEX and ITEM_NUM_COL_INDEX.
        MgrEditRow row = edit.addRow(edit.openMakeRow(model.newInstance(type), null, types));
        row.getColumns()[2].setFlags(1);
        row.getColumns()[3].setFlags(1);
      }
      
      // The edit is returned without being invoked, unlike in doAdd and doEdit.
      return edit;
    }

    public CommandArtifact doEdit(Context cx)
      throws Exception
    {
      // With no selection, nothing opens and null is returned.
      BComponent[] selectedComponents = getSelectedComponents();
      if (selectedComponents.length == 0)
      {
        return null;
      }
      
      TrendScheduleMgrEdit edit = new TrendScheduleMgrEdit(getManager(), super.edit.getLabel());
      
      BComponent component = getManager().getTarget();

      for (int i = 0; i < selectedComponents.length; i++)
      {
        // The display name is looked up on the target's slot of the same name. If there is none,
        // the raw component name is used.
        String nameToUse = component.getDisplayName(component.getSlot(selectedComponents[i]
          .getName()), 
                                                    cx);
        if (nameToUse == null)
        {
          nameToUse = selectedComponents[i].getName();
        }
        
        // The name is escaped through TrendUtil before it becomes the row name; TrendScheduleUtil
        // later unescapes it when storing display names.
        nameToUse = TrendUtil.getEscapedDisplayName(nameToUse, true);
        edit.addRowWithName(selectedComponents[i], nameToUse);
      }

      // All rows start selected, so committing applies to each edited schedule.
      edit.setSelectAll(true);
      return edit.invoke(cx);
    }

  }
  
  // Discovery side of the manager: it defines the discovered-item columns, decides which schedule
  // type each item becomes, and fills new rows from the discovery.
  class TrendScheduleImportLearn extends MgrLearn
  {
    public TrendScheduleImportLearn(BTrendScheduleImportManager importManager)
    {
      super(importManager);
    }

    @Override
    public void toRow(Object inputObject, MgrEditRow mgrEditRow) throws Exception
    {
      // Delegates to the three-argument form with a null context.
      toRow(inputObject, mgrEditRow, null);
    }
    
    public BImage getIcon(Object discovery)
    {
      // Every discovery shows the same standard schedule icon.
      return iconImg;
    }

    protected MgrColumn[] makeColumns()
    {
      // The discovery table shows label, module type and module number of each BDiscoveredModule.
      return new MgrColumn[] {new MgrColumn.Prop(BDiscoveredModule.label, 1),
                              new MgrColumn.Prop(BDiscoveredModule.moduleType, 1),
                              new MgrColumn.Prop(BDiscoveredModule.moduleNumber, 1)};
    }
    
    public MgrTypeInfo[] toTypes(Object dis) throws Exception
    {
      // A discovered calendar always becomes a BCalendarSchedule. Any other object is cast to
      // BDiscoveredTimeSchedule, which throws for other classes.
      if (dis instanceof BDiscoveredCalendar)
      {
        return new MgrTypeInfo[] {MgrTypeInfo.make(BCalendarSchedule.TYPE)};
      }
      
      BDiscoveredTimeSchedule schedule = (BDiscoveredTimeSchedule)dis;
      // data type: 0 = boolean, 1 = enum, 2 = numeric
      switch (schedule.getDataType())
      {
        case 0:
          return new MgrTypeInfo[] {MgrTypeInfo.make(BBooleanSchedule.TYPE)};
        case 1:
          return new MgrTypeInfo[] {MgrTypeInfo.make(BEnumSchedule.TYPE)};
        case 2:
          return new MgrTypeInfo[] {MgrTypeInfo.make(BNumericSchedule.TYPE)};
        default:
          // For a data type outside 0 to 2, all four types from the model are offered.
          return getModel().getNewTypes();
      }
    }
    
    public void toRow(Object dis, MgrEditRow row, Context cx) throws Exception
    {
      // The row's target must be a schedule whose "ext" child is a BTrendScheduleImport; the
      // discovery's module number and type are copied into it.
      BDiscoveredModule entry = (BDiscoveredModule)dis;
      BAbstractSchedule schedule = (BAbstractSchedule)row.getTarget();
      BTrendScheduleImport imp = (BTrendScheduleImport)schedule.get("ext");
      imp.setItemNumber(entry.getModuleNumber());
      imp.setItemType(entry.getModuleType());
      // Only time schedules carry a state category; calendars leave it unchanged.
      if (entry instanceof BDiscoveredTimeSchedule)
      {
        imp.setStateCategory(((BDiscoveredTimeSchedule)entry).getStateCategory());
      }
      
      // The discovery's label becomes the proposed component name, and the two item columns show
      // the same values that were written to the extension.
      row.setDefaultName(entry.getLabel());
      row.setCell(colItemNumber, BInteger.make(entry.getModuleNumber()));
      row.setCell(colItemType, BString.make(entry.getModuleType()));
    }
    
    public boolean isMatchable(Object dis, BComponent db)
    {
      if (dis instanceof BDiscoveredCalendar)
      {
        return ((BDiscoveredCalendar)dis).is(db);
      }
      BDiscoveredTimeSchedule entry = (BDiscoveredTimeSchedule)dis;
      // The match decision is left to the discovery's own is() test against the component.
      return entry.is(db);
    }
    
    /**
     * Time schedules and calendars are compared through their own is(), and any other object is
     * never existing. An exception is logged and also counts as not existing, so the item is
     * offered for adding.
     */
    public boolean isExisting(Object discovery, BComponent component)
    {
      try
      {
        if (discovery instanceof BDiscoveredTimeSchedule)
        {
          return ((BDiscoveredTimeSchedule)discovery).is(component);
        }
        else if (!(discovery instanceof BDiscoveredCalendar))
        {
          return false;
        }
        else
        {
          return ((BDiscoveredCalendar)discovery).is(component); 
        }
      }
      catch (Exception e)
      { //Log error
        Logger.getAnonymousLogger().log(Level.INFO, "Error matching to existing object.", e);
        return false;
      }
    }

    @Override
    public void jobComplete(BJob job)
    {
      // The inherited completion handling runs first, then the buttons disabled in doDiscover are
      // restored and the results are loaded.
      super.jobComplete(job);
      
      getController().discover.setEnabled(true);
      getController().cancel.setEnabled(false);
      
      updateDiscoveryScheduleRows(job);
    }
  }
  
  // Edit dialog for this manager. Its rows keep the item columns read-only, and its commit hands
  // them to TrendScheduleUtil as an import.
  protected class TrendScheduleMgrEdit extends MgrEdit
  {
    public TrendScheduleMgrEdit(BAbstractManager manager, String title)
    {
      super(manager, title);
    }
    
    public MgrEditRow openMakeRow(BComponent target, Object discovery, MgrTypeInfo[] types) throws Exception
    {
      return new MgrEditRow(target, discovery, types);
    }
    
    /**
     * Add a new row to the edit dialog with custom name
     * 
     * @param target Target schedule object.
     * @param displayName Custom name.
     * @return The new edit row.
     * @throws Exception Exception can be thrown while adding new edit row.
     */
    public final MgrEditRow addRowWithName(BComponent target, String displayName) throws Exception
    {
      // The row is made without a discovery or type list, so only the existing target is edited.
      MgrEditRow newRow = this.makeRow(target, null, null);
      
      MgrEditRow result = addRow(newRow);
      
      result.getColumns()[ITEM_TYPE_COL_INDEX].setReadOnly();
      result.getColumns()[ITEM_NUM_COL_INDEX].setReadOnly();
      
      // The name is set after the row is added, which replaces any default name with the escaped
      // display name.
      result.setName(displayName);
      
      return result;
    }

    @Override
    public CommandArtifact commit() throws Exception
    {
      MgrEditRow[] rowsToCommit = getRows();
      // An empty dialog commits nothing.
      if (rowsToCommit.length == 0)
      {
        return null;
      }
      
      BTrendScheduleDeviceExt importExt = (BTrendScheduleDeviceExt) getManager().getTarget();
      
      if (importExt == null)
      {
        String exceptionMessage = "Could not locate schedule import device extension instance";
        throw new Exception(exceptionMessage);
      }
      
      // The final true selects import mode: duplicate checks against TrendScheduleImport and the
      // "_IMP" name suffix.
      TrendScheduleUtil.addRowsToModel(importExt, rowsToCommit, this.getManager(), 
                                       colItemType, colItemNumber, true);
      return null;
    }
  }
  
  /**
   * Update discovery rows in schedule import table.
   */
  public void updateDiscoveryScheduleRows(BComponent event)
  {
    try
    {
      // Completion of any other kind of job leaves the discovery table as it is.
      if (!(event instanceof BDiscoverScheduleJob))
      {
        return;
      }
      BDiscoverScheduleJob discoverScheduleJob = ((BDiscoverScheduleJob)event);
      // The result slots are loaded before their children are read, so the stream sees all
      // discovered modules.
      discoverScheduleJob.getResults().loadSlots();
      
      // Modules are ordered by ascending module number. For example, numbers 5, 1, 3 become the
      // rows 1, 3, 5.
      BDiscoveredModule[] rows = Arrays.stream(discoverScheduleJob.getResults()
                                                                  .getChildren(BDiscoveredModule.class))
                                       .sorted(Comparator.comparingInt(scheduleItem -> scheduleItem.getModuleNumber()))
                                       .toArray(BDiscoveredModule[]::new);
      
      // The sorted modules replace the roots of the discovery table.
      this.getLearn().updateRoots(rows);
    }
    catch (Exception e)
    {
      //Log error
      Logger.getAnonymousLogger().log(Level.INFO, "Error updating discovery rows.", e);
    }
  }
  
  // Provides the add.type and add.count labels. TrendScheduleUtil builds its own lexicon from this
  // same class.
  private static final Lexicon lexicon = Lexicon.make(BTrendScheduleImportManager.class);
  
  // Both item columns are instance fields, so the model, learn and edit of one manager share the
  // same column objects when reading and setting cells.
  private final MgrColumn colItemType = 
    new ScheduleImportModel.Ext(BTrendScheduleImport.itemType, 1);

  private final MgrColumn colItemNumber =
    new ScheduleImportModel.Ext(BTrendScheduleImport.itemNumber, 1);
  
  // Edit-row positions of the item type and item number columns, relied on by doAdd and
  // addRowWithName when making them read-only.
  private static final int ITEM_TYPE_COL_INDEX = 2;
  private static final int ITEM_NUM_COL_INDEX = 3;

  private static BImage iconImg = BImage.make(BIcon.std("schedule.png"));
}
