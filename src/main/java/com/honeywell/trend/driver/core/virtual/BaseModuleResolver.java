/*
 * Builds virtual module components under a module family component. It does this either from the
 * instance counts in the system model specification or by querying the device over text comms.
 * initialise must run first, because it sets the device, specs and logger that every other method
 * reads. A family load tries the specification route and falls back to a module enumerator that a
 * subclass builds; a single named module is parsed, checked against the family identifier, and
 * resolved from the spec or from the system. Both routes collect ResolvedModule values, fill
 * sub-type, label and units from queried parameters where they exist, and end in
 * createVirtualModuleComponent, waiting for asynchronous replies on a Semaphore with a fixed query
 * timeout.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.comm.support.AbstractStrategyCommsScanner;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.NonContinuationTextCommsGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeMergeVisitor;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumerator;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumeratorCompleteEvent;
import com.honeywell.trend.driver.comm.support.enumerators.ModuleFamilyEnumeratorProgessEvent;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.specs.SpecModelConstants;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.ParameterSpecification;
import com.honeywell.trend.driver.specs.tsom.TrendSystemModelSpecs;
import com.honeywell.trend.driver.specs.tsom.TrendUnitsLookup;
import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.VirtualPath;

/**
 * Provides base class for resolving virtual modules. In order for tags to exist for virtual module components,
 * BaseModuleResolver initiates comms via text datafield queries.
 */
public abstract class BaseModuleResolver {

  /**
   * Supplies the text comms address and the device group used for point filtering; it stays null
   * until initialise runs.
   */
  protected BTrendDevice device;
  /**
   * Resolves sub-type, label and units parameter specifications from the indices held in a family
   * specification.
   */
  protected TrendSystemModelSpecs specs;
  /**
   * Every failure path logs through this logger after first checking the level, so it must be set
   * before any load method runs.
   */
  protected TrendContextualisedLogger logger;

  /**
   * Leaves all fields null. Any resolving method called before initialise dereferences device,
   * specs or logger without a check.
   */
  protected BaseModuleResolver() {

  }

  /**
   * Initialise this resolver.
   */
  public void initialise(final BTrendDevice device, final TrendSystemModelSpecs specs,
      final TrendContextualisedLogger logger) {
    // These three fields are the resolver's only instance state, so a later call simply replaces
    // them.
    this.device = device;
    this.specs = specs;
    this.logger = logger;
  }

  /**
   * True if the given module instance for the given family should be included in the namespace.
   *
   * @param familySpec the family specification for module.
   * @param moduleIndex the module instance index.
   * @param itemIndex the module item index, or -1 if there is none.
   * @return true if the module instance should be included in the namespace.
   */
  public abstract boolean shouldLoadAggregateModuleInstance(ModuleFamilySpecification familySpec, int moduleIndex,
      int itemIndex);

  /**
   * Tries to resolve the module by name from the system (line or panel). Remote module families should
   * override this.
   * 
   * @param parent the parent component.
   * @param familySpec the module family specification.
   * @param moduleName the full name of the module, i.e. ALA1(35)
   * @return the resolved property, or null.
   * 
   * @throws Exception on error.
   */
  protected abstract Property tryResolveSingleModuleFromSystem(BVirtualComponent parent,
      ModuleFamilySpecification familySpec, String moduleName)
      throws Exception;

  /**
   * Loads all module instances from the given AI display item.
   *
   * @param parent the module family component
   * @param familySpec the family specification.
   * @param item the resolved display.
   * @return the resolved property.
   */
  public abstract Property loadFromDisplayItem(BVirtualComponent parent, ModuleFamilySpecification familySpec,
      BPlantViewVirtualGateway.ResolvedDisplay item);

  /**
   * Gets the BPrimaryDeviceClassEnum for the current model.
   *
   * @return the BPrimaryDeviceClassEnum for the current model.
   */
  private BPrimaryDeviceClassEnum getDeviceClass() {
    // The device group is what the point filter is keyed on, together with the family spec and the
    // module sub-type.
    return device.getConfiguration().getIdentification().getDeviceGroup();
  }

  /**
   * Creates a virtual module component from the resolved module and adds it to the parent.
   *
   * @param resolvedModule the module to create the virtual component for.
   * @param parent the parent BVirtualComponent.
   * @param familySpec the family spec of the module.
   * @return the added property, or null if the module was not added.
   */
  protected Property createVirtualModuleComponent(BVirtualComponent parent, ModuleFamilySpecification familySpec,
      ResolvedModule resolvedModule) {
    // The filter check runs before the slot lookup, so a module whose parameters are all disabled
    // is never added and the method returns null for it.
    VirtualPointFilterCollection filters = VirtualPointFilterCollection.getInstance();
    if (!filters.isEnabled(getDeviceClass(), familySpec, resolvedModule.getSubType(), false)) {
      if (logger.isLoggable(Level.INFO)) {
        logger.info(String.format("Not loading virtual module %s as no parameters are enabled for it.",
            resolvedModule.getFullName()));
      }
      return null;
    }

    // The resolved module's slot path is the slot name under parent. An existing slot of that name
    // makes the method return null without changing anything, so repeated loads do not create
    // duplicates.
    String virtualPath = resolvedModule.getSlotPath();

    if (parent.get(virtualPath) == null) {

      // The module element is placed in its own tree root and stored on the component as its text
      // comms element, carrying the name, index and item index used in later parameter queries.
      StrategyElementTreeRoot root = new StrategyElementTreeRoot();
      ModuleElement moduleElement = new ModuleElement(resolvedModule.getName(), resolvedModule.getIndex(),
          resolvedModule.getItemIndex());
      root.addElement(moduleElement);

      BTrendVirtualModule comp = new BTrendVirtualModule();
      comp.setFamilySpec(familySpec);
      comp.setSubType(resolvedModule.getSubType());
      comp.setTextCommsTreeElement(moduleElement);

      // The display name and facets are applied after the add, so the slot must exist first. The
      // returned Property is what callers pass back as the loaded slot.
      Property prop = parent.add(virtualPath, comp, 2);

      // set module label as display name with escaped literal percent chars
      String displayName = VirtualPointHelpers.escapeLabelPercentChars(resolvedModule.getLabel());
      parent.setDisplayName(prop, BFormat.make(displayName), null);

      // set units if available
      if (resolvedModule.getUnits() != null) {
        // The units string is trimmed before the lookup, and the unit is merged into the
        // component's existing facets under "units" rather than replacing them.
        BUnit unit =
            TrendUnitsLookup.getInstance().getBUnitsFromString(resolvedModule.getUnits().trim());
        BFacets facets = BFacets.make(comp.getFacets(), "units", unit);
        comp.setFacets(facets);
      }

      return prop;
    } else {
      return null;
    }
  }

  /**
   * Checks if this family contains a sub-types parameter, and if it does, returns the ParameterSpecification
   * for the sub-type. If there is not sub-type to use, then return null.
   *
   * @param familySpec the family spec.
   * @return the ParameterSpecification for sub-typing modules.
   */
  protected ParameterSpecification getSubTypeParameterSpec(ModuleFamilySpecification familySpec)
      throws TsomSpecificationException {
    // Only sub-typed families have a sub-type parameter. Its index is looked up through specs,
    // which may throw TsomSpecificationException.
    if (familySpec.isSubTyped()) {
      return specs.getParameterSpecById(familySpec.getSubTypeParameterSpecIndex());
    } else {
      return null;
    }
  }

  /**
   * Checks if this family contains a label parameter, and if it does, returns the ParameterSpecification
   * for the label. If there is not label parameter to use, then return null.
   *
   * @param familySpec the family spec.
   * @return the ParameterSpecification for the label.
   */
  protected ParameterSpecification getLabelParameterSpec(ModuleFamilySpecification familySpec)
      throws TsomSpecificationException {
    // An index of -1 or lower means the family defines no label parameter.
    if (familySpec.getLabelParameterSpecIndex() > -1) {
      return specs.getParameterSpecById(familySpec.getLabelParameterSpecIndex());
    } else {
      return null;
    }
  }

  /**
   * Checks if this family contains a units parameter, and if it does, returns the ParameterSpecification
   * for units. If there is not units parameter to use, then return null.
   *
   * @param familySpec the family spec.
   * @return the ParameterSpecification for modules units.
   */
  protected ParameterSpecification getUnitsParameterSpec(ModuleFamilySpecification familySpec)
      throws TsomSpecificationException {
    // An index of -1 or lower means the family defines no units parameter.
    if (familySpec.getUnitParameterSpecIndex() > -1) {
      return specs.getParameterSpecById(familySpec.getUnitParameterSpecIndex());
    } else {
      return null;
    }
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // All Modules Query
  //
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Loads all module instances under the given module family parent component.
   *
   * @param parent the parent component for the loaded virtual modules.
   */
  public void loadModulesForFamily(BTrendVirtualModuleFamily parent) {
    // Any exception, whether from the specification or from comms, is caught below and logged only
    // at FINE. A failed load keeps whatever components were added before the failure.
    try {
      
      ModuleFamilySpecification familySpec = parent.getFamilySpec();
      // A family component with no specification loads nothing.
      if (familySpec != null) {
        // The enumerator fallback runs only when the spec route declines, not when that route
        // produced zero modules.
        if (!tryResolveFamilyFromSpec(parent, familySpec)) {
          resolveFamilyByModuleEnumerator(parent, familySpec);
        }
      }

    } catch (Exception e) {
      // don't let this propagate up the stack
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "Unexpected error loading all modules instances for family", e);
      }
    }
  }
  
  /**
   * If the specifications define the module count in the system, then resolve each instance without
   * having to query the module instance labels.
   * 
   * @param parent the module family component.
   * @param familySpec the module family specification.
   * @return true if the family was resolved purely from the specification, false otherwise.
   * @throws TsomSpecificationException on specification error.
   */
  private boolean tryResolveFamilyFromSpec(BTrendVirtualModuleFamily parent, ModuleFamilySpecification familySpec)
      throws TsomSpecificationException {
    // The spec route is refused for sub-typed families, for an unset family count (-1 or lower)
    // and for an aggregate count of zero or less. loadModuleByModuleFamilyAndIndex uses these same
    // tests to pick the system route.
    boolean resolvedFromSpec = false;
    int aggregateCount = familySpec.getAggregateCount();

    // Note: We should only query labels and units ahead of time if there isn't a subtype parameter. If there
    // is a subtype parameter, then those values could change depending on subtype.
    if (familySpec.isSubTyped() || parent.getCount() <= -1 || aggregateCount <= 0) {
      // the module instances are not known from the spec, so the family can't be resolved from it
    } else {

      // The candidates are built purely from counts, so no device query happens unless labels or
      // units must be fetched below.
      List<ResolvedModule> modules = new ArrayList<>();

      // Example with aggregate count 1, first item 1 and count 10: candidates 1 to 10 inclusive,
      // each with item index -1, and each kept only if shouldLoadAggregateModuleInstance agrees.
      if (aggregateCount == 1) {
        // If aggregate count is one, then simply resolve as normal
        for (int i = familySpec.getFirstItemNumber(); i <= parent.getCount(); i++) {
          if (shouldLoadAggregateModuleInstance(familySpec, i, -1)) {
            ResolvedModule module = new ResolvedModule(familySpec.getFamilyIdentifier(), i, -1);
            modules.add(module);
          }
        }
      } else {
        // With an aggregate count above 1, we now need to split
        int count = parent.getCount() / aggregateCount;
        // Example with count 10 and aggregate count 4: integer division gives 2, so with first
        // item 1 the indices 1 and 2 each yield items 1 to 4, giving eight candidates. The
        // remainder of the division is dropped.
        for (int i = familySpec.getFirstItemNumber(); i <= count; i++) {
          for (int j = 1; j <= aggregateCount; j++) {
            if (shouldLoadAggregateModuleInstance(familySpec, i, j)) {
              ResolvedModule module = new ResolvedModule(familySpec.getFamilyIdentifier(), i, j);
              modules.add(module);
            }
          }
        }
      }

      // Labels and units are fetched before any component is created, so
      // createVirtualModuleComponent sees the queried label and units. The query runs only when at
      // least one of those parameters exists.
      if (!modules.isEmpty()) {

        //query module labels and units
        if (familySpec.getLabelParameterSpecIndex() > -1 || familySpec.getUnitParameterSpecIndex() > -1) {
          queryModuleLabelsAndUnits(familySpec, modules);
        }
        
        for (ResolvedModule resolvedModule : modules) {
          // The return value is ignored. Modules that are filtered out or already present are
          // skipped without notice.
          createVirtualModuleComponent(parent, familySpec, resolvedModule);
        }
      }

      // This is true even when every candidate was filtered out, which stops loadModulesForFamily
      // from falling back to the enumerator.
      resolvedFromSpec = true;
    }
    return resolvedFromSpec;
  }

  /**
   * Resolves each module via the Module Enumerator.
   * 
   * @param parent the module family component.
   * @param familySpec the module family specification.
   * @throws TsomSpecificationException on specification error.
   */
  protected void resolveFamilyByModuleEnumerator(BTrendVirtualModuleFamily parent,
      ModuleFamilySpecification familySpec)
      throws TsomSpecificationException {
    // The semaphore starts with no permits and is released only by the completion callback, so
    // tryAcquire below blocks until enumeration ends or the timeout passes.
    final Semaphore semaphore = new Semaphore(0);

    // These three lookups may each be null; null specs are left out of the parameter list and
    // skipped when the values are read back.
    ParameterSpecification subtypeParamSpec = getSubTypeParameterSpec(familySpec);
    ParameterSpecification labelParamSpec = getLabelParameterSpec(familySpec);
    ParameterSpecification unitsParamSpec = getUnitsParameterSpec(familySpec);

    // This is the same parameter list used for single-module queries, so each enumerated
    // ModuleElement carries sub-type, label and units values where the family defines them.
    String params = getParametersForModuleInstanceQuery(subtypeParamSpec, labelParamSpec, unitsParamSpec);
    // The semaphore is also handed to the subclass factory, typed as Object.
    ModuleFamilyEnumerator enumerator =makeInstanceEnumerator(parent.getDeviceSpec(), familySpec, params, semaphore);

    // Instances are filled from progress events, which may arrive in several batches before
    // completion.
    List<ModuleElement> instances = new ArrayList<>();
    enumerator.setEventListener(new ModuleFamilyEnumerator.Listener() {
        @Override
        public CompletableFuture<Void> moduleEnumerationProgress(ModuleFamilyEnumeratorProgessEvent e) {
          // Each progress batch is appended, and an already completed future is returned, so the
          // listener never holds up the enumerator.
          e.streamModules().forEach(instances::add);
          return CompletableFuture.completedFuture(null);
        }

        @Override
        public void moduleEnumerationComplete(ModuleFamilyEnumeratorCompleteEvent e) {          
          // Completion is the only release, so if no completion event arrives, the wait below ends
          // only by timeout.
          semaphore.release();
        }
    });
    // The call only starts enumeration; results arrive through the listener registered above.
    enumerator.enumerateAsync();
    
    try {
      // On timeout no component is created, not even for instances already collected; only an INFO
      // log records it.
      if (semaphore.tryAcquire(SpecModelConstants.QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        // Sorting by element index creates components in ascending instance order, whatever order
        // the batches arrived in.
        instances
            .sort(Comparator.comparingInt(AbstractStrategyElement::getElementIndex));
          for (ModuleElement moduleElement : instances) {
            ResolvedModule resolvedModule = new ResolvedModule(moduleElement);
            // The default label is the full name with item index. It is replaced below only by a
            // valid, non-blank label value.
            resolvedModule.setLabel(moduleElement.getFullNameAndItemIndex());

            if (subtypeParamSpec != null) {
              if (moduleElement.hasElement(subtypeParamSpec.getTextName())) {
                ParameterValue val = moduleElement.parameter(subtypeParamSpec.getTextName()).getParameterValue();
                // An invalid sub-type value leaves the module's sub-type unchanged. The sub-type
                // then decides the point filter result in createVirtualModuleComponent.
                if (!val.isInvalid()) {
                  resolvedModule.setSubType(ParameterValue.toInt(val));
                }
              }
            }

            if (labelParamSpec != null) {
              if (moduleElement.hasElement(labelParamSpec.getTextName())) {
                ParameterValue val = moduleElement.parameter(labelParamSpec.getTextName()).getParameterValue();
                // Example: a module whose full name with item index is X, with label value " Pump
                // ", gets the label "X - Pump", because the value is trimmed.
                if (!val.isInvalid() && !ParameterValue.toString(val).trim().isEmpty()) {
                  resolvedModule.setLabel(String.format("%s - %s", moduleElement.getFullNameAndItemIndex(),
                      ParameterValue.toString(val).trim()));
                }
              }
            }
            // Units are set only from a valid, non-blank value, and they are trimmed.
            trySetModuleUnits(unitsParamSpec, moduleElement, resolvedModule);

            // create the module component
            createVirtualModuleComponent(parent, familySpec, resolvedModule);
        }
      } else if (logger.isLoggable(Level.INFO)) {
        logger
            .info(String.format("Timed out while trying to query virtual modules for module type \"%s\".",
                familySpec.getFamilyName()));
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag. No components are created when the wait is interrupted.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Query the loaded module from virtualPathName at the given parent component for the module value.
   *
   * @param parent the BVirtualComponent parent.
   * @param virtualPathName the name of the BVirtualComponent to lookup. e.g. PI_(1)_ELU(1)
   * @return the loaded slot or null if the slot was already in namespace or was unable to be resolved.
   */
  public Property loadNamedModule(BTrendVirtualModuleFamily parent, String virtualPathName) {

    // The virtual path name is converted to a slot path name and then unescaped, giving the plain
    // module name that the specifier parser expects. The original virtualPathName is kept for
    // logging.
    String moduleName = SlotPath.unescape(VirtualPath.toSlotPathName(virtualPathName));

    ModuleFamilySpecification familySpec = parent.getFamilySpec();
    // The count may be -1 when it is unknown, which routes the request to the system query.
    int familyCount = parent.getCount();

    return loadModuleByModuleFamilyAndIndex(parent, familySpec, familyCount, moduleName, virtualPathName);
  }

  // /////////////////////////////////////////////////////////////////////////
  //
  // Module Instance
  //
  // /////////////////////////////////////////////////////////////////////////

  /**
   * Loads the given module or null if its already loaded or it could not be loaded.
   *
   * @param parent the parent component.
   * @param familySpec the module family specification.
   * @param familyCount the module family device count.
   * @param moduleName the name of the module.
   * @param virtualPath the virtual path name.
   * @return the loaded module, or null.
   */
  public Property loadModuleByModuleFamilyAndIndex(BVirtualComponent parent,
      ModuleFamilySpecification familySpec, int familyCount, String moduleName, String virtualPath) {
    try {
      // With STRICT conformance an unparseable name yields null, which is treated below as "not
      // loadable" rather than as an error.
      AbstractStrategyCommsScanner.ParsedModuleSpecifierChars specifier =
          AbstractStrategyCommsScanner.parseModuleSpecifierChars(moduleName, TextCommsSpecConformanceMode.STRICT);

      if (specifier != null) {
        // A name from a different family returns null, so a family component never creates modules
        // of another family.
        if (!specifier.getName().equals(familySpec.getFamilyIdentifier())) {
          return null;
        }
      } else {
        // the module name could not be parsed
        return null;
      }

      // These are the same tests as in tryResolveFamilyFromSpec, so single loads and family loads
      // choose the same route for a given family.
      if (familySpec.isSubTyped() || familyCount <= -1 || familySpec.getAggregateCount() <= 0) {
        // if aggregate count or family count not set (init to -1), or subtype parameter exists, then we
        // don't yet have the amount of fixed position modules, so resolve the module from the system.
        return tryResolveSingleModuleFromSystem(parent, familySpec, moduleName);
      } else {
        // Reaching this branch guarantees an aggregate count above zero, so the division in the
        // spec route cannot divide by zero.
        return tryResolveSingleModuleFromSpec(parent, specifier, familySpec, familyCount);
      }

    } catch (Exception e) {
      // don't let this propagate up the stack
      if (logger.isLoggable(Level.FINE)) {
        // Exceptions are reported as null, the same result as "not found", and logged only at FINE
        // together with the virtual path.
        logger.log(Level.FINE, String.format("Unexpected error loading a virtual module by path %s",
                virtualPath), e);
      }
      return null;
    }
  }

  /**
   * Tries to resolve the module and its parameters entirely from the specification.
   * 
   * @param parent the parent component.
   * @param specifier module specifier.
   * @param familySpec the module family specification.
   * @param familyCount the family device count.
   * @return the resolved module property, or null.
   * @throws TsomSpecificationException on specification error.
   */
  private Property tryResolveSingleModuleFromSpec(BVirtualComponent parent,
      AbstractStrategyCommsScanner.ParsedModuleSpecifierChars specifier, ModuleFamilySpecification familySpec,
      int familyCount)
      throws TsomSpecificationException {

    ResolvedModule resolvedModule = null;

    // The lower bound for instance numbers comes from the family's first item number, not from
    // zero or one.
    int first = familySpec.getFirstItemNumber();
    int last = familyCount;

    // get the requested instance from the available instances on the controller
    if (familySpec.getAggregateCount() == 1) {
      // For single-item families only the instance index is range-checked. The parsed item index
      // goes to the filter unchanged.
      if (specifier.getIndex() >= first && specifier.getIndex() <= last) {
        // module instance id is valid, check that this instance should be included in the namespace
        if (shouldLoadAggregateModuleInstance(familySpec, specifier.getIndex(), specifier.getItemIndex())) {
          resolvedModule = new ResolvedModule(specifier);
        }
      }
    } else {
      // Example with familyCount 10 and aggregate count 4: count is 2, so the index must lie
      // between first and 2 and the item index between 1 and 4. These are the instances
      // tryResolveFamilyFromSpec would list.
      int count = familyCount / familySpec.getAggregateCount();

      if (specifier.getIndex() >= first && specifier.getIndex() <= count) {
        if (specifier.getItemIndex() >= 1 && specifier.getItemIndex() <= familySpec.getAggregateCount()) {
          // module instance id and item id is valid, check that this instance should be included in the
          // namespace
          if (shouldLoadAggregateModuleInstance(familySpec, specifier.getIndex(),
              specifier.getItemIndex())) {
            resolvedModule = new ResolvedModule(specifier);
          }
        }
      }
    }

    // Stays null when the index or item index is out of range, or when
    // shouldLoadAggregateModuleInstance rejects the instance.
    Property prop = null;
    if (resolvedModule != null) {
      //query module labels and units if parameters found
      if (familySpec.getLabelParameterSpecIndex() > -1 || familySpec.getUnitParameterSpecIndex() > -1) {
        // A one-element list reuses the batch label and units query, so one module costs the same
        // round trips as a family.
        List<ResolvedModule> modules = new ArrayList<>();
        modules.add(resolvedModule);
        queryModuleLabelsAndUnits(familySpec, modules);
      }
      
      // create the module component
      prop = createVirtualModuleComponent(parent, familySpec, resolvedModule);
    }
    
    return prop;
  }
  
  /**
   * Resolves the specific module by querying the module via text comms.
   * 
   * @param parent the parent component.
   * @param familySpec the module family specification.
   * @param moduleName the module name.
   * @return the resolved module property, or null.
   * @throws TsomSpecificationException on specification error.
   */
  protected final Property resolveByModuleQuery(BVirtualComponent parent, ModuleFamilySpecification familySpec,
      String moduleName)
      throws TsomSpecificationException {
    // Any of these may be null. A null spec is left out of the query and skipped when the values
    // are read back.
    ParameterSpecification subtypeParamSpec = getSubTypeParameterSpec(familySpec);
    ParameterSpecification labelParamSpec = getLabelParameterSpec(familySpec);
    ParameterSpecification unitParamSpec = getUnitsParameterSpec(familySpec);

    // Blocks up to the query timeout. The result is null on timeout or interruption, and also when
    // the reply lacks the module.
    ModuleElement moduleElement = queryModuleInstance(moduleName, subtypeParamSpec, labelParamSpec, unitParamSpec);
    
    if (moduleElement != null) {
      ResolvedModule resolvedModule = new ResolvedModule(moduleElement);
      resolvedModule.setLabel(moduleElement.getFullNameAndItemIndex());
      
      // get the module subtype if it has one
      if (familySpec.isSubTyped()) {
        // Sub-type parsing is gated on isSubTyped, not on the spec being non-null. A null or
        // invalid value leaves the default sub-type.
        if (moduleElement.hasElement(subtypeParamSpec.getTextName())) {
          ParameterValue value =
              moduleElement.parameter(subtypeParamSpec.getTextName()).getParameterValue();
          if (value != null && !value.isInvalid()) {
            resolvedModule.setSubType(ParameterValue.toInt(value));
          }
        }
      }

      if (labelParamSpec != null) {
        if (moduleElement.hasElement(labelParamSpec.getTextName())) {
          ParameterValue val = moduleElement.parameter(labelParamSpec.getTextName()).getParameterValue();
          // This is the same label rule as the enumerator path: the full name with item index,
          // then " - ", then the trimmed label.
          if (!val.isInvalid() && !ParameterValue.toString(val).trim().isEmpty()) {
            resolvedModule.setLabel(String.format("%s - %s", moduleElement.getFullNameAndItemIndex(),
                ParameterValue.toString(val).trim()));
          }
        }
      }
      
      trySetModuleUnits(unitParamSpec, moduleElement, resolvedModule);
      
      // create the module
      return createVirtualModuleComponent(parent, familySpec, resolvedModule);
    }

    return null;
  }

  /**
   * Queries the module instance.
   *
   * @param name the name of the module.
   * @param subtypeParamSpec the sub-type parameter if there is one, else null.
   * @param labelParamSpec the module label parameter if there is one, else null.
   * @param unitParamSpec the modules unit parameter if there is one, else null.
   * @return the ModuleElement for the queried module.
   */
  protected ModuleElement queryModuleInstance(String name, ParameterSpecification subtypeParamSpec,
      ParameterSpecification labelParamSpec, ParameterSpecification unitParamSpec)
      throws TsomSpecificationException {
    // Released exactly once by the completion handler, whether the request succeeded or failed.
    final Semaphore semaphore = new Semaphore(0);

    ModuleElement moduleElement = null;

    // When no spec is given, the list falls back to a single placeholder parameter so the
    // datafield is never empty.
    String params = getParametersForModuleInstanceQuery(subtypeParamSpec, labelParamSpec, unitParamSpec);

    // create a TextCommsRequest
    TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();
    MessageCommunicator communicator =
        TrendUtil.getTrendSystem(device).getCommunicator();
    // The datafield is the module name with the parameter list in parentheses, followed by
    // ",T(H)". For example, name M with params "p" gives "M(p),T(H)".
    TextCommsRequest request = new TextCommsRequest('7',
        address,
        (byte) 5,
        String.format("%s(%s),T(H)", name, params));

    // Sent at HIGH priority with the default request timeout.
    CompletableFuture<ResponseMessage> future =
        communicator.requestMessage(TransactionPriority.HIGH, request, Timeouts.DEFAULT_REQ);

    StrategyElementTreeRoot root = new StrategyElementTreeRoot();

    try {
      // The handler runs when the reply or error arrives; the calling thread waits on the
      // semaphore instead of joining the future.
      future.whenComplete((resp, err) -> {
        // on complete, if no error, parse the response and build set of parameters
        if (err == null) {
          ModuleElement moduleElem = ((AttributeCommsResponse) resp).getSETR().module(name);
          if (moduleElem != null) {
            // A clone of the module and its descendants is kept in a local root, so the result
            // does not reference the reply's own tree.
            root.addElement(moduleElem.cloneSelfAndDescendants());
          }
        }
        semaphore.release();
      });

      // wait until the response has been processed, then take the queried module
      if (semaphore.tryAcquire(SpecModelConstants.QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        // After a successful wait the handler has finished writing root. After an error, nothing
        // was added for this name.
        moduleElement = root.module(name);
      } else {
        if (logger.isLoggable(Level.INFO)) {
          logger.info(String.format("Timed out while trying to query virtual module instance %s.", name));
        }
        return null;
      }

    } catch (InterruptedException e) {
      // Restores the interrupt flag. moduleElement is still null at this point, so null is
      // returned.
      Thread.currentThread().interrupt();
    }

    return moduleElement;
  }
  
  /**
   * Create the ModuleFamilyEnumerator
   * @param deviceSpec device spec. 
   * @param familySpec family spec.
   * @param params parameters to include in enummeration.
   * @param semaphore the semaphore for the enumeration.
   * @return the module family enumerator.
   */
  public abstract ModuleFamilyEnumerator makeInstanceEnumerator(DeviceSpecification deviceSpec, ModuleFamilySpecification familySpec,
      String params, Object semaphore);
    
  
  /**
   * Builds the parameter list used to query module instances.
   *
   * @param subTypeParameterSpec the parameter specification for the module families subtype.
   * @param labelParameterSpec the parameter specification for the modules label.
   * @param unitsParameterSpec the parameter specification for the modules units.
   * @return a datafield string suitable for use in a text request.
   */
  protected String getParametersForModuleInstanceQuery(ParameterSpecification subTypeParameterSpec,
      ParameterSpecification labelParameterSpec, ParameterSpecification unitsParameterSpec) {
    // Parameters are joined in the order sub-type, label, units, separated by commas. Example:
    // only label and units specs with text names A and B give "A,B".
    String params = "";
    if (subTypeParameterSpec != null) {
      params = subTypeParameterSpec.getTextName();
    }
    if (labelParameterSpec != null) {
      if (!params.isEmpty()) {
        params += ',';
      }
      params += labelParameterSpec.getTextName();
    }
    if (unitsParameterSpec != null) {
      if (!params.isEmpty()) {
        params += ',';
      }
      params += unitsParameterSpec.getTextName();
    }
    // With none of the three specs present, "p" is used so the query still carries a parameter
    // list.
    if (params.isEmpty()) {
      params = "p";
    }
    return params;
  }
  
  // /////////////////////////////////////////////////////////////////////////
  //
  // Labels & Units Query
  //
  // /////////////////////////////////////////////////////////////////////////
  
  /**
   * Queries the given modules for their label, and unit parameters if available.
   * 
   * @param familySpec the module family specification.
   * @param modules the list of modules to query.
   * @throws TsomSpecificationException on specification error.
   */
  protected void queryModuleLabelsAndUnits(ModuleFamilySpecification familySpec, List<ResolvedModule> modules)
      throws TsomSpecificationException {

    // These are looked up again here, so callers pass only the family spec.
    ParameterSpecification labelParamSpec = getLabelParameterSpec(familySpec);
    ParameterSpecification unitsParamSpec = getUnitsParameterSpec(familySpec);

    StrategyElementTreeRoot root = new StrategyElementTreeRoot();
    HashMap<String, ModuleElement> moduleElements = new HashMap<>();

    // add the module parameter labels and units if available as tree elements and ResolvedModules
    for (ResolvedModule module : modules) {
      if (module != null) {
        // The key is name plus index only. Modules that differ only in item index share one
        // ModuleElement, built with the first module's item index, and all of them are listed in
        // its tag.
        String key = module.getName() + module.getIndex();

        if (moduleElements.containsKey(key)) {
          ((List<ResolvedModule>) moduleElements.get(key).getTag()).add(module);
        } else {
          ModuleElement moduleElement = new ModuleElement(module.getName(), module.getIndex(),
              module.getItemIndex());

          List<ResolvedModule> resolvedModuleList = new ArrayList<>();
          resolvedModuleList.add(module);
          // The tag carries the ResolvedModules to update once replies have been merged into this
          // tree.
          moduleElement.setTag(resolvedModuleList);

          if (labelParamSpec != null) {
            // Parameter elements with index -1 are placeholders for the values the merge visitor
            // fills from the replies.
            moduleElement.addElement(
                new ParameterElement(labelParamSpec.getTextName(), -1, -1, ParameterType.DEFAULT));
          }
          if (unitsParamSpec != null) {
            moduleElement.addElement(
                new ParameterElement(unitsParamSpec.getTextName(), -1, -1, ParameterType.DEFAULT));
          }
          root.addElement(moduleElement);
          moduleElements.put(key, moduleElement);
        }
      }
    }

    // generate the text comms datafields for the module parameter queries
    final Deque<String> datafields = new LinkedList<>();
    // The generator walks the whole tree. Every datafield it emits becomes one queued request, so
    // a large module list may need several round trips.
    root.accept(new NonContinuationTextCommsGenerator(90) {
      @Override
      protected void onDatafieldGenerated(String datafield, int maxDepth) {
        datafields.add(datafield);
      }
    });

    // send the request(s) to the controller. If there is only one request to send necessary, then this
    // will be resolved in a single text comms request.
    if (!datafields.isEmpty()) {
      // Released by sendNextLabelAndUnitsRequest after the last reply or on the first comms error.
      final Semaphore semaphore = new Semaphore(0);

      try {
        // Only the first request is sent here; each later one is sent from the previous reply's
        // handler.
        sendNextLabelAndUnitsRequest(root, labelParamSpec, unitsParamSpec, datafields, semaphore);

        // One timeout covers the whole chain of requests. On timeout the method returns with the
        // modules' labels and units as they are at that moment.
        if (!semaphore.tryAcquire(SpecModelConstants.QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
          if (logger.isLoggable(Level.INFO)) {
            logger.info("Timed out when querying labels and units for virtual modules.");
          }
        }

      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
  
  
  /**
   * Builds a TextCommsRequest for the next datafield in the dequeue, and sends it to the system.
   * 
   * @param root the root SETR.
   * @param labelParamSpec the label parameter specification.
   * @param unitsParamSpec the units parameter specification.
   * @param datafields the set of datafields to query.
   * @param semaphore the semaphore to release when finished.
   */
  private void sendNextLabelAndUnitsRequest(final StrategyElementTreeRoot root, final ParameterSpecification labelParamSpec,
      final ParameterSpecification unitsParamSpec, final Deque<String> datafields, final Semaphore semaphore) {

    // Each call takes one datafield from the head of the deque. Callers only invoke it when the
    // deque is not empty.
    TrendDeviceAddress address = device.getConfiguration().getDeviceAddress();
    MessageCommunicator communicator =
        TrendUtil.getTrendSystem(device).getCommunicator();
    TextCommsRequest request =
        new TextCommsRequest('7',
            address,
            (byte) 5,
            datafields.poll());

    // Each request in the chain uses the same priority and timeout as single-module queries.
    CompletableFuture<ResponseMessage> future =
        communicator.requestMessage(TransactionPriority.HIGH, request, Timeouts.DEFAULT_REQ);

    // on complete, if no error, parse the response and build set of parameters
    future.whenComplete((resp, err) -> {
      if (err == null) {
        try {
          // Each reply is merged into root so the placeholder parameters pick up values. A parse
          // failure in one reply is logged, and the finally block still continues the chain.
          StrategyElementTreeMergeVisitor merger = new StrategyElementTreeMergeVisitor(root, 1);
          ((AttributeCommsResponse) resp).getSETR().accept(merger);
        } catch (Exception e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Unexpected error processing text comms response for virtual module's label.", e);
          }
        } finally {
          // check if there are anymore datafields to query, if so requery, else update and exit
          if (!datafields.isEmpty()) {
            sendNextLabelAndUnitsRequest(root, labelParamSpec, unitsParamSpec, datafields, semaphore);
          } else {
            updateResolvedModuleParameters(root, labelParamSpec, unitsParamSpec);
            semaphore.release();
          }
        }
      } else {
        // check for err, if its set, just release semaphore
        semaphore.release();
      }
    });
  }
  
  
  /**
   * Updates the ResolvedModules with new values for label and units if available. 
   * @param root the root SETR containing the updated labels and units.
   * @param labelParamSpec the parameter specification for the module label.
   * @param unitsParamSpec the parameter specification for the module units.
   */
  private void updateResolvedModuleParameters(final StrategyElementTreeRoot root, final ParameterSpecification labelParamSpec,
      final ParameterSpecification unitsParamSpec) {

    try {
      // Goes through the module elements of the merged tree. An element whose tag is null is
      // skipped.
      for (ModuleElement moduleElement : root.modules()) {
        List<ResolvedModule> modules = (List<ResolvedModule>) moduleElement.getTag();
        if (modules != null) {
          for (ResolvedModule module : modules) {

            // Every module that shares an element receives the same label and units.
            trySetModuleLabel(labelParamSpec, moduleElement, module);

            trySetModuleUnits(unitsParamSpec, moduleElement, module);
          }
        }
      }
    } catch (Exception e) {
      // don't let this propagate up the stack
      if (logger.isLoggable(Level.FINE)) {
        // Any failure is logged at FINE. Modules not yet reached keep their earlier labels and
        // units.
        logger.log(Level.FINE, "Unexpected error when setting the label/units property on a virtual module.", e);
      }
    }
  }
  
  
  /**
   * Sets the label for the module from the parameter specification.
   * 
   * @param labelParamSpec the label parameter specification.
   * @param moduleElement the module element.
   * @param module the resolved module.
   */
  private static void trySetModuleLabel(ParameterSpecification labelParamSpec, ModuleElement moduleElement,
      ResolvedModule module) {
    // The label is left unchanged when the label parameter is missing from the reply.
    if (labelParamSpec != null && moduleElement.hasElement(labelParamSpec.getTextName())) {
      ParameterValue val = moduleElement.parameter(labelParamSpec.getTextName()).getParameterValue();

      // An invalid or blank value keeps the existing label.
      if (!val.isInvalid() && !ParameterValue.toString(val).trim().isEmpty()) {
        // The label is built from getFullName and the untrimmed value; percent characters are
        // escaped when the display name is set. Example: full name X and value "Pump" give "X - Pump".
        String label = String.format("%s - %s", module.getFullName(),
            ParameterValue.toString(val));
        module.setLabel(label);
      }
    }
  }

  /**
   * Sets the units for the module from the parameter specification.
   * 
   * @param unitsParamSpec the units parameter specification.
   * @param moduleElement the module element.
   * @param module the resolved module.
   */
  private static void trySetModuleUnits(ParameterSpecification unitsParamSpec, ModuleElement moduleElement,
      ResolvedModule module) {
    // Invalid or blank units leave any existing units. The trimmed string is what
    // createVirtualModuleComponent later looks up as a BUnit.
    if (unitsParamSpec != null) {
      if (moduleElement.hasElement(unitsParamSpec.getTextName())) {
        ParameterValue val = moduleElement.parameter(unitsParamSpec.getTextName()).getParameterValue();

        if (!val.isInvalid() && !ParameterValue.toString(val).trim().isEmpty()) {
          module.setUnits(ParameterValue.toString(val).trim());
        }
      }
    }
  }

}
