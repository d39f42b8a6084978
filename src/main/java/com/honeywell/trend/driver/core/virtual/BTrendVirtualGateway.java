/*
 * Builds the virtual slot tree of a Trend controller on demand from its TSOM specifications. The
 * framework calls loadVirtualSlots to fill a whole parent and addVirtualSlot to resolve one named
 * child. Both dispatch on the parent's type: the root receives the time and address singletons
 * plus one module family component per enabled family, while families, modules and parameters are
 * handed to the module and parameter resolvers. All creation runs under the shared loadLock and is
 * skipped when the gateway is disabled. Spec lookups that throw are caught and logged at FINE,
 * leaving the parent with whatever slots had already been added.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.support.AbstractStrategyCommsScanner;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.specs.tsom.ControllerSpecification;
import com.honeywell.trend.driver.specs.tsom.DeviceSpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleFamilySpecification;
import com.honeywell.trend.driver.specs.tsom.ModuleSpecification;
import com.honeywell.trend.driver.specs.tsom.TsomSpecificationException;
import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.Comparator;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.virtual.BVirtualComponent;

/**
 * A virtual gateway that represents the Trend device and adds slots using the Trend specification details.
 * <p>
 * The TSOM specifications are used to identify the module families and instance counts available for a controller.
 * The address and time modules are added as singletons above the module families.
 */
@NiagaraType
public final class BTrendVirtualGateway
    extends BBaseTrendVirtualGateway
{
    /*
     Trend lexicon to get a translatable name for module elements
     */
    private static final Lexicon trendLexicon = Lexicon.make("TrendN4");

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrendVirtualGateway.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    @Override
    protected Property addVirtualSlot(BVirtualComponent parent, String virtualPathName)
    {
        // A disabled gateway resolves no names, so the framework sees the requested slot as
        // absent.
        if (!checkGatewayEnabled()) return null;

        // Holding loadLock for the whole lookup serializes it with loadVirtualSlots, so a named
        // lookup and a full load of the same parent cannot interleave their existence checks and
        // adds.
        synchronized (loadLock)
        {
            // Are we creating a families component or singleton component?
            if (parent.getComponentSpace().getRootComponent() == parent)
            {
                // The root is matched by identity with the component space root; only it holds the
                // time and address singletons and the module family components.
                return loadNamedModuleFamilyOrSingleton(parent, virtualPathName);
            }

            // Are we creating a module component?
            else if (parent instanceof BTrendVirtualModuleFamily)
            {
                return loadNamedModule((BTrendVirtualModuleFamily)parent, virtualPathName);
            }

            // Are we creating a structured component parameter?
            else if (parent instanceof BTrendVirtualCompositeComponent)
            {
                return loadNamedParameter((BTrendVirtualCompositeComponent)parent, virtualPathName);
            }

            // Are we creating a parameter slots?
            else if (parent instanceof BTrendVirtualParameter)
            {
                return loadNamedParameterSlot((BTrendVirtualParameter)parent, virtualPathName);
            }
        }

        // Any other parent type has no named virtual children, so null tells the framework the
        // slot does not exist.
        return null;
    }

    /**
     * Fills every child of parent in one pass; unlike addVirtualSlot, any parent that is not a
     * family, composite or parameter falls through to the root branch rather than being matched by
     * identity.
     */
    @Override
    public void loadVirtualSlots(BVirtualComponent parent)
    {
        if (!checkGatewayEnabled()) return;

        synchronized (loadLock)
        {
            // Are we loading the modules of a family?
            if (parent instanceof BTrendVirtualModuleFamily)
            {
                loadModulesForFamily((BTrendVirtualModuleFamily)parent);
            }

            // Are we creating a structured component parameter?
            else if (parent instanceof BTrendVirtualCompositeComponent)
            {
                // Modules and structured parameters both extend BTrendVirtualCompositeComponent,
                // so both get their parameters from the shared parameter resolver.
                parameterResolver.loadParameters((BTrendVirtualCompositeComponent)parent);
            }

            // Are we creating a parameter slots?
            else if (parent instanceof BTrendVirtualParameter)
            {
                loadParameterSlots((BTrendVirtualParameter)parent);
            }

            // Are we loading the root component?
            else
            {
                loadModuleFamiliesAndSingletons(parent);
            }
        }
    }

    /**
     * Creates the module family and extra slots at the top-level of the {@link BTrendVirtualGateway virtual gateway} component
     * @param parent the {@link BTrendVirtualGateway virtual gateway} to fill slots into
     */
    private void loadModuleFamiliesAndSingletons(BVirtualComponent parent)
    {
        // Any exception, including a failing spec lookup, is only logged at FINE; slots added
        // before the failure stay in place, so the root can show a partial list.
        try
        {
            final DeviceSpecification deviceSpec = getDeviceSpec();
            // Without a device spec nothing is added and the root stays empty.
            if (deviceSpec != null)
            {
                // Add singleton module families first to be above module families
                if (deviceSpec.getAddressModuleSpecIndex() != -1)
                {
                    // Passing null skips the identifier check, since no particular name was
                    // requested.
                    createAddressModuleComponent(parent, deviceSpec, null);
                }
                if (deviceSpec.getTimeModuleSpecIndex() != -1)
                {
                    createTimeModuleComponent(parent, deviceSpec, null);
                }

                // Add custom-defined families
                final ControllerSpecification controllerSpec = getControllerSpec();
                // With no controller spec only the singletons appear, because the family list and
                // instance counts come from it.
                if (controllerSpec != null)
                {
                    // Families are added in ascending order of family name, so their slots appear
                    // alphabetically below the singletons; for example, names B then A are added
                    // as A, B. Disabled or already present families are skipped by
                    // createModuleFamilyComponent.
                    specs.getModuleFamilySpecs(controllerSpec)
                        .sorted(
                            Comparator.comparing(ModuleFamilySpecification::getFamilyName)
                        )
                        .forEach(spec -> createModuleFamilyComponent(parent, deviceSpec, controllerSpec, spec));
                }
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, "Unexpected error loading top level virtual module families.", e);
            }
        }
    }

    /**
     * Loads the requested family into the parent controller. The families are loaded from the TSOM files and
     * controller specification matched using the controller version.
     * @param parent   the device component to load families into.
     * @param family   the family to load.
     * @return a Property value of the created component or null if the family could not be loaded.
     */
    private Property loadNamedModuleFamilyOrSingleton(BVirtualComponent parent, String family)
    {
        // The first character of the requested name picks the path: 'T' tries the time singleton,
        // 'R' the address singleton, and any other name is unescaped and looked up as a module
        // family of the controller.
        try
        {
            // The device spec is read here from the device identification, rather than through
            // getDeviceSpec as the full load does.
            final DeviceSpecification deviceSpec = device.getConfiguration().getIdentification().getDeviceSpecification(specs);

            // Is this a singleton component?
            if (family.charAt(0) == 'T')
            {
                // A time module spec index of -1 means the device has none, so the requested name
                // is reported as absent.
                if (deviceSpec != null && deviceSpec.getTimeModuleSpecIndex() > -1)
                {
                    return createTimeModuleComponent(parent, deviceSpec, family);
                }
                else
                {
                    return null;
                }
            }
            else if (family.charAt(0) == 'R')
            {
                // The same rule applies to the address module: index -1 gives no slot.
                if (deviceSpec != null && deviceSpec.getAddressModuleSpecIndex() > -1)
                {
                    return createAddressModuleComponent(parent, deviceSpec, family);
                }
                else
                {
                    return null;
                }
            }

            // Otherwise we must be a user-defined family/module
            final String controllerVersion = device.getConfiguration().getIdentification().getVersionString();
            // The controller spec is matched on both the device spec index and the version string
            // read from the device, so an unknown version yields null.
            ControllerSpecification controllerSpec = (ControllerSpecification)specs.getControllerSpec(deviceSpec.getSpecIndex(), controllerVersion).orElse(null);
            if (controllerSpec == null)
                return null;
            // Family slot names are created escaped in createModuleFamilyComponent, so unescaping
            // recovers the identifier before it is mapped to a ModuleFamily by its text comms
            // name.
            String familyName = SlotPath.unescape(family);
            ModuleFamily moduleFamily = ModuleFamily.moduleFamilyFromTextCommsName(familyName);
            // A family that the controller spec does not list gives no slot.
            ModuleFamilySpecification familySpec = (ModuleFamilySpecification)specs.getModuleFamilySpec(controllerSpec, moduleFamily).orElse(null);
            if (familySpec == null)
                return null;
            return createModuleFamilyComponent(parent, deviceSpec, controllerSpec, familySpec);
        }
        catch (Exception e)
        {
            // Lookup errors are logged at FINE and reported as a missing slot by returning null.
            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, String.format("Unexpected error loading module family/singleton with name \"%s\".", family), e);
            return null;
        }
    }

    /**
     * Creates the time module in the parent controller. The time module specification is loaded from the device specification and linked
     * with the module and family specifications from the TSOM files. If the virtual path is {@code null} then the time module is added
     * without checking its identifier.
     * @param parent   the device component to load families into.
     * @param deviceSpec the device specification related to the controller to load.
     * @param virtualPath  the time module id to load or {@code null} to skip the identifier check.
     * @return a Property value of the created component or null if the family could not be loaded.
     * @throws TsomSpecificationException if a specification lookup fails.
     */
    private Property createTimeModuleComponent(BVirtualComponent parent, DeviceSpecification deviceSpec, String virtualPath)
        throws TsomSpecificationException
    {
        // The module spec comes from the device spec's time index; its family spec then drives the
        // filter check, the name check and the component that is created.
        ModuleSpecification moduleSpec = specs.getModuleTypeSpecById(deviceSpec.getTimeModuleSpecIndex());
        if (moduleSpec != null)
        {
            ModuleFamilySpecification familySpec = specs.getModuleFamilySpecById(moduleSpec.getFamilySpecIndex());
            // Families disabled for this device class by the virtual point filter never appear,
            // whether loaded in bulk or by name.
            if (!VirtualPointFilterCollection.getInstance().isEnabled(getDeviceClass(), familySpec))
                return null;
            // When a name was requested it must equal the family identifier exactly; otherwise
            // this singleton is not the slot being asked for.
            if (virtualPath != null && !familySpec.getFamilyIdentifier().equals(virtualPath))
                return null;

            // Create a pseudo module for the singleton
            AbstractStrategyCommsScanner.ParsedModuleSpecifierChars specifier = AbstractStrategyCommsScanner.parseModuleSpecifierChars(familySpec.getFamilyIdentifier(),
                TextCommsSpecConformanceMode.STRICT);
            // The family identifier is parsed strictly as a module specifier and wrapped in a
            // ResolvedModule, so the singleton is created by the same resolver call as other
            // modules.
            ResolvedModule module = new ResolvedModule(specifier);

            // Set lexicon key lookup to set a display name when adding it to the web UI
            module.setLabel(trendLexicon.get("VirtualModule.time.displayName"));

            // Create singleton family component
            return moduleResolver.createVirtualModuleComponent(parent, familySpec, module);
        }

        // No module spec for the index means no slot.
        return null;
    }

    /**
     * Creates the address module in the parent controller. The address module specification is loaded from the device specification and linked
     * with the module and family specifications from the TSOM files. If the virtual path is {@code null} then the address module is added
     * without checking its identifier.
     * @param parent   the device component to load families into.
     * @param deviceSpec the device specification related to the controller to load.
     * @param virtualPath  the address module id to load or {@code null} to skip the identifier check.
     * @return a Property value of the created component or null if the family could not be loaded.
     * @throws TsomSpecificationException if a specification lookup fails.
     */
    private Property createAddressModuleComponent(BVirtualComponent parent, DeviceSpecification deviceSpec, String virtualPath)
        throws TsomSpecificationException
    {
        // Mirrors createTimeModuleComponent, using the address module index and the address
        // display name lexicon key.
        ModuleSpecification moduleSpec = specs.getModuleTypeSpecById(deviceSpec.getAddressModuleSpecIndex());
        if (moduleSpec != null)
        {
            ModuleFamilySpecification familySpec = specs.getModuleFamilySpecById(moduleSpec.getFamilySpecIndex());
            if (!VirtualPointFilterCollection.getInstance().isEnabled(getDeviceClass(), familySpec))
                return null;
            if (virtualPath != null && !familySpec.getFamilyIdentifier().equals(virtualPath))
                return null;

            // Create a pseudo module for the singleton
            AbstractStrategyCommsScanner.ParsedModuleSpecifierChars specifier = AbstractStrategyCommsScanner.parseModuleSpecifierChars(familySpec.getFamilyIdentifier(),
                TextCommsSpecConformanceMode.STRICT);
            ResolvedModule module = new ResolvedModule(specifier);

            // Set lexicon key lookup to set a display name when adding it to the web UI
            module.setLabel(trendLexicon.get("VirtualModule.address.displayName"));

            // Create singleton family component
            return moduleResolver.createVirtualModuleComponent(parent, familySpec, module);
        }

        return null;
    }

    /**
     * Creates a {@link com.honeywell.trend.driver.core.virtual.BTrendVirtualModuleFamily family} component and adds to parent
     * @param parent           the parent to add the module to.
     * @param deviceSpec       the device specification associated with the module.
     * @param controllerSpec   the controller (type) specification associated with the module.
     * @param familySpec       the module family specification.
     * @return a Property value of the created component or null if it was not created.
     */
    private Property createModuleFamilyComponent(BVirtualComponent parent, DeviceSpecification deviceSpec, ControllerSpecification controllerSpec, ModuleFamilySpecification familySpec)
    {
        // Both the bulk load and the named lookup pass through here, so the filter applies on each
        // path.
        if (!VirtualPointFilterCollection.getInstance().isEnabled(getDeviceClass(), familySpec))
            return null;

        // The slot name is the escaped family identifier, which loadNamedModuleFamilyOrSingleton
        // unescapes when resolving by name.
        String virtualName = SlotPath.escape(familySpec.getFamilyIdentifier());
        // An existing slot with that name is left untouched and null is returned, so repeated
        // loads and named lookups never add a family twice.
        if (parent.get(virtualName) == null)
        {
            final BTrendVirtualModuleFamily comp = new BTrendVirtualModuleFamily();
            comp.setDeviceSpec(deviceSpec);
            comp.setFamilySpec(familySpec);
            // The count is how many instances of this family the controller spec allows, looked up
            // by the family spec index.
            comp.setCount(controllerSpec.getModuleFamilyInstanceCount(familySpec.getSpecIndex()));
            // TRANSIENT keeps the generated family component from being persisted with the
            // station.
            Property prop = parent.add(virtualName, comp, Flags.TRANSIENT);

            // The display name is stored against the property returned by add, so it can only be
            // set afterwards.
            setModuleFamilyDisplayName(parent, prop, familySpec);

            return prop;
        }

        return null;
    }

    /**
     * Sets a default display name for module.
     * @param parent  the parent to set the property on.
     * @param prop    the property to hold display name.
     * @param moduleFamily the module family specification.
     */
    private static void setModuleFamilyDisplayName(BVirtualComponent parent, Property prop, ModuleFamilySpecification moduleFamily)
    {
        // The lexicon key embeds the family spec index; for example, index 12 gives
        // VirtualModuleFamily.name.12. If the TrendN4 lexicon lacks that key, the spec's family
        // name is used instead.
        String displayName = trendLexicon.get(
            String.format("VirtualModuleFamily.name.%d", moduleFamily.getSpecIndex()),
            moduleFamily.getFamilyName()
        );

        // The text is stored on the parent as a BFormat keyed by the new property.
        parent.setDisplayName(prop, BFormat.make(displayName), null);
    }

    /**
     * Delegates to the module resolver to create modules under
     * a {@link com.honeywell.trend.driver.core.virtual.BTrendVirtualModuleFamily family} component.
     * @param parent the {@link com.honeywell.trend.driver.core.virtual.BTrendVirtualModuleFamily family} component to fill slots into.
     */
    private void loadModulesForFamily(BTrendVirtualModuleFamily parent)
    {
        // Child modules of a family are created entirely by the module resolver; this gateway only
        // dispatches to it.
        getModuleResolver().loadModulesForFamily(parent);
    }
}
