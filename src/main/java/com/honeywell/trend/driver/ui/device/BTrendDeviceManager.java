/*
 * Workbench device manager for a BTrendLan. It lists the LAN's BTrendDevice components in a table,
 * runs LAN discovery and device-update jobs, and turns discovered BTrendDeviceEntry results into
 * new devices. TrendDeviceModel fixes the table columns and the single creatable type.
 * TrendDeviceController adds an update command to the inherited discover, add and edit commands.
 * TrendDeviceLearn fills edit rows from discovery entries, and DeviceMgrEdit commits those rows
 * inside one transaction on the LAN. The controller, the learn's job callback and the selection
 * handling all share the one updateCommand field, enabling and disabling it together with discover
 * and cancel around each job.
 */
package com.honeywell.trend.driver.ui.device;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BDeviceLearnStatus;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceAuthentication;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConnectivity;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceTimeConfiguration;
import com.honeywell.trend.driver.core.jobs.BLanDiscoveryJob;
import com.honeywell.trend.driver.core.jobs.BUpdateDevicesJob;
import com.honeywell.trend.driver.core.jobs.data.BTrendDeviceEntry;
import com.honeywell.trend.driver.core.util.DisplayNameUtils;
import com.honeywell.trend.driver.ui.util.TrendWbUtil;
import com.tridium.util.ComponentTreeCursor;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sync.Transaction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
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
 * The Trend public BAbstractManager implementation.
 *
 */
@NiagaraType(
        agent = @AgentOn(types = { "TrendN4:TrendLan" })
)
public final class BTrendDeviceManager extends BDeviceManager
{
    /** @return The BTrendDeviceManager type */
    public Type getType() { return TYPE; }
    /**The BTrendDeviceManager Type */
    public static final Type TYPE = Sys.loadType(BTrendDeviceManager.class);

    /** Resource Lexicon for device components */
    private static final Lexicon lexicon = Lexicon.make(BTrendDevice.class);

    /** Resource Lexicon for the device manager texts */
    private static final Lexicon lexiconWb = Lexicon.make(BTrendDeviceManager.class);

    /** Update device command */
    private TrendDeviceController.UpdateDeviceCommand updateCommand = null;

    // Used only by updateDiscoveredDevices, which logs failures at FINEST.
    private static final Logger LOG = Logger.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_SYSTEM_DISCOVERY.getLoggerName());

    /**
     * component depth we are subscribing for event change
     */
    private static final int DEPTH_SUBSCRIBE = 1;

    /**
     * inner component event listener
     */
    private final Subscriber subscriber = new Subscriber()
    {
        // Receives events for the LAN and for every device configuration subscribed through this
        // one Subscriber. The manager's own handling runs before any resubscription, so the table
        // reflects the change first.
        public void event(BComponentEvent ev)
        {
            handleComponentEvent(ev);

            // any add event (id 1) should trigger a resubscription
            if (ev.getId() == 1)
            {
                // The source of an add event is passed on, so its BTrendDevice children, or all
                // its descendant devices in all-descendants mode, get their configuration
                // subscribed as well.
                subscribeDeviceDetails(ev.getSourceComponent());
            }
        }
    };

    /////////////////////////////////////////////////////////
    // Manager Infrastructure
    /////////////////////////////////////////////////////////
    /**
     * Make the model to control the content of the table.
     */
    @Override
    protected MgrModel makeModel()
    {
        // Supplies the table columns, the only creatable type and the model's subscription depth.
        return new TrendDeviceModel(this);
    }

    /**
     * Make the controller for the manager
     * @return Controller
     */
    @Override
    protected MgrController makeController()
    {
        // Building the controller also creates updateCommand. subscribeDeviceDetails casts
        // getController() to this class to read its all-descendants toggle.
        return new TrendDeviceController(this);
    }

    /**
     * Create and store the learn for the TrendManager
     * @return learn
     */
    @Override
    protected MgrLearn makeLearn()
    {
        // Receives discovery job results and converts BTrendDeviceEntry items into edit rows.
        return new TrendDeviceLearn(this);
    }

    // Runs when the manager is given a LAN. The super call comes first because
    // subscribeDeviceDetails reads controller state. The subscriber then watches the LAN itself
    // plus each device's configuration, so changes below the model's subscribe depth still reach
    // handleComponentEvent.
    @Override
    public void doLoadValue(BObject value, Context cx)
    {
        super.doLoadValue(value, cx);

        // subscribe the defined component depth
        subscriber.subscribe(value.asComponent());

        // also subscribe subcomponents level 1 of type device.
        subscribeDeviceDetails(value.asComponent());
    }

    /**
     * <ul>
     *    <li>1) overridden to unsubscribe all events</li>
     *    <li>2) calls super implementation</li>
     * </ul>
     */
    @Override
    public void deactivated()
    {
        // Every subscription made by doLoadValue and subscribeDeviceDetails goes through this one
        // Subscriber, so a single call releases them all before the inherited teardown runs.
        subscriber.unsubscribeAll();
        super.deactivated();
    }

    /**
     * Subscribe for depth 2 BTrendDevice#configuration.
     *
     * @param value the component whose devices are subscribed.
     */
    /*package*/ void subscribeDeviceDetails(BComponent value)
    {
        BTrendDevice[] devices;
        // The all-descendants toggle chooses between walking the whole subtree and taking only
        // direct children. A device placed in a folder under the LAN is therefore subscribed only
        // when the toggle is selected.
        boolean isAll = ((TrendDeviceController) getController()).allDescendants.isSelected();
        if (isAll)
        {
            Array devicesArray = new Array(BTrendDevice.class);
            // try-with-resources closes the cursor even if the walk throws.
            // next(BTrendDevice.class) advances to the next device and returns false once the tree
            // is exhausted.
            try (ComponentTreeCursor cursor = new ComponentTreeCursor(value, (Context)null))
            {
                while (cursor.next(BTrendDevice.class))
                {
                    devicesArray.add(cursor.get());
                }
                // trim() turns the collected devices into an array sized to the count found, which
                // is empty when the subtree has no devices.
                devices = (BTrendDevice[]) devicesArray.trim();
            }
        }
        else
        {
            devices = (BTrendDevice[]) value.getChildren(BTrendDevice.class);
        }

        for (int i = 0; i < devices.length; i++)
        {
            BTrendDevice device = devices[i];
            BTrendDeviceConfiguration configuration = device.getConfiguration();
            // Each configuration is subscribed one level deeper than the model's depth of 1. This
            // lets edits inside identification, connectivity or learn status produce events.
            subscriber.subscribe(configuration, DEPTH_SUBSCRIBE + 1);
        }
    }

    /////////////////////////////////////////////////////////
    // Model
    /////////////////////////////////////////////////////////

    /**
     * The TrendDeviceModel
     *
     */
    private class TrendDeviceModel extends DeviceModel
    {
        public TrendDeviceModel(BDeviceManager manager)
        {
            super(manager);
        }

        /**
         * Indicate types of new devices.
         * @return Array of trend containing BTrendDevice makes
         */
        @Override
        public MgrTypeInfo[] getNewTypes()
        {
            // BTrendDevice is the only creatable type, so the drop-down in promptForNew and the
            // learn's toTypes both offer just this one.
            return new MgrTypeInfo[]{MgrTypeInfo.make(BTrendDevice.TYPE)};
        }

        /**
         * @return a BTrendDevice type
         */
        @Override
        public Type[] getIncludeTypes()
        {
            // Limits the table rows to BTrendDevice components.
            return new Type[]{BTrendDevice.TYPE};
        }

        /**
         * @return Columns based on the Device Manager Columns
         */
        @Override
        protected MgrColumn[] makeColumns()
        {
            // Returns a copy, so any change made to the returned array leaves the manager's shared
            // columns field intact.
            return Arrays.copyOf(columns, columns.length);
        }

        /**
         * Limit the subscription depth to TrendDevice
         *
         */
        @Override
        public int getSubscribeDepth()
        {
            // The model subscribes only one level deep; configuration details reach the manager
            // through its own subscriber instead.
            return DEPTH_SUBSCRIBE;
        }
    }

    /////////////////////////////////////////////////////////
    // Controller
    /////////////////////////////////////////////////////////

    /**
     * The TrendDeviceController
     *
     */
    private class TrendDeviceController extends DeviceController
    {
        /**
         * Create and store the controller for the specified manager.
         *
         * @param manager Device manager
         */
        public TrendDeviceController(BDeviceManager manager)
        {
            super(manager);
            // updateCommand is a field of the outer manager, so makeCommands, updateCommands,
            // doDiscover and the learn's jobComplete all toggle this same instance.
            updateCommand = new UpdateDeviceCommand(manager);
            updateCommand.setFlags(15);
        }

        /**
         * Set the enabled state of the commands based on currently selected rows.
         */
        @Override
        public void updateCommands()
        {
            super.updateCommands();
            int[] sel = getSelectedRows();
            // Update needs at least one selected row, because doUpdateDevice builds its ORD list
            // from the selection; with zero rows selected the command is disabled.
            updateCommand.setEnabled(sel.length > 0);
        }

        /**
         * Create new devices from the added discoveries.
         * @param discovery Array of the discoveries requested
         * @param cx Context
         * @return CommandArtifact
         * @throws Exception If an error is encountered during parsing
         */
        @Override
        protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
        {
            // One dialog collects rows for all chosen discoveries, and it is opened only if at
            // least one row was added.
            DeviceMgrEdit addMrgEdit = new DeviceMgrEdit(getManager(), add.getLabel());
            boolean foundItemsToAdd = false;
            for (int i = 0; i < discovery.length; i++)
            {
                Object dis = discovery[i];

                // skip if entry is already added
                if (getLearn().getExisting(dis) != null)
                {
                    continue;
                }

                // toTypes returns the model's new types, so every entry maps to BTrendDevice. The
                // null-or-empty check skips any entry for which nothing could be created.
                MgrTypeInfo[] types = getManager().getLearn().toTypes(dis);
                if ((types == null) || (types.length == 0))
                {
                    continue;
                }

                // addRow creates a new BTrendDevice from types[0] and copies the entry's icon onto
                // it. toRow then fills the row's cells from the entry.
                MgrEditRow row = addMrgEdit.addRow(dis, types);
                getManager().getLearn().toRow(dis, row);
                foundItemsToAdd = true;
            }

            // When nothing is left to add, for example because every selected discovery already
            // exists in the LAN, no dialog opens and null is returned.
            return foundItemsToAdd ? addMrgEdit.invoke(cx) : null;
        }

        /**
         * Edit the selected rows of the component.
         * @return CommandArtifact
         * @throws Exception If an error is encountered during parsing
         */
        @Override
        public CommandArtifact doEdit(Context cx) throws Exception
        {
            BComponent[] selectedItems = getSelectedComponents();
            if (selectedItems.length == 0)
            {
                return null;
            }

            // Call getDisplayName to make use of "displayName" annotated slots
            DeviceMgrEdit editMgrEdit = new DeviceMgrEdit(getManager(), edit.getLabel());
            for (int i = 0; i < selectedItems.length; i++)
            {
                // The row title prefers the display name the device's parent holds for its slot, and
                // falls back to the raw slot name when that lookup returns null.
                String nameToUse = selectedItems[i].getParent().getDisplayName(
                                selectedItems[i].getParent().getSlot(selectedItems[i].getName()), cx);
                if (nameToUse == null)
                    nameToUse = selectedItems[i].getName();

                editMgrEdit.addRowWithName(selectedItems[i], nameToUse);
            }
            // All rows start selected in the edit dialog.
            editMgrEdit.setSelectAll(true);
            return editMgrEdit.invoke(cx);
        }

        /**
         * Activate the discover trigger
         *
         * @return CommandArtifact
         * @throws Exception Error obtaining Manager
         */
        @Override
        public CommandArtifact doDiscover(Context cx) throws Exception
        {
            // The inherited discover handling runs first; the command states set afterwards take
            // precedence over any it changed.
            super.doDiscover(cx);
            // Discover and update stay disabled until TrendDeviceLearn.jobComplete turns them back
            // on, so this view does not start a second job while one is running.
            discover.setEnabled(false);
            updateCommand.setEnabled(false);
            cancel.setEnabled(true);
            
            //Launch discover Job
            BTrendLan trendLan = (BTrendLan)getCurrentValue();
            // The LAN creates and submits the discovery job. Handing it to the learn makes
            // jobComplete fire when it ends, and updateDiscoveredDevices then reads the job's
            // results.
            getLearn().setJob(trendLan.submitLanDiscoveryJob());
            
            return null;
        }

        /**
         * Handles the update command. It switches to learn mode, collects the session ORDs of the
         * selected devices and submits a BUpdateDevicesJob through the LAN.
         */
        public CommandArtifact doUpdateDevice() throws Exception
        {
            // update mode
            learnMode.setSelected(true);

            // handle selected devices
            BComponent[] selectedDevices = getSelectedComponents();
            BTrendLan trendLan = (BTrendLan)getCurrentValue();
            BOrdList list = BOrdList.DEFAULT;
            for (BComponent comp : selectedDevices)
            {
                // BOrdList.DEFAULT marks the empty list. The first ORD starts a new list and later
                // ones are appended, so three selected devices give a list of three ORDs in
                // selection order.
                if (list.equals(BOrdList.DEFAULT))
                {
                    list = BOrdList.make(comp.getOrdInSession());
                }
                else
                {
                    list = BOrdList.add(list, comp.getOrdInSession());
                }
            }

            // check if there are selected devices
            if (!list.equals(BOrdList.DEFAULT))
            {
                //Set the Cancel state to enabled
                cancel.setEnabled(true);
                
                // lets disable until we're finished
                updateCommand.setEnabled(false);
                // Commands are disabled only when a job is actually submitted; with an empty
                // selection nothing changes except learn mode.
                discover.setEnabled(false);
                    
                //Launch update job
                BUpdateDevicesJob learnJob = new BUpdateDevicesJob(); 
                learnJob.setSelectedDevices(list);
                // The learn tracks this job just as it tracks discovery. When it ends,
                // updateDiscoveredDevices loads results only if the job is a BLanDiscoveryJob.
                getLearn().setJob(trendLan.submitDeviceUpdateJob(learnJob));
            }
            return null;
        }

        /**
         * Create a new edit with the specified discovery.
         * @param cx Context
         * @return MgrEdit
         * @throws Exception Error obtaining Manager
         */
        @Override
        public MgrEdit promptForNew(Context cx) throws Exception
        {
            MgrModel model = getManager().getModel();
            MgrTypeInfo[] types = model.getNewTypes();
            // TrendDeviceModel always returns one type, so this error branch does not run for this
            // manager.
            if (types == null)
            {
                BDialog.error(getManager(), "Must override MgrModel.getNewTypes()");
                return null;
            }
            MgrTypeInfo.markDuplicates(types);

            // types drop down
            BListDropDown deviceDropDown = new BListDropDown();
            // Each type is listed with its icon. Index 0 preselects the first type, which is
            // BTrendDevice, the only one offered.
            Arrays.stream(types).forEach(lan -> deviceDropDown.getList().addItem(lan.getIcon(), lan));
            deviceDropDown.setSelectedIndex(0);

            // count field
            BIntegerFE countField = new BIntegerFE();
            // The count editor starts at 1 and its facets bound it between 1 and the model's
            // getMaxNewInstances().
            countField.loadValue(BInteger.make(1),
                    BFacets.make(
                            "min", BInteger.make(1),
                            "max", BInteger.make(model.getMaxNewInstances()),
                            "fieldWidth", BInteger.make(3)));

            // middle layout
            BGridPane grid = new BGridPane(2);
            // The two-column grid fills row by row, pairing each label with the editor beside it.
            grid.add(null, new BLabel(lexicon.getText("add.type")));
            grid.add(null, deviceDropDown);
            grid.add(null, new BLabel(lexicon.getText("add.count")));
            grid.add(null, countField);

            // open dialog with OK and Cancel buttons; 2 is Cancel
            String title = newCommand.getLabel();
            int r = BDialog.open(getManager(), title, grid, 3);
            if (r == 2)
            {
                return null;
            }

            // create new edit
            MgrTypeInfo type = (MgrTypeInfo) deviceDropDown.getSelectedItem();
            // The count is read after the dialog closes. For a count of 4, the loop below makes
            // four fresh BTrendDevice rows with no discovery attached.
            int count = ((BInteger) countField.saveValue()).getInt();
            DeviceMgrEdit newMgrEdit = new DeviceMgrEdit(getManager(), title);
            for (int i = 0; i < count; i++)
                newMgrEdit.addRow(newMgrEdit.openMakeRow(model.newInstance(type), null, types)).getColumns()[3].setFlags(1);
            return newMgrEdit;

        }

        /**
         * Obtain the commands of the controller, including the update command
         * @return commands for the MgrController
         */
        @Override
        protected MgrController.IMgrCommand[] makeCommands()
        {
            // Inherited commands keep their order and updateCommand is appended last. The new
            // array is exactly one element longer, so index equals commands.length at the final
            // assignment.
            MgrController.IMgrCommand[] commands = super.makeCommands();
            MgrController.IMgrCommand[] outputCommands = new MgrController.IMgrCommand[commands.length + 1];
            int index = 0;
            for (MgrController.IMgrCommand mgrCommand : commands)
            {
                outputCommands[index] = mgrCommand;
                index++;
            }

            // add updateCommand
            outputCommands[index] = updateCommand;
            return outputCommands;
        }

        /** Update device command */
        private class UpdateDeviceCommand extends MgrCommand
        {
            public UpdateDeviceCommand(BWidget owner) {
                // Label and icon come from the device lexicon under the updateDevice key.
                super(owner, lexicon, "updateDevice");
            }

            @Override
            public CommandArtifact doInvoke() throws Exception {
                // Delegates to the enclosing controller's doUpdateDevice.
                return doUpdateDevice();
            }
        }

    }   // end controller

    /////////////////////////////////////////////////////////
    // Learn
    /////////////////////////////////////////////////////////

    /**
     * The TrendLearn
     *
     */
    private class TrendDeviceLearn extends MgrLearn
    {
        public TrendDeviceLearn(BTrendDeviceManager manager)
        {
            super(manager);
        }

        /**
         * Function to create each row within the learn manager
         * @param input item to become a row in learn
         * @param mgrEditRow target row edit
         */
        @Override
        public void toRow(Object input, MgrEditRow mgrEditRow) throws Exception {
            // Any failure, such as an input that is not a BTrendDeviceEntry, is logged at INFO.
            // The row is left partly filled instead of the add being aborted.
            try {
                BTrendDeviceEntry entry = (BTrendDeviceEntry) input;
                BTrendDeviceIdentity identity = entry.getDeviceIdentity();

                // The provisional name is O, the address padded to three digits, then a question
                // mark: address 7 gives O007?. addRowsToModel later replaces it with the name from
                // TrendUtil.formSlotName.
                mgrEditRow.setName(String.format("O%03d?", identity.getDeviceAddress()));

                // These cells use the manager's columns rather than the learn columns, because the
                // row edits a new BTrendDevice. The identifier put into colName later becomes the
                // device's display name.
                mgrEditRow.setCell(colName, BString.make(identity.getDeviceIdentifier()));
                mgrEditRow.setCell(colDeviceGroup, identity.getDeviceGroup());
                mgrEditRow.setCell(colDeviceAddress, BInteger.make(identity.getDeviceAddress()));
                mgrEditRow.setCell(colSiteGuid, BString.make(identity.getSiteGUID()));
                mgrEditRow.setCell(colMacAddress, BString.make(identity.getMacAddress()));
                mgrEditRow.setCell(colVersion, BString.make(identity.getVersionString()));
                // Timemaster is read from the entry itself, not from its identity, and ends up in
                // the device's timeManagement settings.
                mgrEditRow.setCell(colTimemaster, BBoolean.make(entry.getTimemaster()));
                mgrEditRow.setCell(colAttribute2, BString.make(identity.getAttribute2()));
                mgrEditRow.setCell(colAttribute3, BString.make(identity.getAttribute3()));
                mgrEditRow.setCell(colAttribute4, BString.make(identity.getAttribute4()));
                mgrEditRow.setCell(colAttribute5, BString.make(identity.getAttribute5()));
                mgrEditRow.setCell(colAttribute6, BString.make(identity.getAttribute6()));
                mgrEditRow.setCell(colAttribute7, BString.make(identity.getAttribute7()));
                // The entry's device facets are wrapped as BFacets for the configuration's
                // deviceFacets column.
                mgrEditRow.setCell(colFacets, BFacets.make(entry.getDeviceFacets()));

            } catch (Exception e) {
                Logger.getAnonymousLogger().log(Level.INFO, "Error creating table row.", e);
            }
        }

        /**
         * Create the learn element columns
         */
        @Override
        protected MgrColumn[] makeColumns()
        {
            // Learn columns read from a BTrendDeviceEntry, mostly through its deviceIdentity,
            // whereas the manager columns go through a device's configuration.
            return new MgrColumn[]{colLearnDeviceName, colLearnDeviceAddress, colLearnDeviceVersion, colLearnDeviceGroup,
                    colLearnDeviceMac, colLearnSiteGuid, colLearnTimemaster, colLearnWComms,
                    colLearnAttribute2, colLearnAttribute3, colLearnAttribute4, colLearnAttribute5, colLearnAttribute6, colLearnAttribute7,
                    colLearnDeviceFacets};
        }

        /**
         * Obtain icon of current item
         * @param discovery parameter with the device entry object
         * @return BImage icon that helps represent the device in learn mode
         */
        @Override
        public BImage getIcon(Object discovery)
        {
            // An entry may carry a dynamic icon slot. If that slot is absent or is not a BIcon,
            // and for any non-entry object, the standard device.png is shown.
            if (discovery instanceof BTrendDeviceEntry) {
                BValue dynamic = ((BTrendDeviceEntry) discovery).get("icon");
                if (dynamic instanceof BIcon) {
                    return BImage.make((BIcon) dynamic);
                } else {
                    return BImage.make(BIcon.std("device.png"));
                }
           }
           return BImage.make(BIcon.std("device.png"));
        }

            /**
             * Match the discovery entry to an existing entry
             * @param discovery parameter with the device entry object
             * @param component parameter with the database component
             * @return boolean indicating if the entries are the same (so don't need to add to model)
             */
        @Override
        public boolean isExisting(Object discovery, BComponent component)
        {
            // isExisting and isMatchable both delegate to BTrendDeviceEntry.is, so an entry
            // matches a component exactly when it is treated as existing. doAdd skips entries for
            // which getExisting finds a component.
            BTrendDeviceEntry entry = (BTrendDeviceEntry) discovery;
            return entry.is(component);
        }

        @Override
        public boolean isMatchable(Object discovery, BComponent database)
        {
            BTrendDeviceEntry entry = (BTrendDeviceEntry) discovery;
            return entry.is(database);
        }

        /**
         * New element type
         */
        @Override
        public MgrTypeInfo[] toTypes(Object o) throws Exception {
            // Every discovery maps to the model's new types, whatever the entry contains.
            return getModel().getNewTypes();
        }

        /**
         * Restore the command states and show the discovered devices
         */
        public void jobComplete(BJob event)
        {
            // The inherited completion handling runs first. Then discover is re-enabled and cancel
            // disabled, and update is enabled only when rows are selected, using the same rule as
            // updateCommands.
            super.jobComplete(event);
            
            getController().discover.setEnabled(true);
            getController().cancel.setEnabled(false);
            if (getController().getSelectedRows().length > 0)
                updateCommand.setEnabled(true);
            else
                updateCommand.setEnabled(false);

            updateDiscoveredDevices(event);
        }

        /**
         * Update the list of discovered devices after the job completes.
         * @param event whose job results to use.
         */
        private void updateDiscoveredDevices(BComponent event)
        {
            try
            {
                // Update jobs also end here. Only a BLanDiscoveryJob has device entries to show,
                // so any other job returns early.
                if (!(event instanceof BLanDiscoveryJob))
                {
                    return;
                }
                final BLanDiscoveryJob deviceJob= (BLanDiscoveryJob) event;
                // Loads the results component's slots before getChildren reads its entries.
                deviceJob.getResults().loadSlots();
                BTrendDeviceEntry[] entries = deviceJob.getResults().getChildren(BTrendDeviceEntry.class);
                // Entries are sorted by device address, so addresses 12, 3, 7 come out as 3, 7, 12
                // before they replace the learn roots.
                entries = Arrays.stream(entries).sorted(Comparator.comparingInt(x -> ((BTrendDeviceEntry) x).getDeviceIdentity().getDeviceAddress())).toArray(BTrendDeviceEntry[]::new);
                getLearn().updateRoots(entries);
            }
            catch (Exception e)
            {
                // Failures are swallowed, logged only when FINEST is enabled. The learn list keeps
                // its previous roots.
                if (LOG.isLoggable(Level.FINEST))
                {
                    LOG.log(Level.FINEST, "An unexpected error occurred while updating the discovered LANs.", e);
                }
            }
        }

        /**
         * Each learn column is a property path from BTrendDeviceEntry into deviceIdentity; this
         * one reads deviceIdentity, then deviceIdentifier.
         */
        private final MgrColumn colLearnDeviceName = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.deviceIdentifier});
        private final MgrColumn colLearnDeviceAddress = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.deviceAddress});
        /**
         * Only the version column sets an explicit header text.
         */
        private final MgrColumn colLearnDeviceVersion = new MgrColumn.PropPath("Firmware Version", new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.versionString}, 0);
        private final MgrColumn colLearnDeviceMac = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.macAddress});
        private final MgrColumn colLearnSiteGuid = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.siteGUID});
        /**
         * Timemaster is a direct property of the entry rather than a path into its identity.
         */
        private final MgrColumn colLearnTimemaster = new MgrColumn.Prop(BTrendDeviceEntry.timemaster);
        private final MgrColumn colLearnDeviceGroup = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.deviceGroup});
        /**
         * hexEncodedWComms has no manager column; addRowsToModel copies it straight from the
         * discovery entry into the device identity.
         */
        private final MgrColumn colLearnWComms = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.hexEncodedWComms}, 2);
        private final MgrColumn colLearnAttribute2 = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.attribute2}, 7);
        private final MgrColumn colLearnAttribute3 = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.attribute3}, 7);
        private final MgrColumn colLearnAttribute4 = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.attribute4}, 7);
        private final MgrColumn colLearnAttribute5 = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.attribute5}, 7);
        private final MgrColumn colLearnAttribute6 = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.attribute6}, 7);
        private final MgrColumn colLearnAttribute7 = new MgrColumn.PropPath(new Property[]{BTrendDeviceEntry.deviceIdentity, BTrendDeviceIdentity.attribute7}, 7);
        private final MgrColumn colLearnDeviceFacets = new MgrColumn.Prop(BTrendDeviceEntry.deviceFacets, 7);
    }

    /////////////////////////////////////////////////////////
    // MgrEdit
    /////////////////////////////////////////////////////////
    private class DeviceMgrEdit extends MgrEdit
    {
        /**
         * Constructor
         * @param manager is the associated TrendDeviceManager
         * @param title is the manager title
         */
        public DeviceMgrEdit(BAbstractManager manager, String title)
        {
            super(manager, title);
        }

        /**
         * Add rows to the current edit
         * @param discovery is the discovered device entry
         * @param types is the MgrTypeInfo object
         * @return a MgrEditRow objet containing the row data
         * @throws Exception is thrown if parsing fails, primarily caused by MgrTypesInfo making
         */
        @Override
        public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types) throws Exception
        {
            // Every discovered entry becomes a new instance of types[0], which here is
            // BTrendDevice.
            MgrEditRow newRow = openMakeRow(((MgrModel) getManager().getModel()).newInstance(types[0]), discovery, types);
            return addRow(newRow);
        }

        /**
         * Make an edit row for the specified component.
         * @param target is the new component
         * @param discovery is the discovered device entry, or null
         * @param types is the MgrTypesInfo object
         * @return a edit row
         * @throws Exception Errors obtaining rows
         */
        public MgrEditRow openMakeRow(BComponent target, Object discovery, MgrTypeInfo[] types) throws Exception
        {
            // For a row built from a BTrendDeviceEntry, the entry's icon is copied into an icon
            // slot on the new component. The slot is added if missing and overwritten otherwise,
            // so getRowIcon shows the discovered icon.
            BComponent output = target;
            if (discovery != null && discovery instanceof BTrendDeviceEntry)
            {
                if (output.get("icon") == null)
                {
                    output.add("icon", (((BTrendDeviceEntry) discovery).getIcon()));
                } else
                {
                    output.set("icon", (((BTrendDeviceEntry) discovery).getIcon()));
                }
            }
            return new MgrEditRow(output, discovery, types);
        }

        /**
         * Create an edit row for the specified component and
         * add it to the table with the component's name.
         * @param target in consideration
         * @param displayName is the name of the row
         * @return MgrEditRow of interest
         * @throws Exception failure caused by adding the MgrEditRow to the edit
         */
        public final MgrEditRow addRowWithName(BComponent target, String displayName) throws Exception
        {
            // Rows for existing components carry no discovery and no types, so addRowsToModel
            // leaves their connectivity and identity untouched.
            MgrEditRow newRow = makeRow(target, null, null);
            MgrEditRow result = addRow(newRow);
            // The name is set after the row is added to the edit.
            result.setName(displayName);
            return result;
        }

        /**
         * Commit device changes to the Trend LAN
         * @throws Exception is thrown if the Trend LAN can't be found
         */
        @Override
        public CommandArtifact commit() throws Exception
        {
            // An empty edit returns early, so addRowsToModel always receives at least one row and
            // can safely read rowsToCommit[0].
            MgrEditRow[] rowsToCommit = getRows();
            if (rowsToCommit.length == 0)
            {
                return null;
            }

            // The target is the LAN this manager is viewing; the cast throws ClassCastException
            // for any other target type.
            BTrendLan objLan = (BTrendLan) getManager().getTarget();
            if (objLan == null)
            {
                throw new Exception("Could not find Trend Lan.");
            }

            addRowsToModel(objLan, rowsToCommit);
            return null;
        }

        /**
         * The first row decides the mode for every row. An edit keeps every row, while an add
         * keeps only rows whose address is not yet used by a device in the LAN.
         */
        public void addRowsToModel(BTrendLan objLan, MgrEditRow[] rowsToCommit) throws Exception
        {
            final boolean isEdit = rowsToCommit[0].getEdit().isEdit();

            // findDuplicateDevices returns the row addresses that no existing device uses, or
            // every row address when editing.
            List<Integer> devicesWhichNotExist = findDuplicateDevices(objLan, rowsToCommit, isEdit);

            if (!isEdit)
            {
                // If every address is already taken, for example adding 5 and 6 when both exist,
                // an info dialog is shown and nothing is committed.
                if (devicesWhichNotExist.isEmpty())
                {
                    BDialog.info(getWbShell(), lexiconWb.getText("DeviceManager.AddDevice"), lexiconWb.getText("DeviceManager.NoDevices.ToAdd"));
                    return;
                }

                // On a partial overlap, for example rows 5, 6 and 7 with 6 already present, a
                // notice is shown and only 5 and 7 are added.
                if (devicesWhichNotExist.size() != rowsToCommit.length)
                {
                    BDialog.info(getWbShell(), lexiconWb.getText("DeviceManager.AddDevice"), lexiconWb.getText("DeviceManage.AddDevice.SkipIfExist"));
                }
            }

            // Both arrays are filled at newIndex, so displayNamesMap[i] always belongs to
            // rowsNeedsToBeAdded[i].
            final MgrEditRow[] rowsNeedsToBeAdded = new MgrEditRow[devicesWhichNotExist.size()];
            String[] displayNamesMap = new String[devicesWhichNotExist.size()];

            // Every row commit shares this one transaction on the LAN, which is ended after the
            // loop.
            Context tx = Transaction.start(objLan, null);
            int newIndex = 0;
            for (int index = 0; index < rowsToCommit.length; index++)
            {

                // Only rows made from discovery carry an entry. For those, the device's
                // connectivity is rebuilt from copies of the entry's dynamic connectivity
                // properties, the identifier and hexEncodedWComms are copied, and the learn status
                // is set to Success.
                if (rowsToCommit[index].getDiscovery() != null)
                {
                    BTrendDeviceEntry discovery = (BTrendDeviceEntry) rowsToCommit[index].getDiscovery();
                    BTrendDevice device = (BTrendDevice) rowsToCommit[index].getTarget();
                    BTrendDeviceConfiguration configuration = device.getConfiguration();
                    BTrendDeviceConnectivity connectivity = configuration.getConnectivity();
                    BTrendDeviceIdentity identity = configuration.getIdentification();

                    //remove all connectivity attributes
                    connectivity.removeAll();

                    //copy all connectivity attributes from the discovery object
                    for (Property prop : discovery.getConnectivity().getDynamicPropertiesArray())
                        connectivity.add(prop.getName(), discovery.getConnectivity().get(prop).newCopy(true));

                    identity.setDeviceIdentifier(discovery.getDeviceIdentity().getDeviceIdentifier());
                    identity.setHexEncodedWComms(discovery.getDeviceIdentity().getHexEncodedWComms());
                    configuration.setLearnStatus(BDeviceLearnStatus.Success);
                }

                // The address is read back from the cell as text and parsed to an int, so it can
                // be compared with the list from findDuplicateDevices.
                int deviceNbr = Integer.parseInt(rowsToCommit[index].getCell(colDeviceAddress).toString());
                if (devicesWhichNotExist.contains(deviceNbr))
                {
                    rowsNeedsToBeAdded[newIndex] = rowsToCommit[index];

                    // get display name. We expect that the display name should be in the [(deviceNbr) Display Name] format.
                    String deviceName = SlotPath.unescape(rowsToCommit[index].getCell(colName).toString());
                    // formDisplayName normalises the name: identifier Boiler at address 5 becomes
                    // (005) Boiler, and an already prefixed (5) Boiler gives the same result.
                    displayNamesMap[newIndex] = formDisplayName(deviceNbr, deviceName);
                    // The slot name from TrendUtil.formSlotName replaces toRow's placeholder
                    // before the commit, and updateDisplayNames looks devices up by this name.
                    rowsNeedsToBeAdded[newIndex].setName(TrendUtil.formSlotName("O", deviceNbr, 3));
                    rowsNeedsToBeAdded[newIndex].commit(tx);
                    newIndex++;
                }
            }
            Transaction.end(objLan, tx);

            // Display names are applied after the transaction ends, keyed by the slot names just
            // set on the rows.
            updateDisplayNames(objLan, rowsNeedsToBeAdded, displayNamesMap);

            //Move devices to target space
            boolean needAdd = !(rowsNeedsToBeAdded[0].getTarget()).isMounted();
            if (needAdd)
            {
                TrendWbUtil.transferToTargetSpace(rowsNeedsToBeAdded, objLan);
            }
        }

        private List<Integer> findDuplicateDevices(BTrendLan objLan, MgrEditRow[] newRows, boolean isEdit)
        {
            // Starts from every row address; when editing, nothing is removed from this list.
            List<Integer> output = new ArrayList<>();
            for (int index = 0; index < newRows.length; index++)
            {
                int deviceNbr = Integer.parseInt(newRows[index].getCell(colDeviceAddress).toString());
                output.add(deviceNbr);
            }

            if (!isEdit)
            {
                // lease(1) loads the LAN one level deep, so getChildren sees its current devices.
                objLan.lease(1);
                BTrendDevice[] devices = objLan.getChildren(BTrendDevice.class);
                for (BTrendDevice device : devices)
                {
                    int deviceAdr = device.getConfiguration().getIdentification().getDeviceAddress();
                    if (output.contains(device.getConfiguration().getIdentification().getDeviceAddress()))
                    {
                        // The Integer.valueOf boxing makes this remove by value. A plain int would
                        // call remove(int) and drop the element at index deviceAdr instead.
                        output.remove(Integer.valueOf(deviceAdr));
                    }
                }
            }
            return output;
        }

        /**
         * Update the added devices with the given display names
         * @param objLan the Trend LAN holding the devices
         * @param rowsToCommit the rows of the added devices
         * @param displayNames the display names, in the order of the rows
         */
        private void updateDisplayNames(BTrendLan objLan, MgrEditRow[] rowsToCommit, String[] displayNames)
        {
            for (int i = 0; i < rowsToCommit.length; i++)
            {
                // Each display name is set on the LAN by slot name, with displayNames[i] paired
                // with rowsToCommit[i].
                DisplayNameUtils.updateDisplayName(objLan, rowsToCommit[i].getName(), displayNames[i]);
            }
        }

        public BImage getRowIcon(int row)
        {
            // Uses the target component's icon, which openMakeRow may have replaced with the
            // discovered one.
            return BImage.make(getRow(row).getTarget().getIcon());
        }
    }

    /**
     * Form the display name for the device.
     * @param deviceNbr the device address
     * @param deviceName the device name, possibly already prefixed with a device number
     * @return the formatted display name
     */
    private String formDisplayName(int deviceNbr, String deviceName)
    {
        // matches() needs the whole name to start with a parenthesised number of up to four
        // digits. Group 2 is the text after it, trimmed because the lazy whitespace before it may
        // match nothing. So (12) Pump gives Pump, while Pump alone does not match and is kept as
        // is.
        Matcher matcher = DEVICE_DISPLAY_NAME_REGEX.matcher(deviceName);
        if (matcher.matches())
        {
            deviceName = matcher.group(2).trim();
        }

        // The address is zero-padded to three digits inside parentheses, so address 5 with name
        // Pump yields (005) Pump.
        StringBuilder builder = new StringBuilder();
        builder.append("(")
                .append(TextUtil.padZeros(String.valueOf(deviceNbr), 3))
                .append(") ")
                .append(deviceName);

        return builder.toString();
    }

    /** Using regex to find device display names like "(001) My Device name" */
    private static final Pattern DEVICE_DISPLAY_NAME_REGEX = Pattern.compile("(\\(\\d{0,4}\\)\\s*?(.+))");

    /////////////////////////////////////////////////////////
    // Data Members
    /////////////////////////////////////////////////////////
    // simple columns
    private final MgrColumn colName = new MgrColumn.Name();
    // Simple columns show the device's name, type, extensions, status and enabled state.
    private final MgrColumn colType = new MgrColumn.Type();
    private final MgrColumn colDeviceExts = new DeviceExtsColumn(new BTrendDevice());
    private final MgrColumn colStatus = new MgrColumn.Prop(BDevice.status);
    private final MgrColumn colEnabled = new MgrColumn.Prop(BDevice.enabled, 3);

    // advanced columns
    private final MgrColumn colDeviceAddress = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.deviceAddress}, 1);
    // The remaining columns are property paths from the device through configuration; this one
    // reads the firmware version string from the identification.
    private final MgrColumn colVersion = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.versionString}, 7);
    private final MgrColumn colDeviceGroup = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.deviceGroup}, 1);
    // The PIN appears only in the manager table; toRow sets no PIN cell for discovered devices.
    private final MgrColumn colPin = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.authentication, BTrendDeviceAuthentication.Pin}, 1);
    private final MgrColumn colSiteGuid = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.siteGUID}, 1);
    private final MgrColumn colMacAddress = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.macAddress}, 5);
    // Timemaster lives under timeManagement, not identification, and toRow fills it from the
    // entry's own timemaster value.
    private final MgrColumn colTimemaster = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.timeManagement, BTrendDeviceTimeConfiguration.timeMaster}, 5);
    private final MgrColumn colAttribute2 = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.attribute2}, 7);
    private final MgrColumn colAttribute3 = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.attribute3}, 7);
    private final MgrColumn colAttribute4 = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.attribute4}, 7);
    private final MgrColumn colAttribute5 = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.attribute5}, 7);
    private final MgrColumn colAttribute6 = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.attribute6}, 7);
    private final MgrColumn colAttribute7 = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.identification, BTrendDeviceIdentity.attribute7}, 7);
    // Filled by toRow from the entry's deviceFacets. The columns array below fixes the table
    // order, with name and version first, and TrendDeviceModel.makeColumns hands out a copy of it.
    private final MgrColumn colFacets = new MgrColumn.PropPath(new Property[]{BTrendDevice.configuration, BTrendDeviceConfiguration.deviceFacets}, 7);

    /**
     * Columns
     */
    private final MgrColumn[] columns = new MgrColumn[]{
            colName,
            colVersion,
            colType,
            colDeviceExts,
            colStatus,
            colEnabled,
            colDeviceAddress,
            colDeviceGroup,
            colPin,
            colSiteGuid,
            colMacAddress,
            colTimemaster,
            colAttribute2,
            colAttribute3,
            colAttribute4,
            colAttribute5,
            colAttribute6,
            colAttribute7,
            colFacets
    };
}
