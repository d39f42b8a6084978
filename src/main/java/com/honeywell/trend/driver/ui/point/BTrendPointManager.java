/*
 * Provides the Workbench point manager for Trend points that sit under a point device extension or
 * a point folder. Model defines the shared column set and builds new control points that carry a
 * Trend proxy extension. Controller runs the drop, new, edit, discover and add commands. Each of
 * these fills a CustomisedMgrEdit, whose commit keeps only item references the device does not
 * already have, then names, commits and mounts those rows in one transaction. Learn turns the
 * results of a BDiscoverPointsJob into discovery rows and offers point types in an order chosen by
 * each point's value data type.
 */
package com.honeywell.trend.driver.ui.point;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.jobs.BDiscoveredModule;
import com.honeywell.trend.driver.core.point.BDiscoverPointsJob;
import com.honeywell.trend.driver.core.point.BDiscoveredPoint;
import com.honeywell.trend.driver.core.point.BTrendPointDeviceExt;
import com.honeywell.trend.driver.core.point.BTrendPointFolder;
import com.honeywell.trend.driver.core.point.BTrendProxyExt;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;
import com.honeywell.trend.driver.ui.util.TrendWbUtil;
import com.tridium.data.BDataRow;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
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
import javax.baja.ui.MouseCursor;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * PointManager handles the discovery, learn, and bulk editing of points.
 *
 *
 */
@NiagaraType
(
  agent = @AgentOn(
    types = { "TrendN4:TrendPointDeviceExt", "TrendN4:TrendPointFolder"}))
public final class BTrendPointManager
  extends BPointManager
{
  @Override
  public Type getType()
  {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BTrendPointManager.class);
 
  // Factory hooks that hand the framework this manager's inner Model, Controller and Learn, so all
  // three can use the outer fields such as cols, lexicon and the column constants.
  protected MgrModel makeModel()
  {
    return new Model(this);
  }

  @Override
  protected MgrController makeController()
  {
    return new Controller(this);
  }  

  @Override
  protected MgrLearn makeLearn() 
  { 
    return new Learn(this); 
  } 

  // Supplies the table columns and builds the component for each row made by the new command.
  private class Model
    extends PointModel
  {
    Model(BPointManager manager)
    {   
      super(manager);
    }

    @Override
    protected MgrColumn[] makeColumns()
    {
      // Returns a copy of the shared cols array, so a caller that rearranges the returned array
      // leaves cols unchanged; the MgrColumn objects themselves are still shared.
      return Arrays.copyOf(cols, cols.length);
    }
    
    @Override
    public BComponent newInstance(MgrTypeInfo type) 
      throws Exception 
    { 
      BComponent newInstance = type.newInstance();
      // No folder is passed, so setup depends only on the instance's own type.
      setupNewInstance(newInstance,null);
      return newInstance;
    }
    
    /**
     * Control points get a fresh BTrendProxyExt whose item reference starts as "USR", and their
     * icon comes from that reference; any other component type gets a null icon value. The "icon"
     * slot added here is the one that openMakeRow, formName and toRow later overwrite.
     */
    private void setupNewInstance(BComponent newInstance, BTrendPointFolder folder)
    {
      BIcon icon = null;
      if(newInstance instanceof BControlPoint)
      {
        BControlPoint point = (BControlPoint)newInstance;
        BTrendProxyExt proxyExt = new BTrendProxyExt();
        proxyExt.setTrendItemReference("USR");
        point.setProxyExt(proxyExt);
        icon = TrendUtil.getIconForModuleType(proxyExt.getTrendItemReference());
      }
      if(newInstance != null)
      {
        newInstance.add("icon", icon, 5);
      }
    }
  }  

  // Handles the manager's commands; every edit dialog it opens is a CustomisedMgrEdit, so all
  // commits go through addRowsToModel.
  private class Controller
    extends PointController
  {
    Controller(BTrendPointManager manager)
    {
      super(manager); 
    }
    @Override
    public CommandArtifact drop(BMgrTable table, TransferContext cx) 
      throws Exception
    {
      // Only a string drop whose payload begins with "dragFromLearn:" is checked; any other drop
      // goes straight to the default handling.
      String data = cx.getEnvelope().getData(TransferFormat.string).toString();
      if (data != null && data.startsWith("dragFromLearn:"))
      {
         Object[] selections = table.getManager().getLearn().getTable().getSelectedObjects();
         for(Object o: selections)
         {
           if(o instanceof BDiscoveredPoint)
           {
             BDiscoveredPoint point = (BDiscoveredPoint)o;
             // A single structured or array parameter among the selected discovered points rejects
             // the whole drop with an error dialog, and none of the selection is added.
             if(point.getValueDataType() == ParameterValueType.STRUCTURED.getOrdinal() 
               || point.getValueDataType() == ParameterValueType.ARRAY.getOrdinal())
             {
               BDialog.error(getManager(), lexicon.get("PointManager.UnsupportedParameterTypes"));
               return null;
             }
           }
         }
      }
      return super.drop(table,cx);
    }
    
    /**
     * Shows a dialog with a type drop-down and a count field limited to between 1 and the model's
     * maximum number of new instances. On OK it builds one row per requested instance of the
     * chosen type; for example, count 3 with a numeric writable type gives three new numeric
     * writable rows in one edit dialog.
     */
    public MgrEdit promptForNew(Context cx) 
      throws Exception
    {
      MgrModel model = getManager().getModel();

      MgrTypeInfo[] types = model.getNewTypes();
      if (types == null)
      {
        BDialog.error(getManager(), "Must override MgrModel.getNewTypes()");
        return null;
      }
      MgrTypeInfo.markDuplicates(types);

      // choose type
      BListDropDown typeField = new BListDropDown();
      // Each drop-down item is the MgrTypeInfo itself, so getSelectedItem later casts straight
      // back to it.
      for (int i = 0; i < types.length; ++i)
        typeField.getList().addItem(types[i].getIcon(), types[i]);
      // The first offered type is preselected, so the order of getNewTypes sets the default.
      typeField.setSelectedIndex(0);

      // choose n
      BIntegerFE countField = new BIntegerFE();
      countField.loadValue(
        BInteger.make(1), 
        BFacets.make(
          "min", BInteger.make(1),
          "max", BInteger.make(model.getMaxNewInstances()),
          "fieldWidth", BInteger.make(3)
        ));
      
      // layout
      BGridPane grid = new BGridPane(2);
      grid.add(null, new BLabel(lexicon.getText("add.type")));
      grid.add(null, typeField);
      grid.add(null, new BLabel(lexicon.getText("add.count")));
      grid.add(null, countField);
      
      String title = newCommand.getLabel();

      // prompt (3 = ok/cancel buttons, 2 = cancel result)
      int r = BDialog.open(
        getManager(),
        title,
        grid, 
        3);
      if(r == 2)
      {
        return null;
      }

      // get selections, forming edit 
      MgrTypeInfo type = (MgrTypeInfo)typeField.getSelectedItem();
      int count = ((BInteger)countField.saveValue()).getInt();      
      CustomisedMgrEdit edit = new CustomisedMgrEdit(getManager(), title);
      for(int i=0; i<count; ++i)
      {
        // Discovery is null, so openMakeRow leaves the icon chosen by setupNewInstance alone; the
        // third column of every new row then gets flag value 1.
        edit.addRow(edit.openMakeRow(model.newInstance(type), null, types))
          .getColumns()[2].setFlags(1);
      }
      return edit;
    }
    
  /**
   * Offers the eight standard point kinds, each read-only type followed by its writable
   * counterpart.
   */
  public MgrTypeInfo[] getNewTypes()
  {
    return new MgrTypeInfo[]{
        PointModel.BOOLEAN_POINT,
        PointModel.BOOLEAN_WRITABLE,
        PointModel.ENUM_POINT,
        PointModel.ENUM_WRITABLE,
        PointModel.NUMERIC_POINT,
        PointModel.NUMERIC_WRITABLE,
        PointModel.STRING_POINT,
        PointModel.STRING_WRITABLE
    };
  }
  
    /**
     * Builds an edit dialog over the currently selected components. Nothing happens when nothing
     * is selected.
     */
    @Override
    public CommandArtifact doEdit(Context cx)
      throws Exception
    {
      // get selected
      BComponent[] sel = getSelectedComponents();
      if (sel.length == 0) return null;
      // Lease the selected components
      BComponent.lease(sel, 3, 100L);
      
      // create edit model form selected rows
      CustomisedMgrEdit edit = new CustomisedMgrEdit(getManager(), super.edit.getLabel());
      for(int i=0; i<sel.length; ++i)
      {
        // Parentheses are stripped before looking up the slot, so a component named "A(1)" is
        // looked up as slot "A1" on the target. If no display name is found, the stripped name is
        // shown, escaped through TrendUtil.getEscapedDisplayName.
        String name = sel[i].getName().replace("(", "").replace(")", "");
        String escape, nameToUse;
        escape = name;
        nameToUse = getManager().getTarget().getDisplayName(getManager().getTarget().getSlot(escape),cx);
        if (nameToUse == null)
          nameToUse = name;
        nameToUse = TrendUtil.getEscapedDisplayName(nameToUse, true);
        edit.addRowWithName(sel[i], nameToUse);
      }
      // Select all of the rows
      edit.setSelectAll(true);
      return edit.invoke(cx);
    }  
    
    /**
     * Walks up from the manager's current value to the nearest BTrendPointDeviceExt, so discovery
     * also works when the view is on a nested point folder. If no such ancestor exists, the
     * command does nothing and returns null.
     */
    @Override

    public CommandArtifact doDiscover(Context context) throws Exception
    {
      BComplex currentValue = (BComplex)BTrendPointManager.this.getCurrentValue();

      while (null != currentValue)
      {
         
         if (currentValue instanceof BTrendPointDeviceExt)
         {
            break;
         }
         
         currentValue = currentValue.getParent();
      }
      
      if (null != currentValue)
      {
         super.doDiscover(context);
         // Discover stays disabled and cancel enabled until Learn.jobComplete reverses both
         // buttons.
         discover.setEnabled(false);
         cancel.setEnabled(true);
    
         BDiscoverPointsJob importJob = new BDiscoverPointsJob();
         
         BTrendPointDeviceExt trendPointDeviceExt=(BTrendPointDeviceExt)currentValue;
         // The job is given the device extension's slot path, and the submitted job is handed to
         // the learn pane so that jobComplete and getChildren receive it.
         importJob.setDeviceOrd(trendPointDeviceExt.getSlotPathOrd());
         device = (BTrendDevice) trendPointDeviceExt.getDevice();
         BTrendPointManager.this.getLearn().setJob(trendPointDeviceExt.submitPointsDiscoveryJob(importJob));
      }
      return null;
    }
    
    /**
     * TrendWbUtil.manageAddRow fills the edit from the selected discoveries; the dialog opens only
     * when it reports at least one row to add.
     */
    @Override
    protected CommandArtifact doAdd(Object[] discovery, Context cx)
    throws Exception
    {
      CustomisedMgrEdit edit = new CustomisedMgrEdit(getManager(), add.getLabel());

      //create edit model from selected points
      boolean dataToAdd = TrendWbUtil.manageAddRow(discovery, edit, getManager(),false);
      return (dataToAdd)?edit.invoke(cx):null;
     
   }
    
    /**
     * Reduces an item reference to a module slot name. The last letter-plus-one-to-four-digits
     * group before any trailing text is kept; for "K5.value" the group is "K5", and
     * TrendUtil.formSlotName receives "K", 5 and 4. When the pattern does not match, as for the
     * "USR" that a new point starts with, the whole reference, escaped, is the name.
     */
    private String extractNonUserDefinedModuleId(final String moduleReferenceNumber)
    {
      String extractedModName = moduleReferenceNumber;
      final Pattern itemRefPatter = Pattern.compile("([A-Za-z]{1}[0-9]{1,4})+(.*)$");
      final Matcher m = itemRefPatter.matcher(moduleReferenceNumber);
      if(m.matches())
      {
        extractedModName = m.group(1);
      }
      else
        return SlotPath.escape(moduleReferenceNumber);
      return TrendUtil.formSlotName(String.valueOf(extractedModName.charAt(0)),
              Integer.parseInt(extractedModName.substring(1)),
              4);
      
    }    
    
    /**
     * transferToTargetSpace called when we add the new set of points to the target space.
     * Moves the rows' targets into the container, skipping names that already exist there.
     * 
     * @param rowsToCommit
     * @param container
     * @throws Exception
     */
    private void transferToTargetSpace(MgrEditRow[] rowsToCommit, BComponent container) throws Exception
    {
      // Moves the targets of the given rows into the container in a single Mark move, keeping the
      // row order. A row whose name exactly equals an existing child's name is skipped. Any
      // failure is logged at INFO and rethrown.
      int insertIndex;
      boolean pointAlreadyExists;
      try
      {  
        ArrayList<String> names = new ArrayList<String>(rowsToCommit.length);
        ArrayList<BComponent> values = new ArrayList<BComponent>(rowsToCommit.length);
        insertIndex = 0;
        
        for(int i = 0; i < rowsToCommit.length; i++)
        {
          String name = rowsToCommit[i].getName();
          pointAlreadyExists = false;

          for(BComponent component : container.getChildComponents())
          {
            if(component.getName().equals(name))
            {
              pointAlreadyExists = true;
              break;
          }
          }

          if(!pointAlreadyExists)
          {
            // insertIndex always equals the list size at this point, so each add appends and names
            // and values stay paired by position.
            names.add(insertIndex, name);
            values.add(insertIndex, rowsToCommit[i].getTarget());
            insertIndex += 1;  
          }
        }
        
        String[] namesArray = new String[names.size()];
        int i = 0;
        for(String name : names)
        {
          namesArray[i++] = name;
        }
        
        BComponent[] valuesArray = new BComponent[values.size()];
        int j = 0;
        for(BComponent value : values)
        {
          valuesArray[j++] = value;
        }
        
        // The Mark is built only when at least one row survived the name check.
        if(valuesArray.length > 0 && namesArray.length > 0)
        {
          Mark mark = new Mark(valuesArray,namesArray);
          mark.moveTo(container, null);  
        }
      }
      catch (Exception e)
      {
         Logger.getAnonymousLogger().log(
            Level.INFO, "Error creating new points in station.", e);
         throw e;
      }
    }
    
    
    /**
     * The edit dialog used by every command in this manager. Its commit replaces the default
     * per-row commit with duplicate filtering, renaming and a single transaction.
     */
    protected class CustomisedMgrEdit
      extends MgrEdit
    {

      public CustomisedMgrEdit(BAbstractManager manager, String title)
      {
        super(manager, title);
      }
      
      /**
       * The new target is built from the first offered type, so types must not be empty.
       */
      public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types)
      throws Exception
      {
        return addRow(
            openMakeRow(getManager().getModel().newInstance(types[0]), discovery, types));
      }

      /**
       * Each row's icon comes from its target component's own icon.
       */
      public BImage getRowIcon(int row)
      {
        return (BImage.make(getRow(row).getTarget().getIcon())); 
      }

      @Override
      protected MgrEditRow makeRow(BComponent target,
          Object discovery, MgrTypeInfo[] types)
          throws Exception
      {
        return new MgrEditRow(target, discovery, types);
      }
      /**
       * Creates a row and copies the discovered point's icon onto the target, setting the "icon"
       * slot if it exists and adding it otherwise. Discovery must be a BDiscoveredPoint or null;
       * with null, the target is left unchanged.
       */
      public MgrEditRow openMakeRow(BComponent target,Object discovery, MgrTypeInfo[] types)
      throws Exception
    {
      BDiscoveredPoint discoveryData = (BDiscoveredPoint)discovery;
      BComponent targetInstance = (BComponent)target;
      
      //Icon update
      if(discoveryData != null && targetInstance instanceof BComponent)
      {
        if (targetInstance.get("icon") != null)
        {
          targetInstance.set("icon", discoveryData.getIcon());
        }
        else
        {
          targetInstance.add("icon", discoveryData.getIcon());
        }
      }
      else
      {
        if (targetInstance.get("icon") == null && discoveryData != null)
          targetInstance.add("icon", discoveryData.getIcon());
      } 
      return new MgrEditRow(targetInstance, discoveryData, types);
    }   
      /**
       * Builds a row for an existing component with no discovery and no type choices. The third
       * column is made read-only and the row shows the given display name instead of the slot
       * name.
       */
      public final MgrEditRow addRowWithName(BComponent target, String displayName)
      throws Exception
      {
        MgrEditRow newRow = makeRow(target, null, null);
        MgrEditRow result = this.addRow(newRow);
        
        result.getColumns()[2].setReadOnly();
        result.setName(displayName);
        
        return  result;
      }
      
      /**
       * An empty dialog commits nothing. A missing target raises an exception. Otherwise all work
       * is done in addRowsToModel, and null is always returned.
       */
      @Override
      public CommandArtifact commit() 
        throws Exception
      {
        // get all the from this model
        MgrEditRow[] rowsToCommit = getRows();
        if (rowsToCommit.length == 0) return null;
        
        BComponent pointsFolder = getManager().getTarget();
        if(pointsFolder == null)
        {
          throw new Exception("Could not find Trend Point Device Ext/Point Folder.");
        }
        
        addRowsToModel(pointsFolder, rowsToCommit);
        return null;
      }
      
      /**
       * Whether this is an edit or an add is read from the first row. For an add, references the
       * device already holds are dropped, with an info dialog if all or some rows are skipped.
       * Each kept row is renamed by formName and committed inside one transaction, and display
       * names are recorded afterwards. Exceptions are logged and rethrown, so a failed commit
       * reaches the caller.
       */
      private void addRowsToModel(BComponent pointsFolder, MgrEditRow[] rowsToCommit)
      {
        try 
        {
          boolean isEdit = rowsToCommit[0].getEdit().isEdit();
          List<String> pointsNotExist = findDuplicatePoints(pointsFolder, rowsToCommit,isEdit);
          if(!isEdit)
          {
              if ( pointsNotExist.isEmpty() )
              {
                BDialog.info(getWbShell(),
                 lexicon.getText("PointManager.AddPoint"),
                 lexicon.getText("PointManager.NoPoints.ToAdd"));// No new Points to add
                // When every row already exists on the device, the dialog reports it and nothing
                // is committed.
                return;
              }
              else if (pointsNotExist.size() != rowsToCommit.length )
              {
                   BDialog.info(getWbShell(),
                               lexicon.getText("PointManager.AddPoint"),
                              lexicon.getText("PointManager.AddPoint.SkipIfExist"));
              }
          }
          MgrEditRow[] rowsNeedsToBeAdded = new MgrEditRow[pointsNotExist.size()];
          // Display names are taken from the unescaped row name before formName replaces it, so
          // the user's label survives the slot rename.
          String[] displayNamesMap = new String[pointsNotExist.size()];
          String name;
          // All kept rows commit in one transaction on the points folder, which is ended before
          // the name map is updated.
          Context tx = Transaction.start(pointsFolder, null);
          int newIndex = 0;
          String trendItemReference;
          for (int i = 0; i < rowsToCommit.length; i++)
          {
            trendItemReference = rowsToCommit[i].getCell(colTrendItemReference).toString();
            if(pointsNotExist.remove(trendItemReference))
            {
              rowsNeedsToBeAdded[newIndex] = rowsToCommit[i];
              name = SlotPath.unescape(rowsToCommit[i].getName());
              displayNamesMap[newIndex] = DisplayNameUtils.getEscapedDisplayName(name, false);
              rowsNeedsToBeAdded[newIndex] = formName(rowsNeedsToBeAdded[newIndex]);
              rowsNeedsToBeAdded[newIndex].setCell(colFacets, rowsToCommit[i].getCell(4));
              rowsNeedsToBeAdded[newIndex].commit(tx);
              newIndex ++;
                    }
                }
          Transaction.end(pointsFolder, tx);
          TrendWbUtil.updateNameMapForRowsData(rowsNeedsToBeAdded,displayNamesMap,pointsFolder);
          // Only the first row's mount state is checked, on the rule that a single commit contains
          // either all new targets or all existing ones. New targets are moved into the folder;
          // points being edited are already mounted there.
          boolean needAdd = !rowsNeedsToBeAdded[0].getTarget().isMounted();
          if ( needAdd )
          {
             transferToTargetSpace(rowsNeedsToBeAdded, pointsFolder);
          }
             
           
        }
        catch (Exception e)
        {
           Logger.getAnonymousLogger().log(
              Level.INFO, "Error adding rows to the model.", e);
           throw new RuntimeException(e);
        }
      }

      /**
       * Despite its name, it returns the item references that are not yet on the device, in row
       * order. For example, rows S1, S2 and S3 with S2 already present give [S1, S3]. When no
       * device extension can be found, an empty list is returned, which for an add shows the
       * no-points dialog. During an edit, every row's reference is kept.
       */
      private List<String> findDuplicatePoints(BComponent input, MgrEditRow[] newRows, boolean isEdit)
    {
      List<String> output = new ArrayList<String>();
      BTrendPointDeviceExt pointDeviceExt = null;
      if (!(input instanceof BTrendPointDeviceExt))
      {
        // A point folder is resolved to its enclosing device extension, so the check covers every
        // folder under that device.
        pointDeviceExt = TrendUtil.getDeviceExtForPoints(input);
      }
      else
      {
        pointDeviceExt = (BTrendPointDeviceExt)input;
      }
       
      if (pointDeviceExt == null)
        return output;
        
      for (int idx = 0; idx < newRows.length; idx++)
      {
        output.add(newRows[idx].getCell(colTrendItemReference).toString());
      }
      
      if(!isEdit)
      {
        // A BQL query lists the item reference of every Trend proxy extension under the device
        // extension; each result removes only one matching entry from the list.
        BITable proxyExts = (BITable)BOrd.make(pointDeviceExt.getNavOrd(), "bql:select trendItemReference from TrendN4:TrendProxyExt").resolve().get();
        TableCursor cursor = proxyExts.cursor();
        ColumnList columnList = proxyExts.getColumns();
      
        while(cursor.next())
        {
          BDataRow row = (BDataRow)cursor.get();
          output.remove(row.cell(columnList.get(0)).toString());
        }
      }
      return output;
    }
    }
    
    /**
     * Existing (mounted) points keep their slot name. Their icon is taken from the name when it
     * starts with "USR_", and from the item reference otherwise. New points get a generated name,
     * and the icon follows that name.
     */
    private MgrEditRow formName(MgrEditRow row)
    {
        final String itemReference = row.getCell(colTrendItemReference).toString();
        String currentName;
        String imageDecider;
        if (row.getTarget().isMounted())
        {
          currentName = row.getTarget().getName();
          if (currentName.startsWith("USR_"))
          {
            imageDecider = currentName;
          }
          else
            imageDecider = itemReference;
        }
        else
        {
          final String newName;
          // indexOf('(') greater than 0 requires text before the parenthesis. "ABC(3)" becomes the
          // escaped form of "USR_ABC_0", made unique within the edit, while a reference starting
          // with "(" goes to extractNonUserDefinedModuleId.
          if (itemReference.indexOf('(') > 0)
          {
             newName = SlotPath.escape("USR_" + itemReference.substring(0, itemReference.indexOf('(')) + "_0");
             currentName = row.getEdit().getUniqueName(row,newName);
          }
          else        
            currentName = extractNonUserDefinedModuleId(itemReference);
        
          imageDecider = currentName;
        }
        
        //Set Name
        row.setName(currentName);
        
        //set Icon
        BIcon iconImage = TrendUtil.getIconForModuleType(imageDecider);
        row.getTarget().set("icon", iconImage);
        
        return row;   
    }
    
  }

  // Shows discovered points from the job and converts them into edit rows; matching against
  // existing points uses BDiscoveredPoint.is.
  private class Learn
    extends MgrLearn
  {
    Learn(BTrendPointManager mgr) { super(mgr); }
    
    @Override
    protected MgrColumn[] makeColumns() 
    { 
      return new MgrColumn[] 
      {
        new MgrColumn.Prop(BDiscoveredPoint.pointReference, 4),
        new MgrColumn.Prop(BDiscoveredPoint.label, 4),
        new MgrColumn.Prop(BDiscoveredPoint.facets, 4),
        new PointDataTypeMgrColumn(BDiscoveredPoint.valueDataType, 4),
        new MgrColumn.Prop(BDiscoveredPoint.isWritable, 4),
      };
    }
    
    @Override
    public boolean isMatchable(Object discovery, BComponent database)
    {
      BDiscoveredPoint item = (BDiscoveredPoint)discovery;
      return item.is(database);
    }

    @Override
    public BImage getIcon(Object dis) 
    {
      if(dis instanceof BDiscoveredPoint)
      {
        return BImage.make(((BDiscoveredPoint)dis).getIcon());
      }
      else
      {
        return BImage.DEFAULT;
      }
    }
    
    /**
     * The returned order sets the default type, which is the first entry, and the order of the
     * type drop-down. Numeric and long values become enum points when their facets hold an enum
     * range, and numeric points otherwise. String values and 2–8 bit strings become string points,
     * and 1-bit strings become boolean points. Writable points list the writable variant first;
     * any other value type falls back to the model's new types.
     */
    @Override
    @SuppressWarnings("deprecation")
    public MgrTypeInfo[] toTypes(Object dis)
    {
      BDiscoveredPoint entry = (BDiscoveredPoint)dis;
      if ( ParameterValueType.DOUBLE.getOrdinal() == entry.getValueDataType() || ParameterValueType.LONG_INT.getOrdinal() == entry.getValueDataType() )
      {
        BFacets facets = entry.getFacets();
        if ( facets != null && (facets.getFacet("range") instanceof BEnumRange) )
        {
          if ( entry.getIsWritable() ) 
          {
            return new MgrTypeInfo[]{
              PointModel.ENUM_WRITABLE,
              PointModel.ENUM_POINT,
              PointModel.NUMERIC_WRITABLE,
              PointModel.NUMERIC_POINT,
              PointModel.BOOLEAN_WRITABLE,
              PointModel.BOOLEAN_POINT,
              PointModel.STRING_WRITABLE,
              PointModel.STRING_POINT
            };
          }
          else
          {
            return new MgrTypeInfo[]{
              PointModel.ENUM_POINT,
              PointModel.ENUM_WRITABLE,  
              PointModel.NUMERIC_POINT,
              PointModel.NUMERIC_WRITABLE,
              PointModel.BOOLEAN_POINT,
              PointModel.BOOLEAN_WRITABLE,
              PointModel.STRING_POINT,
              PointModel.STRING_WRITABLE 
            };          
          }
        }
        else
        {
          if ( entry.getIsWritable() ) 
          {
            return new MgrTypeInfo[]{
              PointModel.NUMERIC_WRITABLE,
              PointModel.NUMERIC_POINT,
              PointModel.BOOLEAN_WRITABLE,
              PointModel.BOOLEAN_POINT,
              PointModel.ENUM_WRITABLE,
              PointModel.ENUM_POINT,
              PointModel.STRING_WRITABLE,
              PointModel.STRING_POINT
            };
          }
          else
          {
            return new MgrTypeInfo[]{
              PointModel.NUMERIC_POINT,
              PointModel.NUMERIC_WRITABLE,
              PointModel.BOOLEAN_POINT,
              PointModel.BOOLEAN_WRITABLE,   
              PointModel.ENUM_POINT,              
              PointModel.ENUM_WRITABLE,
              PointModel.STRING_POINT,
              PointModel.STRING_WRITABLE
            };
          }          
        }
      }
      else if( ParameterValueType.QUOTED_STRING.getOrdinal() == entry.getValueDataType() || 
               ParameterValueType.UNQUOTED_STRING.getOrdinal() == entry.getValueDataType()|| 
               ParameterValueType.CONNECTION_STRING.getOrdinal() == entry.getValueDataType()||
               isTwoBitStringOrLonger(entry))
      {
        if ( entry.getIsWritable() ) 
        {
          return new MgrTypeInfo[]{
             PointModel.STRING_WRITABLE,
             PointModel.STRING_POINT,
             PointModel.NUMERIC_WRITABLE,
             PointModel.NUMERIC_POINT,
             PointModel.BOOLEAN_WRITABLE,
             PointModel.BOOLEAN_POINT,
             PointModel.ENUM_WRITABLE,
             PointModel.ENUM_POINT
          };
        }
        else
        {
          return new MgrTypeInfo[]{
             PointModel.STRING_POINT,
             PointModel.STRING_WRITABLE,
             PointModel.NUMERIC_POINT,
             PointModel.NUMERIC_WRITABLE,
             PointModel.BOOLEAN_POINT,
             PointModel.BOOLEAN_WRITABLE,
             PointModel.ENUM_POINT,
             PointModel.ENUM_WRITABLE
          };          
        }
      }
      else if(ParameterValueType.BIT_STRING_1_BIT.getOrdinal() == entry.getValueDataType())
      {
        if ( entry.getIsWritable() ) 
        {
          return new MgrTypeInfo[]{
             PointModel.BOOLEAN_WRITABLE,       
             PointModel.BOOLEAN_POINT,
             PointModel.STRING_WRITABLE,
             PointModel.STRING_POINT,
             PointModel.NUMERIC_WRITABLE,
             PointModel.NUMERIC_POINT,
             PointModel.ENUM_WRITABLE,
             PointModel.ENUM_POINT,
          };
        }
        else
        {
          return new MgrTypeInfo[]{
             PointModel.BOOLEAN_POINT,
             PointModel.BOOLEAN_WRITABLE,
             PointModel.STRING_POINT,
             PointModel.STRING_WRITABLE,
             PointModel.NUMERIC_POINT,          
             PointModel.NUMERIC_WRITABLE,
             PointModel.ENUM_POINT,
             PointModel.ENUM_WRITABLE,
          };          
        }
        
      }
      else
      {
        return BTrendPointManager.this.getModel().getNewTypes();
      }
    }
      
    /**
     * tells whether data types of length two or greater than length two
     * 
     * @param entry : the discovered point
     * @return <code>true</code>. If datatype is of any bit type whose (length>=2)
     * <code>false</code>. If datatype is not bit string type and legth less than two
     */
    private boolean isTwoBitStringOrLonger(BDiscoveredPoint entry)
    {
       // This relies on the ordinals from BIT_STRING_2_BITS through BIT_STRING_8_BITS forming one
       // unbroken range.
       return (entry.getValueDataType() >=ParameterValueType.BIT_STRING_2_BITS.getOrdinal()
               && entry.getValueDataType() <=ParameterValueType.BIT_STRING_8_BITS.getOrdinal());
    }

    @Override
    public void toRow(Object dis, MgrEditRow row)
      throws Exception
    {
      toRow(dis, row, null);
    }
    /**
     * Convert the given discovered object to a row.
     */
    public void toRow(Object dis, MgrEditRow row, Context cx)
    throws Exception
    {
      try
      {
        BDiscoveredPoint entry = (BDiscoveredPoint)dis;
        row.setDefaultName(entry.getLabel());
        row.setCell(colTrendItemReference, BString.make(entry.getPointReference()));
        row.setCell(colFacets, BFacets.make(entry.getFacets()));
        row.setCell(colLinkedPlots, BString.DEFAULT);
        row.getTarget().set("icon", entry.getIcon());
      }
      catch (Exception e)
       {
          Logger.getAnonymousLogger().log(
             Level.INFO, "Error converting discovery to row.", e);
          throw e;
       } 
    }
    
    /**
     * Test if this discovered point is already a point
     * in the database.  This method should not throw exceptions.
     */
    @Override
    public boolean isExisting(Object discovery, BComponent component)
    {
      try
      {
        BDiscoveredPoint entry = (BDiscoveredPoint)discovery;

        return entry.is(component);

      }
      catch (Exception e)
      {
        return false;
      } 
    }
    

    /**
     * Reverses the button states set in doDiscover and reloads the discovery table from the
     * finished job.
     */
    @Override
    public void jobComplete(BJob job)
    {
      super.jobComplete(job);
      
      getController().discover.setEnabled(true);
      getController().cancel.setEnabled(false);
      
      updateDiscoveryRows(job);
    }

    @Override
    public boolean isDepthExpandable(int depth)
    {
      // Every level reports itself as expandable; children are fetched only when a node is opened,
      // through getChildren.
      return true;
    }

    @Override
    public Object[] getChildren(Object discovery)
    {
      // Shows a wait cursor while the job is queried for the node's children, and restores the
      // previous cursor in finally even if the lookup throws. The learn job must be the
      // BDiscoverPointsJob set in doDiscover.
      MouseCursor cursor = getManager().getLearn().getTable().setMouseCursor(MouseCursor.wait);
      try
      {
        BDiscoverPointsJob discoveryJob = (BDiscoverPointsJob)getJob();
        Object[] children = (Object[])discoveryJob
                                          .getDiscoveredPointChildren(
                                          ((BComponent)discovery).getHandleOrd());
        
        return children;          
      }
      finally
      {
        getManager().getLearn().getTable().setMouseCursor(cursor);
      }

    }
  }
  
  // Jobs other than BDiscoverPointsJob are ignored. The results' slots are loaded and the job
  // leased before reading children, so the discovered points are available. The points are sorted
  // and replace the learn table's roots; failures are only logged.
  private void updateDiscoveryRows(BComponent event)
   {
      try
      {
       if(!(event instanceof BDiscoverPointsJob))
         return;
       
       BDiscoverPointsJob pointJob = (BDiscoverPointsJob)event;

       pointJob.getResults().loadSlots();  
       pointJob.lease(5, 100L);
       BDiscoveredPoint[] rows =  (BDiscoveredPoint[])pointJob.getResults().getChildren(BDiscoveredPoint.class);
       
       /*Points are sorted by module type, then module number.*/
       Arrays.sort(rows, pointComparator);
       getLearn().updateRoots(rows);
       
      }
      catch (Exception e)
      {
         Logger.getAnonymousLogger().log(
            Level.INFO, "Error upadting discovery table rows.", e);
      }
   }
  
  // Localized text for dialogs and labels, shared by all instances.
  private static Lexicon lexicon = Lexicon.make(BTrendPointManager.class);
  
  private MgrColumn colPath = new MgrColumn.Path(2);
  private MgrColumn colName = new MgrColumn.Name();
  private MgrColumn colType = new MgrColumn.Type();
  private MgrColumn colToString = new MgrColumn.ToString("Out", 0);
  private MgrColumn colEnabled = 
    new MgrColumn.PropPath(
      new Property[] { BControlPoint.proxyExt, BProxyExt.enabled }, 3);
 
  private MgrColumn colFacets = new MgrColumn.PropPath(new Property[] { BControlPoint.facets }, 3);
  private MgrColumn colLinkedPlots = new MgrColumn.PropPath(
    new Property[] { BControlPoint.proxyExt, BTrendProxyExt.linkedTrendPlots }, 1);

  
  private MgrColumn colFaultCause = 
    new MgrColumn.PropPath(
      new Property[] { BControlPoint.proxyExt, BProxyExt.faultCause }, 2);
  
  private MgrColumn colReadValue = 
    new MgrColumn.PropPath(
      new Property[] { BControlPoint.proxyExt, BProxyExt.readValue }, 2);
  
  private MgrColumn colWriteValue = 
    new MgrColumn.PropPath(
      new Property[] { BControlPoint.proxyExt, BProxyExt.writeValue }, 2);
  
  // The proxy extension's item reference identifies a point throughout this manager: it drives
  // duplicate detection, naming and icon choice.
  private MgrColumn colTrendItemReference = 
    new MgrColumn.PropPath(
      new Property[] { BControlPoint.proxyExt, BTrendProxyExt.trendItemReference }, 1);
  
  // This is the column order shown by the model. Adding, removing or reordering entries changes
  // the column index positions of every row.
  private MgrColumn[] cols = {colPath, colName, colType, colToString, colTrendItemReference, colEnabled, colFacets, colLinkedPlots, colFaultCause, colReadValue, colWriteValue};
  
  // Orders by module type, then by module number. The cast picks the Function overload so numbers
  // compare as Integers; for example, module 2 sorts before module 10.
  private Comparator<BDiscoveredPoint> pointComparator = Comparator.comparing(BDiscoveredPoint::getModuleType).thenComparing((Function<BDiscoveredPoint, Integer>) BDiscoveredModule::getModuleNumber);
  
  // Set by doDiscover to the device that owns the discovered extension.
  private BTrendDevice device;
}
