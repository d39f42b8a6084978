/*
 * Workbench manager for a Trend schedule device extension that lists, discovers, adds and edits
 * TrendScheduleExport components through its model, controller and learn parts. Discovery runs as
 * a BDiscoverScheduleJob submitted through the device extension. While that job runs, discover is
 * disabled and cancel enabled; jobComplete reverses both and loads the job's discovered modules,
 * sorted by module number, into the learn table. Adding from discovery, adding new items and
 * editing each build a TrendScheduleMgrEdit, whose commit passes the rows and the shared item type
 * and item number columns to TrendScheduleUtil.addRowsToModel on the target extension.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.jobs.BDiscoveredModule;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.schedule.BScheduleExport;
import javax.baja.driver.ui.schedule.BScheduleExportManager;
import javax.baja.driver.ui.schedule.ScheduleExportController;
import javax.baja.driver.ui.schedule.ScheduleExportModel;
import javax.baja.driver.util.BDescriptor;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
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
 * This manager enables discovery of schedules from Trend devices and allows creation of
 * TrendScheduleExport components for exported schedules.
 *
 */

@NiagaraType(

        agent = @AgentOn(types ={"TrendN4:TrendScheduleDeviceExt"})

)
public class BTrendScheduleExportManager extends BScheduleExportManager{

    /**
     * Get the {@code Type} for this class.
     */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTrendScheduleExportManager.class);

    private static final int INT_3 = 3;
    private static final int INT_2 = 2;


///////////////////////////////////////////////////////////////////////////
// Manager Parts
///////////////////////////////////////////////////////////////////////////

    @Override
    protected MgrModel makeModel()
    {
        // The model supplies the column layout and limits new components to the single
        // BTrendScheduleExport type.
        return new TrendScheduleExportModel(this);
    }

    @Override
    protected MgrController makeController()
    {
        return new TrendScheduleExportController(this);
    }

    @Override
    protected MgrLearn makeLearn()
    {
        return new TrendScheduleExportLearn(this);
    }

    class TrendScheduleExportModel extends ScheduleExportModel
    {
        public TrendScheduleExportModel(BTrendScheduleExportManager exportManager)
        {
            super(exportManager);
        }
        /**
         * Item type and item number sit right after the name column; the edit rows built elsewhere
         * lock or flag the columns at indexes 1 and 2.
         */
        protected MgrColumn[] makeColumns()
        {
            // custom columns
            Array colArray = new Array(MgrColumn.class);
            colArray.add(new MgrColumn.Name());
            colArray.add(colItemType);
            colArray.add(colItemNumber);
            colArray.add(colSupervisorOrd);
            colArray.add(colMatchScheduleImport);

            // standard columns
            colArray.add(new MgrColumn.Prop(BScheduleExport.state, 4));
            colArray.add(new MgrColumn.Prop(BScheduleExport.status, 4));
            colArray.add(new MgrColumn.Prop(BScheduleExport.enabled, 3));
            // Execution time is shown through the property path in timePath, reaching from the
            // descriptor's executionTime into its triggerMode rather than a direct property.
            colArray.add(new MgrColumn.PropPath(BDescriptor.executionTime.getDefaultDisplayName(null), timePath, 3));
            colArray.add(new MgrColumn.Prop(BScheduleExport.lastAttempt, 6));
            colArray.add(new MgrColumn.Prop(BScheduleExport.lastSuccess, 4));
            colArray.add(new MgrColumn.Prop(BScheduleExport.lastFailure, 6));
            colArray.add(new MgrColumn.Prop(BScheduleExport.faultCause, 6));
            // trim gives an array sized to the columns actually added, which is then cast to
            // MgrColumn[].
            return (MgrColumn[])(MgrColumn[])colArray.trim();
        }
        public MgrTypeInfo[] getNewTypes()
        {
            // With only BTrendScheduleExport listed, both the new-type drop-down and toTypes offer
            // this one type.
            return new MgrTypeInfo[]{ MgrTypeInfo.make(BTrendScheduleExport.TYPE) };
        }
    }

    class TrendScheduleExportController extends ScheduleExportController
    {
        public TrendScheduleExportController (BTrendScheduleExportManager manager)
        {
            super(manager);
        }

        /**
         * Add row(s) to edit from prompt.
         */
        public MgrEdit promptForNew(Context cx)
                throws Exception
        {
            MgrModel model = getManager().getModel();

            // extract types from model
            MgrTypeInfo[] types = model.getNewTypes();
            // A null type list shows an error dialog and returns null, so no edit opens.
            if (types == null)
            {
                BDialog.error(getManager(), "Must override MgrModel.getNewTypes()");
                return null;
            }
            MgrTypeInfo.markDuplicates(types);

            // type drop down
            BListDropDown typeField = new BListDropDown();
            for (int i = 0; i < types.length; i++)
            {
                typeField.getList().addItem(types[i].getIcon(), types[i]);
            }
            // Preselects the first type; with the single type from getNewTypes it is the only
            // choice.
            typeField.setSelectedIndex(0);

            // count field
            BIntegerFE countField = new BIntegerFE();
            // The count starts at 1 and is bounded from 1 to the model's maximum new instances, so
            // the loop below makes at least one row.
            countField.loadValue(BInteger.make(1),
                    BFacets.make("min",       BInteger.make(1),
                            "max",       BInteger.make(model.getMaxNewInstances()),
                            "fieldWidth", BInteger.make(3)));

            // layout into grid
            BGridPane grid = new BGridPane(2);
            grid.add(null, new BLabel(lex.getText("add.type")));
            grid.add(null, typeField);
            grid.add(null, new BLabel(lex.getText("add.count")));
            grid.add(null, countField);

            // prompt for things
            String title = newCommand.getLabel();
            int r = BDialog.open(getManager(), title, grid, 3);
            // A result of 2 returns null, so nothing is created.
            if (r == 2) return null;

            // extract from grid
            MgrTypeInfo type = (MgrTypeInfo)typeField.getSelectedItem();
            int count = ((BInteger)countField.saveValue()).getInt();

            // build edit
            TrendScheduleMgrEdit edit = new TrendScheduleMgrEdit(getManager(), title);
            for (int i=0; i<count; ++i)
            {
                // Each pass makes a fresh component of the chosen type, so a count of 3 yields
                // three separate rows.
                BComponent comp = model.newInstance(type);

                MgrEditRow row = edit.addRow(edit.openMakeRow(comp, null, types));
                // On new rows the cells at indexes 1 and 2 get flag 1, while the discovery and
                // edit paths make the same columns read-only instead.
                row.getColumns()[1].setFlags(1);
                row.getColumns()[2].setFlags(1);
            }
            return edit;
        }

        /**
         * Handle add.
         */
        protected CommandArtifact doAdd(Object[] discovery, Context cx)
                throws Exception
        {
            // One edit collects every selected discovery object, skipping those that already match
            // a component in the extension.
            TrendScheduleMgrEdit edit = new TrendScheduleMgrEdit(getManager(), add.getLabel());
            boolean foundItemsToAdd = false;
            for (int i = 0; i < discovery.length; i++)
            {
                Object object = discovery[i];

                if (getLearn().getExisting(object) != null) continue;

                // toTypes ignores its argument and returns the model's new types, so every object
                // is offered BTrendScheduleExport.
                MgrTypeInfo[] types = getManager().getLearn().toTypes(object);
                if (types != null && types.length != 0)
                {
                    MgrEditRow row = edit.addRow(object, types);
                    // Item type and number come from the discovered module, so they are locked
                    // before toRow fills them in.
                    row.getColumns()[1].setReadOnly();
                    row.getColumns()[2].setReadOnly();
                    ((TrendScheduleExportLearn)getManager().getLearn()).toRow(object, row, cx);
                }
                foundItemsToAdd = true;
            }

            // If every selected object already exists the flag stays false and null is returned
            // without opening a dialog.
            return foundItemsToAdd ? edit.invoke(cx) : null;
        }

        /**
         * Runs the base discovery, then disables discover and enables cancel until jobComplete
         * reverses them.
         */
        public CommandArtifact doDiscover(Context cx) throws Exception {
            super.doDiscover(cx);

            ((ScheduleExportController) getController()).discover.setEnabled(false);
            ((ScheduleExportController) getController()).cancel.setEnabled(true);

            // The manager is an agent on the Trend schedule device extension, so its current value
            // is cast to that type.
            BTrendScheduleDeviceExt scheduleExt = (BTrendScheduleDeviceExt)getCurrentValue();

            BDiscoverScheduleJob scheduleJob = new BDiscoverScheduleJob();
            // The job locates the extension it must query through the extension's slot path ord.
            scheduleJob.setDeviceOrd(scheduleExt.getSlotPathOrd());


            // The learn part is given the submitted job so it can track it; its completion is
            // handled in jobComplete.
            getLearn().setJob(scheduleExt.submitScheduleDiscoveryJob(scheduleJob));
            return null;
        }


        /**
         * Handle edit.
         */
        @Override
        public CommandArtifact doEdit(Context cx) throws Exception
        {
            BComponent[] selectedComponents = getSelectedComponents();
            // An empty selection returns null and opens no dialog.
            if (selectedComponents.length == 0) return null;

            TrendScheduleMgrEdit edit = new TrendScheduleMgrEdit(getManager(), super.edit.getLabel());
            BComponent component = getManager().getTarget();

            for(int i = 0; i < selectedComponents.length; ++i) {
                // The name is the target's display name for the slot matching the component's
                // name, falling back to the raw slot name when that is null.
                String nameToUse = component.getDisplayName(component.getSlot(selectedComponents[i].getName()), cx);
                if(nameToUse == null) {
                    nameToUse = selectedComponents[i].getName();
                }
                // The chosen name is escaped with TrendUtil before it becomes the row name.
                nameToUse = TrendUtil.getEscapedDisplayName(nameToUse,true);
                edit.addRowWithName(selectedComponents[i], nameToUse);
            }
            // All rows start selected so the whole selection is edited at once.
            edit.setSelectAll(true);
            return edit.invoke(cx);
        }
    }

    /**
     * TrendScheduleExportLearn fills the discovery table and turns discovered modules into
     * TrendScheduleExport rows.
     */
    class TrendScheduleExportLearn extends MgrLearn
    {
        public TrendScheduleExportLearn(BTrendScheduleExportManager exportManager)
        {
            super(exportManager);
        }

        /**
         * Fills the default name from the module label and the item type and number cells from the
         * module; commit later reads these cells through colItemType and colItemNumber.
         */
        public void toRow(Object dis, MgrEditRow row, Context cx) throws Exception
        {
            // Discovery objects must be BDiscoveredModule; any other type throws
            // ClassCastException here.
            BDiscoveredModule entry = (BDiscoveredModule)dis;
            row.setDefaultName(entry.getLabel());
            row.setCell(colItemType, BString.make(entry.getModuleType()));
            row.setCell(colItemNumber, BInteger.make(entry.getModuleNumber()));
        }

        protected MgrColumn[] makeColumns()
        {
            return new MgrColumn[]{
                    new MgrColumn.Prop(BDiscoveredModule.label, 1),
                    new MgrColumn.Prop(BDiscoveredModule.moduleType, 5),
                    new MgrColumn.Prop(BDiscoveredModule.moduleNumber, 1)
            };
        }

        /**
         * Every discovery row shows the same cloud icon with an export badge.
         */
        public BImage getIcon(Object discovery) { return iconImg; }

        public MgrTypeInfo[] toTypes(Object arg0) throws Exception {
            return getModel().getNewTypes();
        }

        /**
         * This overload leaves the row untouched; doAdd calls the context version directly
         * instead.
         */
        @Override
        public void toRow(Object discovery, MgrEditRow row) throws Exception {

        }

        public boolean isMatchable(Object dis, BComponent db)
        {
            if (dis instanceof BDiscoveredCalendar)
            {
                return ((BDiscoveredCalendar)dis).is(db);
            }
            BDiscoveredTimeSchedule entry = (BDiscoveredTimeSchedule)dis;
            return  entry.is(db);
        }
        /**
         * Only discovered time schedules and calendars can match; any other object, or an
         * exception from the comparison, counts as not existing, and the exception is logged at
         * INFO.
         */
        public boolean isExisting(Object discovery, BComponent component)
        {
            try
            {
                if (discovery instanceof BDiscoveredTimeSchedule)
                {
                    return ((BDiscoveredTimeSchedule)discovery).is(component);
                }
                else if(discovery instanceof BDiscoveredCalendar)
                {
                    return  ((BDiscoveredCalendar) discovery).is(component);
                }
            }
            catch (Exception e)
            {
                Logger.getAnonymousLogger().log(Level.INFO, "Error matching existing component.", e);
            }
            return false;
        }

        @Override
        public void jobComplete(BJob job) {
            // Base handling runs first; the command states are then restored and the job's results
            // loaded into the table.
            super.jobComplete(job);
            ((ScheduleExportController)getController()).discover.setEnabled(true);
            ((ScheduleExportController)getController()).cancel.setEnabled(false);
            updateDiscoveryScheduleRows(job);
        }
    }


    /**
     * Edit dialog whose rows are committed to the schedule device extension.
     *
     */
    protected class TrendScheduleMgrEdit extends MgrEdit
    {
        public TrendScheduleMgrEdit(BAbstractManager manager, String title)
        {
            super(manager, title);
        }
        /**
         * Builds a row for a new component with no discovery object but with the type list, as
         * promptForNew needs.
         */
        public MgrEditRow openMakeRow(BComponent target, Object discovery, MgrTypeInfo[] types)
                throws Exception
        {
            return new MgrEditRow(target, discovery, types);
        }
        /**
         * Wraps an existing component with no discovery or types, locks the columns at indexes 1
         * and 2, and replaces the row name with the given display name.
         */
        public final MgrEditRow addRowWithName(BComponent target, String displayName)
                throws Exception
        {
            MgrEditRow newRow = makeRow(target, null, null);
            MgrEditRow result = addRow(newRow);
            result.getColumns()[1].setReadOnly();
            result.getColumns()[2].setReadOnly();
            result.setName(displayName);
            return result;
        }
        public CommandArtifact commit()
                throws Exception
        {
            MgrEditRow[] rowsToCommit = getRows();

            // An empty edit returns null and changes nothing.
            if (rowsToCommit.length == 0) return null;

            // The manager's target is the device extension that receives the committed rows.
            BTrendScheduleDeviceExt importExt = (BTrendScheduleDeviceExt)getManager().getTarget();

            if(importExt == null) {
                // Throwing here aborts the commit before any row is added.
                throw new Exception("Could not locate schedule import device extension instance?");
            }

            // The same column objects used to fill the rows are passed in, so the util reads item
            // type and number from the matching cells.
            TrendScheduleUtil.addRowsToModel(importExt,rowsToCommit, getManager(),colItemType,colItemNumber,false);

            return null;
        }
    }
///////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////

    /**
     * Loads the discovered modules of a schedule discovery job into the learn table,
     * sorted by module number.
     * @param event - the finished job; anything other than a BDiscoverScheduleJob is ignored.
     */
    public void updateDiscoveryScheduleRows(BComponent event) {
        try{
            // Only a BDiscoverScheduleJob is handled; any other completed job leaves the table as
            // it is.
            if(!(event instanceof BDiscoverScheduleJob)) {
                return;
            }
            BDiscoverScheduleJob discoverScheduleJob = (BDiscoverScheduleJob) event;
            // The results component's slots are loaded first so that getChildren sees the
            // discovered modules.
            discoverScheduleJob.getResults().loadSlots();
            // Modules numbered 7, 2 and 5 are listed as 2, 5, 7; equal numbers keep their child
            // order, since sorting an ordered stream is stable.
            BDiscoveredModule[] rows = Arrays.stream(discoverScheduleJob.getResults().getChildren(BDiscoveredModule.class)).sorted(Comparator.comparingInt(BDiscoveredModule::getModuleNumber)).toArray(BDiscoveredModule[]::new);
            // The sorted modules replace the learn table's root rows.
            getLearn().updateRoots(rows);

        }
        catch(Exception e)
        {
            // Errors are logged at INFO and not rethrown, so jobComplete still finishes normally.
            Logger.getAnonymousLogger().log(Level.INFO, "Error updating discovery rows.", e);
        }
    }


///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

    private static final Lexicon lex = Lexicon.make(BTrendScheduleExportManager.class);

    // These column objects are shared by the model, the learn part's setCell calls and commit;
    // cells are keyed by the column instance, so the same objects must be used throughout.
    private MgrColumn colItemNumber               = new MgrColumn.Prop(BTrendScheduleExport.itemNumber, 1);
    private MgrColumn colItemType                 = new MgrColumn.Prop(BTrendScheduleExport.itemType, 1);
    private MgrColumn colSupervisorOrd            = new MgrColumn.Prop(BTrendScheduleExport.supervisorOrd, 1);
    private MgrColumn colMatchScheduleImport      = new MgrColumn.Prop(BTrendScheduleExport.matchScheduleImport, 1);

    // Shared by every model built here; it is read only when the execution time column is made.
    private static Property[] timePath = new Property[]{BDescriptor.executionTime, BTimeTrigger.triggerMode};

    // Built once and returned by getIcon for every discovery row.
    private static final BImage iconImg  = BImage.make(BIcon.make(BIcon.std("cloud.png"), BIcon.std("badges/export.png")));

    private static final int ITEM_TYPE_COL_INDEX  = 1;
    private static final int ITEM_NUM_COL_INDEX   = 2;

}
