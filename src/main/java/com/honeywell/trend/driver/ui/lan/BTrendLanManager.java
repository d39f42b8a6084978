/*
 * Provides a Workbench manager view for a system component, listing its LAN children, running a
 * LAN discovery job and letting the user add discovered or new LANs or edit existing ones. The
 * model restricts rows to BTrendLan and shares the outer column set; the controller starts
 * discovery and builds edit dialogs; the learn side turns BTrendLanEntry results into rows and
 * matches them against existing LANs. Every commit goes through addRowsToModel. For adds, it drops
 * addresses that already exist, renames rows to a fixed slot name built from the address, and
 * commits them in one transaction. It then sets display names.
 */
package com.honeywell.trend.driver.ui.lan;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.jobs.BInternetworkDiscoveryJob;
import com.honeywell.trend.driver.core.jobs.data.BTrendLanEntry;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;
import com.honeywell.trend.driver.ui.device.BTrendDeviceManager;
import com.honeywell.trend.driver.ui.util.TrendWbUtil;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.gx.BImage;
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
 * The BTrendLanManager is a BAbstractManager extension which populates and manages
 * BTrendLan components.
 *
 */
@NiagaraType(
        agent=@AgentOn(types="TrendN4:TrendSystem")
)
public final class BTrendLanManager extends BAbstractManager
{

////////////////////////////////////////////////////////////////
// Manager Overrides
////////////////////////////////////////////////////////////////
  
  @Override
  protected MgrModel makeModel() { return new TrendLanModel(this); }
  @Override
  protected MgrController makeController() { return new TrendLanController(this); }
  @Override
  protected MgrLearn makeLearn() { return new TrendLanLearn(this); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendLanManager.class);
  /**
   * Logger for TrendLanManager
   */
  private static final Logger LOG = Logger.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY.getLoggerName());
  
  /**
   * Lexicon of the device manager module; it supplies the info dialog texts shown by
   * addRowsToModel.
   */
  private static final Lexicon lexiconWb = Lexicon.make(BTrendDeviceManager.class);
//
// MgrModel
//
  class TrendLanModel extends MgrModel
  {
    public TrendLanModel(BTrendLanManager manager) { super(manager); }
    @Override
    protected MgrColumn[] makeColumns()
    {
      // Copies the outer columns array, so the model's cells are the same column instances that
      // toRow fills and addRowsToModel reads back.
      Array<MgrColumn>colArray = new Array<>(MgrColumn.class);
      colArray.addAll(BTrendLanManager.this.columns);
      return colArray.trim();
    }    
    @Override
    public MgrTypeInfo[] getNewTypes() { return new MgrTypeInfo[] { MgrTypeInfo.make(BTrendLan.TYPE) }; }
    @Override
    public Type[] getIncludeTypes() { return new Type[] { BTrendLan.TYPE }; }
  }

//
// MgrController
//
  class TrendLanController extends MgrController
  {
    public TrendLanController(BTrendLanManager manager) { super(manager); }

    @Override
    public CommandArtifact doEdit(Context cx) throws Exception
    {
      // must be an edit
      BComponent[] selectedItems = getSelectedComponents();
      // With nothing selected no dialog opens and null is returned.
      if (selectedItems.length == 0) { return null; }
      LanMgrEdit edit = new LanMgrEdit(getManager(), this.edit.getLabel());
      
      for (int i = 0; i < selectedItems.length; i++)
      {
        // Prefers the display name of the matching slot on the target and falls back to the raw
        // slot name when none is set; addRowsToModel later replaces this name on commit.
        String nameToUse = getManager().getTarget().getDisplayName(getManager().getTarget().getSlot(selectedItems[i].getName()), cx);
        if (nameToUse == null)
        {
          nameToUse = selectedItems[i].getName();
        }
        edit.addRowWithName(selectedItems[i], nameToUse);
      }
      // Edit rows are all preselected, so committing the dialog applies every selected component.
      edit.setSelectAll(true);
      return edit.invoke(cx);
    }

    
    @Override
    public CommandArtifact doDiscover(Context cx) throws Exception {
      super.doDiscover(cx);
      // Discover stays disabled and cancel enabled until jobComplete reverses both when the job
      // finishes.
      discover.setEnabled(false);
      cancel.setEnabled(true);
      BTrendSystem outstationNetwork = (BTrendSystem) BTrendLanManager.this.getCurrentValue();
      BInternetworkDiscoveryJob lanJob = new BInternetworkDiscoveryJob();
      // The job finds its system through the slot path ord rather than a direct reference.
      lanJob.setTrendSystemRef(outstationNetwork.getSlotPathOrd());
      // Submission goes through the system, and the job it returns is handed to the learn so that
      // its completion reaches jobComplete.
      BTrendLanManager.this.getLearn().setJob(outstationNetwork.submitLanDiscoveryJob(lanJob));
      return null;
  }

    /**
     * Create and invoke an Edit to add just the selected learn
     * items.
     */
    @Override
    protected CommandArtifact doAdd(Object[] discovery, Context cx)
      throws Exception
    {
      LanMgrEdit edit = new LanMgrEdit(getManager(), add.getLabel());
      boolean foundItemsToAdd = false;
      
      for (int i = 0; i < discovery.length; ++i)
      {
        Object dis = discovery[i];
        // don't add "existing" objects
        if (BTrendLanManager.this.getLearn().getExisting(dis) != null) { continue; }

        // get types, ignore if none
        MgrTypeInfo[] types = getManager().getLearn().toTypes(dis);
        if ((types == null) || (types.length == 0)) { continue; }

        // read values from input into new row
        MgrEditRow row = edit.addRow(dis, types);
        getManager().getLearn().toRow(dis, row);
        foundItemsToAdd = true;
      }

      // When every entry was skipped, no dialog opens and null is returned.
      return foundItemsToAdd ? edit.invoke(cx) : null;
    }    


    /**
     * Creates and invokes a MgrEdit dialog.
     */
    public MgrEdit promptForNew(Context cx) throws Exception
    {
      MgrModel model = getManager().getModel();

      // check to see if it is supported (as it is optional)
      MgrTypeInfo[] types = model.getNewTypes();
      if (types == null)
      {
        BDialog.error(getManager(), "Must override MgrModel.getNewTypes()");
        return null;
      }
      MgrTypeInfo.markDuplicates(types);

      // build prompt dialog
      BListDropDown lanDropDown = new BListDropDown();
      Arrays.stream(types).forEach(lan -> lanDropDown.getList().addItem(lan.getIcon(), lan));
      // Preselects the first, and here only, type so getSelectedItem is never empty.
      lanDropDown.setSelectedIndex(0);

      BIntegerFE countField = new BIntegerFE();
      // The count is bounded from 1 to the model's maximum new instances, so at least one row is
      // always made.
      countField.loadValue(
        BInteger.make(1),
        BFacets.make("min", BInteger.make(1), "max", BInteger.make(model.getMaxNewInstances()), "fieldWidth", BInteger.make(3)));

      BGridPane grid = new BGridPane(2);      
      grid.add(null, new BLabel(lexicon.getText("add.type")));
      grid.add(null, lanDropDown);
      grid.add(null, new BLabel(lexicon.getText("add.count")));
      grid.add(null, countField);
      

      // do it
      String title = newCommand.getLabel();
      int r = BDialog.open(getManager(), title, grid, BDialog.OK_CANCEL);
      // Cancel returns before any component is created.
      if (r == BDialog.CANCEL)
          return null;

      // create objects
      MgrTypeInfo type = (MgrTypeInfo)lanDropDown.getSelectedItem();
      int count = ((BInteger)countField.saveValue()).getInt();
      LanMgrEdit edit = new LanMgrEdit(getManager(), title);
      // Builds one row per requested count with no discovery object; the second column of each row
      // is made editable. The edit is returned without being invoked, unlike doAdd and doEdit.
      for(int i = 0; i < count; i++)
      {
        edit.addRow(edit.openMakeRow(model.newInstance(type), null,
            types)).getColumns()[1].setFlags(MgrColumn.EDITABLE);
      }

      return edit;
    }
  }

//
// MgrLearn
//

  class TrendLanLearn extends MgrLearn
  {
    public TrendLanLearn(BTrendLanManager manager) { super(manager);  }
    /**
     * Returns the image to use in the learn prompt Lans
     * and in the nav tree for the new Lans.
     */
    @Override
    public BImage getIcon(Object discovery)
    {
      // The same module image is returned for every discovery entry.
      return BImage.make(
          BIcon.make(
            "module://" + Sys.getModuleForClass(BTrendDevice.class).getModuleName() + "/img/Lan.png"
              ));
    }

    @Override
    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[] {
                                colLearnLanName,
                                colLearnLanAddress,
                                colLearnIncType,
                                colLearnNetworkTech,
      };
    }

    @Override
    public MgrTypeInfo[] toTypes(Object discovery) throws Exception { return BTrendLanManager.this.getModel().getNewTypes(); }

    @Override
    public void toRow(Object discovery, MgrEditRow register) throws Exception
    {
      BTrendLanEntry data = (BTrendLanEntry) discovery;
      // Address 5 gives the name "L005?"; addRowsToModel overwrites it on commit with the name
      // from formSlotName.
      register.setName(String.format("L%03d?", data.getLanAddress()));
      register.setCell(lanNameColumn, BString.make(data.getLabel()));
      register.setCell(lanAddressColumn, BInteger.make(data.getLanAddress()));
      register.setCell(incTypeColumn, data.getIncType());
      register.setCell(networkTechColumn, data.getNetworkTechnology());
    }

    @Override
    public boolean isMatchable(Object discovery, BComponent database) {
      BTrendLanEntry data = (BTrendLanEntry) discovery;
      return data.is(database);
    }
    @Override
    public boolean isExisting(Object discovery, BComponent database) {
      BTrendLanEntry data = (BTrendLanEntry) discovery;
      return data.is(database);
    }

    /**
     * Label and address can be changed before adding; INC type and network technology are shown
     * read-only.
     */
    private final MgrColumn colLearnLanName = new MgrColumn.Prop(BTrendLanEntry.label, MgrColumn.EDITABLE);
    private final MgrColumn colLearnLanAddress = new MgrColumn.Prop(BTrendLanEntry.lanAddress, MgrColumn.EDITABLE);
    private final MgrColumn colLearnIncType = new MgrColumn.Prop(BTrendLanEntry.incType, MgrColumn.READONLY);
    private final MgrColumn colLearnNetworkTech = new MgrColumn.Prop(BTrendLanEntry.networkTechnology, MgrColumn.READONLY);

    @Override
    public void jobComplete(BJob job) {
      super.jobComplete(job);
      // Restores the buttons that doDiscover toggled, before the results are loaded.
      BTrendLanManager.this.getController().discover.setEnabled(true);
      BTrendLanManager.this.getController().cancel.setEnabled(false);
      updateDiscoveredLans(job); 
    }
    
    private void updateDiscoveredLans(BComponent event)
    {
      try
      {
        // Completion of any other job type leaves the learn table unchanged.
        if (!(event instanceof BInternetworkDiscoveryJob)) { 
          return;
        }
        BInternetworkDiscoveryJob lanJob = (BInternetworkDiscoveryJob) event;
        // Slots are loaded before reading children so that the result entries are present.
        lanJob.getResults().loadSlots();
        BTrendLanEntry[] entries = lanJob.getResults().getChildren(BTrendLanEntry.class);
        // Orders entries by ascending LAN address, e.g. addresses 12, 3, 7 become 3, 7, 12.
        entries = Arrays.stream(entries).sorted(Comparator.comparingInt(x -> x.getLanAddress())).toArray(BTrendLanEntry[]::new);
        BTrendLanManager.this.getLearn().updateRoots(entries);
        
        BTrendLanManager.this.getLearn().updateRoots(entries);
      }
      catch(Exception e)
      {
        // Failures are logged and reported to the user; the learn table keeps its previous roots.
        if (LOG.isLoggable(Level.SEVERE))
        {
          LOG.log(Level.SEVERE,"An unexpected error occurred while updating the discovered LANs.", e);
        }
        BDialog.error(BTrendLanManager.this, "An unexpected error occurred while updating the discovered LANs.");

      }
    }
  }

//
// MgrEdit
//

  class LanMgrEdit extends MgrEdit
  {
    public LanMgrEdit(BAbstractManager manager, String actionLabel)
    {
      super(manager, actionLabel);
    }

    /**
     * Builds a row straight from the given types; promptForNew uses it for new components with no
     * discovery object.
     */
    public MgrEditRow openMakeRow(BComponent target, Object discovery, MgrTypeInfo[] types)
        throws Exception
    {
      return new MgrEditRow(target, discovery, types);
    }
    
    /**
     * Makes an edit row for an existing component with no types, then shows the given display name
     * in it.
     */
    public final MgrEditRow addRowWithName(BComponent target, String displayName) throws Exception
    {
      MgrEditRow newRow = makeRow(target, null, null);
      MgrEditRow result = addRow(newRow);
      result.setName(displayName);
      return result;
    }
    

    @Override
    public CommandArtifact commit() throws Exception {
      MgrEditRow[] rowsToCommit=this.getRows();
      // An empty edit commits nothing.
      if (rowsToCommit.length==0) return null;
      
      BTrendSystem objSystem = (BTrendSystem)this.getManager().getTarget();
      if(objSystem == null)
      {
        throw new Exception("Could not find Trend System.");
      }
      // All row commits are delegated to the manager so that add, new and edit share one path.
      BTrendLanManager.this.addRowsToModel(objSystem, rowsToCommit);
      return null;
    }
  }

  /**
   * Add list of lans to model
   */
  public void addRowsToModel(BTrendSystem objSystem, MgrEditRow[] rowsToCommit) throws Exception
  {

    // Add or edit mode is read from the first row only; commit guarantees at least one row.
    boolean isEdit=rowsToCommit[0].getEdit().isEdit();
    // Despite its name, the list holds the addresses still to be committed, not the duplicates.
    List<Integer> lansWhichNotExist=findDuplicateLans(objSystem, rowsToCommit, isEdit);

    if (!isEdit)
    {
      // If every address already exists, the user is told there is nothing to add and nothing is
      // committed.
      if (lansWhichNotExist.isEmpty())
      {
        BDialog.info(getWbShell(), lexiconWb.getText("LanManager.AddLan"), lexiconWb.getText("LanManager.NoLans.ToAdd"));
        return;
      }
      else if (lansWhichNotExist.size()!=rowsToCommit.length)
      {
        // If some addresses were dropped, the user is told they were skipped and the rest still
        // proceed.
        BDialog.info(getWbShell(), lexiconWb.getText("LanManager.AddLan"), lexiconWb.getText("LanManager.AddLan.SkipIfExist"));
      }
    }

    MgrEditRow[] rowsNeedsToBeAdded = new MgrEditRow[lansWhichNotExist.size()];
    String[] displayNamesMap = new String[lansWhichNotExist.size()];

    // All rows are committed inside one transaction on the system, which is ended only after the
    // loop.
    Context tx = Transaction.start(objSystem, null);
    int newIndex=0;
    for (int index=0; index<rowsToCommit.length; index++)
    {
      // The address cell is parsed from its string form, e.g. "7" gives 7; a non-numeric value
      // throws NumberFormatException.
      int lanNbr=Integer.parseInt(rowsToCommit[index].getCell(lanAddressColumn).toString());
      if (lansWhichNotExist.contains(lanNbr))
      {
        rowsNeedsToBeAdded[newIndex] = rowsToCommit[index];
        // The name cell holds an escaped slot name, so it is unescaped before building the display
        // name.
        String lanName= SlotPath.unescape(rowsToCommit[index].getCell(lanNameColumn).toString());
        displayNamesMap[newIndex] = formDisplayName(lanNbr, lanName) ;


        // The slot name is derived from the address alone, overriding whatever name the row
        // carried.
        rowsNeedsToBeAdded[newIndex].setName(TrendUtil.formSlotName("L", lanNbr , 3));
        rowsNeedsToBeAdded[newIndex].commit(tx);

        newIndex++;
      }
    }

    Transaction.end(objSystem, tx);

    // Update Display names after commit.
    updateDisplayNames(objSystem, rowsNeedsToBeAdded, displayNamesMap);

    // This is to avoid adding rows again to model after commit.
    boolean needAdd =  ! rowsNeedsToBeAdded[0].getTarget().isMounted() ;

    if (needAdd)
    {
      TrendWbUtil.transferToTargetSpace(rowsNeedsToBeAdded, objSystem);
    }
  }

  /**
   * Find lans to add to model.
   */
  private List<Integer> findDuplicateLans(BTrendSystem objSystem, MgrEditRow[] newRows, boolean isEdit)
  {
    // Starts with one entry for every row's address, including repeats.
    List<Integer> output = new ArrayList<>();
    for (MgrEditRow row : newRows)
    {
      int lanNbr=Integer.parseInt(row.getCell(lanAddressColumn).toString());
      output.add(lanNbr);
    }

    // Edits keep every address, so all edited rows are recommitted.
    if (!isEdit)
    {
      // Leases the system one level deep so its LAN children are loaded before they are read.
      objSystem.lease(1);
      BTrendLan[] lans =objSystem.getChildren(BTrendLan.class);

      for (BTrendLan lan: lans)
      {
        int lanAdr=lan.getLanAddress();
        if(output.contains(lanAdr))
        {
          // Removes every occurrence of each address already used by an existing LAN.
          output.removeIf(adr -> adr == lanAdr);
        }
      }
    }
    return output;
  }

  private String formDisplayName(int lanNbr, String lanName)
  {
    Matcher matcher = LAN_DISPLAY_NAME_REGEX.matcher(lanName);
    // Strips an existing "(nnn)" prefix so the name is not prefixed twice; trim is needed because
    // the lazy whitespace match leaves leading spaces to group 2.
    if (matcher.matches())
    {
      lanName = matcher.group(2).trim();
    }

    StringBuilder builder=new StringBuilder();

    // For address 7 and name "(012) Plant" the result is "(007) Plant"; a plain name "Plant" also
    // gives "(007) Plant".
    builder.append("(").append(TextUtil.padZeros(String.valueOf(lanNbr), 3)).append(") ");
    builder.append(lanName) ;
    return builder.toString();
  }

  private void updateDisplayNames(BTrendSystem objSystem, MgrEditRow[] rowsToCommit, String[] displayNames)
  {
    // Rows and displayNames are parallel arrays matched by index; each row's name is the slot name
    // set in addRowsToModel.
    for (int i = 0; i < rowsToCommit.length; i++)
    {
      DisplayNameUtils.updateDisplayName(objSystem, rowsToCommit[i].getName(), displayNames[i]);
    }
  }

  /**
   * Matches a parenthesised run of up to four digits and captures the remaining text as group 2.
   */
  private static final Pattern LAN_DISPLAY_NAME_REGEX = Pattern.compile("(\\(\\d{0,4}\\)\\s*?(.+))");

  /**
   * LAN lexicon that supplies the type and count labels in promptForNew.
   */
  private static final Lexicon lexicon = Lexicon.make(BTrendLan.class);

  /**
   * Name column; the learn fills it with the entry label, and addRowsToModel reads it to build the
   * display name.
   */
  private final MgrColumn lanNameColumn = new MgrColumn.Name();
  private final MgrColumn lanAddressColumn = new MgrColumn.Prop(BTrendLan.lanAddress, MgrColumn.EDITABLE);
  private final MgrColumn pinColumn =  new MgrColumn.Prop(BTrendLan.Pin, MgrColumn.EDITABLE);
  private final MgrColumn incTypeColumn = new MgrColumn.Prop(BTrendLan.incType, MgrColumn.EDITABLE);
  private final MgrColumn networkTechColumn = new MgrColumn.Prop(BTrendLan.networkTechnology, MgrColumn.EDITABLE);

  /**
   * Column order here sets the order of the model's columns.
   */
  private final MgrColumn[] columns = new MgrColumn[]
                                                   {
      lanNameColumn,
      lanAddressColumn,
      pinColumn,
      incTypeColumn,
      networkTechColumn
                                                   };

}
