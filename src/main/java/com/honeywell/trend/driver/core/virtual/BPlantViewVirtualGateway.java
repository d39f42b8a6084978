/*
 * Builds a browsable virtual tree for a controller on demand: the root holds the top-level
 * directories, each directory holds its child directories and display items, and each display item
 * becomes a virtual module whose parameters load beneath it. Directory records are fetched all at
 * once through a module family enumerator and cached for ten minutes. Display items are fetched
 * one directory at a time through DisplayQueryTask and kept per directory instance. Both fetches
 * are asynchronous, so the calling thread blocks on a semaphore that the completion callback
 * releases, with the query timeout as its limit. Name lookups and full child listings share these
 * caches, so both entry points refresh them before reading.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.AbstractAsyncCommsTask;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumeratorCompleteEvent;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumeratorProgessEvent;
import com.honeywell.trend.driver.specs.SpecModelConstants;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.VirtualPath;

/**
 * A virtual gateway for PlantView controllers.
 * <br/>
 * It will navigate the plant directory structure in the controller configuring virtual points for each
 * display item it finds. PlantView display items with unsupported module families are simply ignored.
 */
@NiagaraType
public final class BPlantViewVirtualGateway extends BBaseTrendVirtualGateway {

    /**
     * Flat list of every directory in the controller, rebuilt by enumerateDirectories; the tree
     * shape comes from each record's parentDirInstance, not from list order.
     */
    private final ArrayList<Directory> directories = new ArrayList<>();
    /**
     * Display items keyed by directory instance. An entry is added only after a successful query,
     * so a missing key means the directory was never queried or its last query failed, and either
     * way the next access queries again. The shown code never removes or ages out an entry.
     */
    private final Map<Integer, ArrayList<ResolvedDisplay>> displaysByDirectory = new ConcurrentHashMap<>();
    /**
     * True only when the last directory enumeration reported success; false forces a fresh
     * enumeration on the next access, whatever the timestamp says.
     */
    private boolean directoriesLoaded;
    private long directoriesCachedMillis;
    /**
     * Directory cache lifetime in milliseconds: 600_000 ms is ten minutes, measured from
     * directoriesCachedMillis.
     */
    private static final long DIRECTORIES_CACHE_TIME = 600_000;
    private static final BIcon ICON = BIcon.std("site.png");

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BPlantViewVirtualGateway.class);

    /**
     * Resolves one named child on demand. Under the root or a directory, the unescaped name is
     * first matched against directory labels. If no directory matches and the parent is a
     * directory, the name is matched against that directory's display item labels. Under a
     * composite component the still-escaped name goes to parameter loading. Returns null when the
     * gateway is disabled or nothing matches.
     */
    protected Property addVirtualSlot(BVirtualComponent parent, String virtualPathName) {
        if (!checkGatewayEnabled()) {
            return null;
        }

        final String unescaped = SlotPath.unescape(VirtualPath.toSlotPathName(virtualPathName));
        if (parent == parent.getComponentSpace().getRootComponent() || parent instanceof BTrendVirtualDirectory) {

            // Make sure all of the directory hierarchy is cached
            loadAndCacheDirectoriesIfRequired();

            // A directory with the given name
            final int parentInstance = parent instanceof BTrendVirtualDirectory ? ((BTrendVirtualDirectory)parent).getInstance() : -1;
            // At the root the parent instance is -1, which limits findDirectoryByLabel to
            // top-level directories, as loadRootDirectories does.
            Directory dir = findDirectoryByLabel(unescaped, parentInstance);
            if (dir != null) {
                return makeVirtualDirectory(parent, dir);
            }
        }

        if (parent instanceof BTrendVirtualDirectory) {
            // A display item within the directory
            final BTrendVirtualDirectory virtualDirectory = (BTrendVirtualDirectory)parent;
            // The directory's display items are queried at most once while an entry exists; if the
            // query fails, no key is stored and tryLoadDisplayByLabel finds nothing.
            if (!displaysByDirectory.containsKey(virtualDirectory.getInstance())) {
                enumerateDisplays(virtualDirectory.getInstance());
            }
            return tryLoadDisplayByLabel((BTrendVirtualDirectory)parent, unescaped);
        }
        else if (parent instanceof BTrendVirtualCompositeComponent) {
            // A parameter of a Pl@ntView point
            return loadNamedParameter((BTrendVirtualCompositeComponent)parent, virtualPathName);
        }
        return null;
    }

    private void loadAndCacheDirectoriesIfRequired() {
        // Re-enumerates when nothing has loaded successfully yet or the cache is too old; for
        // example, loaded at 0 ms and read again at 600_001 ms triggers a refresh.
        if (!directoriesLoaded || System.currentTimeMillis() - directoriesCachedMillis > DIRECTORIES_CACHE_TIME) {
            enumerateDirectories();
        }
    }

    /**
     * Loads every child of a node when it is expanded. Directories get child directories and
     * display modules, composite components get parameters from the shared parameter resolver, and
     * leaf parameters get their own slots. Any other node is treated as the gateway root.
     */
    public void loadVirtualSlots(BVirtualComponent parent) {
        if (!checkGatewayEnabled()) {
            return;
        }

        if (parent instanceof BTrendVirtualDirectory) {
            loadAndCacheDirectoriesIfRequired();

            final BTrendVirtualDirectory virtualDirectory = (BTrendVirtualDirectory)parent;
            if (!displaysByDirectory.containsKey(virtualDirectory.getInstance())) {
                enumerateDisplays(virtualDirectory.getInstance());
            }

            loadPointsAndChildDirectories((BTrendVirtualDirectory)parent);
        }
        else if (parent instanceof BTrendVirtualCompositeComponent) {
            super.parameterResolver.loadParameters((BTrendVirtualCompositeComponent)parent);
        }
        else if (parent instanceof BTrendVirtualParameter) {
            loadParameterSlots((BTrendVirtualParameter)parent);
        }
        else {
            // A Pl@ntView gateway doesn't have any points directly under it, but it does have directories
            loadAndCacheDirectoriesIfRequired();
            loadRootDirectories(parent);
        }
    }

    private void loadRootDirectories(BVirtualComponent parent) {
        // Top level directories for the root
        for (Directory dir : directories) {
            // A directory counts as top-level when its instance is 0 or it names itself as parent;
            // loadPointsAndChildDirectories skips self-parented records, so they never appear
            // inside themselves.
            if (dir.instance == 0 || dir.instance == dir.parentDirInstance) {
                makeVirtualDirectory(parent, dir);
            }
        }
    }

    /**
     * Returns the existing slot when a child with the escaped label is already present, so
     * repeated loads and lookups never add duplicates. The label passes through
     * escapeLabelPercentChars before the display name is set, because BFormat gives percent signs
     * special meaning.
     */
    private static Property makeVirtualDirectory(BVirtualComponent parent, Directory dir) {
        String slotPath = SlotPath.escape(dir.label);
        Property prop = parent.getProperty(slotPath);
        if (prop != null) {
            return prop;  // Already loaded
        }

        BTrendVirtualDirectory virtual = new BTrendVirtualDirectory();
        virtual.setInstance(dir.instance);

        prop = parent.add(slotPath, virtual, 2);
        parent.setDisplayName(prop, BFormat.make(VirtualPointHelpers.escapeLabelPercentChars(dir.label)), null);

        return prop;
    }

    private Directory findDirectoryByLabel(String label, int parent) {
        // Returns the first match in enumeration order, so two directories sharing a label under
        // the same parent both resolve to whichever was enumerated first.
        return directories.stream()
                .filter(x -> x.label.equals(label) && (parent == -1 ? (x.instance == 0 || x.instance == x.parentDirInstance) : x.parentDirInstance == parent))
                .findFirst().orElse(null);
    }

    private void loadPointsAndChildDirectories(BTrendVirtualDirectory parent) {

        // Exceptions are logged at FINE and swallowed, so a failure partway through keeps any
        // children already added.
        try {

            // Add child directories
            for (Directory dir : directories) {
                if (parent.getInstance() == dir.parentDirInstance && dir.instance != dir.parentDirInstance) {
                    makeVirtualDirectory(parent, dir);
                }
            }

            // Add points
            if (this.displaysByDirectory.containsKey(parent.getInstance())) {
                for (ResolvedDisplay disp : this.displaysByDirectory.get(parent.getInstance())) {
                    // Skips display items whose recorded directory differs from the directory they
                    // are stored under.
                    if (disp.getParentDirInstance() == parent.getInstance()) {
                        loadVirtualModuleFromDisplayItem(parent, disp);
                    }
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, String.format("Unexpected error loading virtual directories for %s", parent.getSlotPath()), e);
            }
        }
    }

    /**
     * Turns a display item into a virtual module through the module resolver. Items with an empty
     * label, and items whose module name maps to a family with no specification for this
     * controller, are logged at INFO and yield null, which leaves them out of the tree.
     */
    private Property loadVirtualModuleFromDisplayItem(BTrendVirtualDirectory parent, ResolvedDisplay disp) {

        if (disp.getLabel().isEmpty()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(String.format("Not loading display item referencing %s as it has no label.", disp.getName()));
            }
            return null;
        }

        ModuleFamily family = ModuleFamily.moduleFamilyFromModuleName(disp.getName());
        ModuleFamilySpecification familySpec = specs.getModuleFamilySpec(getControllerSpec(), family).orElse(null);
        if (familySpec != null) {
            return getModuleResolver().loadFromDisplayItem(parent, familySpec, disp);
        } else if (logger.isLoggable(Level.INFO)) {
            logger.info(String.format("No module family spec found for %s", disp.getName()));
        }
        return null;
    }

    /**
     * Clears the directory list, starts an asynchronous enumeration that requests the $ and R
     * parameters, and waits up to the query timeout for the completion callback. On timeout the
     * method returns anyway with whatever records have arrived, and directoriesLoaded keeps its
     * previous value.
     */
    private void enumerateDirectories() {
        final AtomicBoolean abandoned = new AtomicBoolean(false);
        try {
            directories.clear();

            // Starts with no permits, so the tryAcquire below blocks until
            // moduleEnumerationComplete releases one.
            final Semaphore sem = new Semaphore(0);

            ModuleFamilySpecification familySpec = specs.getModuleFamilySpec(getControllerSpec(), ModuleFamily.DIRECTORY).orElse(null);
            ModuleFamilyEnumerator enumerator = makeInstanceEnumerator(getDeviceSpec(), familySpec, "$,R", null);

            enumerator.setEventListener(new ModuleFamilyEnumerator.Listener() {
                @Override
                public CompletableFuture<Void> moduleEnumerationProgress(ModuleFamilyEnumeratorProgessEvent e) {

                    e.streamModules().forEach(module -> {
                        Directory dir = new Directory();
                        // Each module's element index becomes the directory instance, its R
                        // parameter becomes the parent instance, and its $ parameter becomes the
                        // label.
                        dir.instance = module.getElementIndex();
                        dir.parentDirInstance = ParameterValue.toInt(module.parameter("R").getParameterValue());
                        dir.label = ParameterValue.toString(module.parameter("$").getParameterValue());
                        synchronized (directories) {
                            if (!abandoned.get()) {
                                directories.add(dir);
                            }
                        }
                    });

                    return CompletableFuture.completedFuture(null);
                }

                @Override
                public void moduleEnumerationComplete(ModuleFamilyEnumeratorCompleteEvent e) {
                    // The timestamp is set even on failure, but a false directoriesLoaded still
                    // forces the next access to enumerate again.
                    synchronized (directories) {
                        if (!abandoned.get()) {
                            directoriesLoaded = e.isSuccess();
                            directoriesCachedMillis = System.currentTimeMillis();
                        }
                    }
                    sem.release();
                }
            });

            enumerator.enumerateAsync();

            if (!sem.tryAcquire(SpecModelConstants.QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                synchronized (directories) {
                    abandoned.set(true);
                }
                if (logger.isLoggable(Level.INFO)) { logger.info("Failed to query all directories in the controller."); }
            }
        } catch (Exception e) {
            synchronized (directories) {
                abandoned.set(true);
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Unexpected error while enumerating virtual directory in controller.", e);
            }
        }
    }

    /**
     * Queries the display items of one directory, stores them under that directory's instance, and
     * blocks up to the query timeout. Results are kept only when the task completes successfully;
     * cancellation, failure or timeout leave no entry.
     */
    private void enumerateDisplays(int directory) {
        try {
            final ArrayList<ResolvedDisplay> displays = new ArrayList<>();
            final TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();
            final MessageCommunicator communicator = TrendUtil.getTrendSystem(device).getCommunicator();
            final Semaphore semaphore = new Semaphore(0);

            final DisplayQueryTask task = new DisplayQueryTask(directory, address, getControllerSpec(), specs, communicator, logger);
            task.addEventListener(new AbstractAsyncCommsTask.AsyncCommsTaskEventListener() {
                @Override
                public void taskStarted(AbstractAsyncCommsTask.TaskStartedEvent e) {
                    // Nothing
                }

                @Override
                public void taskProgressed(AbstractAsyncCommsTask.TaskProgressedEvent e) {
                    // Nothing
                }

                @Override
                public void taskCompleted(AbstractAsyncCommsTask.TaskCompletedEvent e) {
                    try {
                        if (e.isSuccess()) {
                            displays.addAll(task.results());
                            displaysByDirectory.put(directory, displays);
                        }
                    } catch (Exception ex) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Unexpected error while enumerating displays in controller.", ex);
                        }
                    } finally {
                        // Released in finally so that an exception while storing results still
                        // wakes the waiting caller, instead of leaving it to wait out the timeout.
                        semaphore.release();
                    }
                }

                @Override
                public void taskCancelled(AbstractAsyncCommsTask.TaskCancelledEvent e) {
                    if (logger.isLoggable(Level.INFO)) { logger.info(String.format("Failed to query all display items in directory %d.", directory)); }
                    // Releasing here ends the caller's wait early without storing any results.
                    semaphore.release();
                }
            });
            task.start();

            if (!semaphore.tryAcquire(SpecModelConstants.QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info(String.format("Timed out trying to query all display items in directory %d.", directory));
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, String.format("Unexpected error enumerating displays in directory %d", directory), e);
            }
        }
    }

    /**
     * Creates a ModuleFamilyEnumerator.
     */
    protected ModuleFamilyEnumerator makeInstanceEnumerator(DeviceSpecification deviceSpec, ModuleFamilySpecification familySpec, String params, Object arg) {
        // Delegates to the module resolver; enumerateDirectories gets its directory enumerator
        // through this method.
        return getModuleResolver().makeInstanceEnumerator(deviceSpec, familySpec, params, arg);
    }

    /**
     * Searches only the cached displays of this directory and matches the unescaped slot name
     * against item labels. Returns null when the directory has no cached entry or no label
     * matches.
     */
    private Property tryLoadDisplayByLabel(BTrendVirtualDirectory parent, String label) {
        final int parentInstance = parent.getInstance();
        if (this.displaysByDirectory.containsKey(parentInstance)) {
            ResolvedDisplay disp = this.displaysByDirectory.get(parentInstance).stream()
                    .filter(x -> label.equals(x.getLabel()))
                    .findFirst().orElse(null);

            if (disp != null) {
                return loadVirtualModuleFromDisplayItem(parent, disp);
            }
        }
        return null;
    }

    public BIcon getIcon() { return ICON; }

    /**
     * Represents a directory within the controller.
     */
    private static final class Directory {
        /**
         * The directory's element index in the controller; it becomes the BTrendVirtualDirectory
         * instance and the key into displaysByDirectory.
         */
        private int instance;
        /**
         * Instance of the enclosing directory; it equals instance for a top-level directory.
         */
        private int parentDirInstance;
        private String label;
    }

    /**
     * Represents a display item within the controller.
     */
    static final class ResolvedDisplay extends ResolvedModule {
        /** The directory the display item exists in. */
        private int parentDirInstance;
        protected ParameterSpecification labelParamSpec;
        protected ParameterSpecification unitsParamSpec;
        protected ParameterSpecification subTypeParamSpec;

        ResolvedDisplay(String name, int index, int itemIndex) {
            super(name, index, itemIndex);
        }

        public int getParentDirInstance() { return parentDirInstance; }
        public void setParentDirInstance(int parentDirInstance) { this.parentDirInstance = parentDirInstance; }
    }
}
