/*
 * Loads the TSOM module, parameter and structured-parameter specifications from the parameter spec
 * XML file into static maps keyed by spec index, and answers lookups against them. Every lookup
 * first calls ensureModuleSpecificationsAreLoaded, whose double-checked test on moduleFamilySpecs
 * decides whether loadSpecsFromFile still has to run. The maps taken from the handler are shared
 * by all instances. Lookups by id return null for unknown ids, and those that check throw
 * TsomSpecificationException for negative ids. Name and list lookups resolve a composite element
 * spec's parameterIds through the parameter map.
 */
package com.honeywell.trend.driver.specs.tsom;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.specs.BaseXmlSpecCollection;
import com.honeywell.trend.driver.specs.SpecFilePaths;

import java.io.BufferedInputStream;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.baja.file.BIFile;
import javax.xml.parsers.SAXParser;

/** Encapsulates all module and parameter specification data for TSOM systems. */
public class TsomModuleAndParamSpecCollection extends BaseXmlSpecCollection {

    /** Map of module family indices to their families */
    private static volatile Map<Integer, ModuleFamilySpecification> moduleFamilySpecs;
    /** Map of parameter spec indices to their parameter spec, which may be a group or ungrouped. */
    private static Map<Integer, ParameterSpecification> parameterSpecs;
    /** Map of module type specs to their types */
    private static Map<Integer, ModuleSpecification> moduleSpecs;

    /** Map of structured-parameter family spec indices to their family specs. */
    private static Map<Integer, StructuredParameterFamilySpec> structuredParamFamilySpecs;
    /** Multiple structured-parameter families exist, this map retains those specs. */
    private static Map<Integer, StructuredParameterSpec> structuredParamSpecs;
    /** Reverse lookup table, from a param spec id to its parent structured-family */
    private static Map<Integer, StructuredParamToFamilyAssociation> paramSpecToStructuredFamilyLookup;
    /** A reverse lookup for parameter specifications to their param array list size (if any) */
    private static Map<Integer, ParameterArraySpecification> paramSpecToParamArrayLookup;


    /** Logger. */
    private static final TrendContextualisedLogger log = TrendLogUtil.getLogger(
        TrendLogUtil.LOGGER_NAMES.TREND_TSOM, "[Module/Param Specs]");

    /** Ensure the module/parameter specifications are only loaded once */
    private static void ensureModuleSpecificationsAreLoaded() {
        // Only moduleFamilySpecs is volatile and tested here, so it alone decides whether loading
        // is considered done.
        if (moduleFamilySpecs == null) {
            synchronized (TsomModuleAndParamSpecCollection.class) {
                if (moduleFamilySpecs == null) {
                    if (log.isLoggable(java.util.logging.Level.FINEST)) {
                        log.finest("Initialising TSOM module/parameter specification data.");
                    }

                    // If loadSpecsFromFile fails before moduleFamilySpecs is assigned, the field
                    // stays null and the next lookup reads the file again.
                    loadSpecsFromFile();
                } // else - already been initialised
            }
        } // else - already been initialised
    }


    /** Ensure the specifications are loaded, reporting a failed load as a spec exception. */
    private static void requireModuleSpecifications() throws TsomSpecificationException {
        ensureModuleSpecificationsAreLoaded();
        if (moduleFamilySpecs == null) {
            throw new TsomSpecificationException("TSOM module/parameter specifications could not be loaded.");
        }
    }


    /** Load the module/parameter specifications from the xml spec file. */
    private static void loadSpecsFromFile() {
        BIFile file = SpecFilePaths.getParameterSpecFile();

        try (BufferedInputStream stream = new BufferedInputStream(file.getInputStream())) {
            ModuleSpecXmlHandler handler = new ModuleSpecXmlHandler();
            SAXParser parser = makeSaxParser();
            parser.parse(stream, handler);

            // moduleFamilySpecs is the field that ensureModuleSpecificationsAreLoaded tests, so it
            // is assigned last; the other maps come from the same handler in the same load.
            moduleSpecs = handler.getModuleSpecDetailsMap();
            parameterSpecs = handler.getParameterSpecMap();

            structuredParamFamilySpecs = handler.getStructuredParameterFamilySpecMap();
            structuredParamSpecs = handler.getStructuredParameterSpecMap();

            paramSpecToStructuredFamilyLookup = handler.getParamSpecToStructuredFamilyLookup();
            paramSpecToParamArrayLookup = handler.getParamSpecToParamArrayLookup();
            moduleFamilySpecs = handler.getModuleFamilySpecMap();

            if (log.isLoggable(java.util.logging.Level.FINE)) {
                // Only the three main map sizes are logged; the structured-parameter and
                // reverse-lookup maps are not counted.
                log.fine("Loaded TSOM module/parameter specs; read " + moduleFamilySpecs.size() + " module families,"
                    + moduleSpecs.size() + " module types, " + parameterSpecs.size()
                    + " parameters."
                );
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown here; lookups report the failed load as a
            // TsomSpecificationException.
            if (log.isLoggable(java.util.logging.Level.WARNING)) {
                log.log(java.util.logging.Level.WARNING, "Unexpected error reading TSOM module/parameter specs from file.", e);
            }
        }
    }


    /**
     *
     * @param familySpecIndex   The module family's specification id
     * @return  The specified module family specification
     * @throws TsomSpecificationException
     */
    public final ModuleFamilySpecification getModuleFamilySpecById(int familySpecIndex) throws TsomSpecificationException {
        // The negative check runs before loading, so an invalid id is rejected without reading the
        // file. A non-negative id with no entry returns null from the map.
        if (familySpecIndex < 0) {
            throw new TsomSpecificationException(String.format(
                "Invalid module family spec id %d.", familySpecIndex));
        }

        requireModuleSpecifications();

        return moduleFamilySpecs.get(familySpecIndex);
    }


    /**
     *
     * @param moduleSpecIndex   The module type's specification id
     * @return  The specified module type specification
     * @throws TsomSpecificationException
     */
    public static ModuleSpecification getModuleTypeSpecById(int moduleSpecIndex) throws TsomSpecificationException {
        // This method is static, unlike the family lookup, but it uses the same shared maps and
        // the same negative-id rule.
        if (moduleSpecIndex < 0) {
            throw new TsomSpecificationException(String.format(
                "Invalid module type spec id %d.", moduleSpecIndex));
        }

        requireModuleSpecifications();

        return moduleSpecs.get(moduleSpecIndex);
    }


    /**
     *
     * @param familySpecId    The specification id of the module family specification
     * @return  The stream of module type specifications for the specified module family
     * @throws TsomSpecificationException
     */
    public static Stream<ModuleSpecification> getModuleTypeSpecs(int familySpecId) throws TsomSpecificationException {
        if (familySpecId < 0) {
            throw new TsomSpecificationException(String.format(
                "Invalid module family spec id %d.", familySpecId));
        }

        requireModuleSpecifications();

        // This is a linear scan over all module specs. The stream is lazy, so the filter runs only
        // when the caller consumes it.
        return moduleSpecs.values().stream().filter(x -> x.familySpecIndex == familySpecId);
    }


    /**
     * @return  The specified composite element type specification
     * @throws TsomSpecificationException
     */
    public BaseCompositeElementSpec getElementTypeSpec(
            BaseCompositeElementFamilySpec familySpec, int subType) throws TsomSpecificationException {

        requireModuleSpecifications();

        Stream<? extends BaseCompositeElementSpec> values;
        // Any family spec that is not a ModuleFamilySpecification is treated as a
        // structured-parameter family. Module and structured-parameter indices are therefore
        // searched separately, even when their numbers coincide.
        if (familySpec instanceof ModuleFamilySpecification) {
            values = moduleSpecs.values().stream();
        } else {
            values = structuredParamSpecs.values().stream();
        }

        // Both the family index and the subtype must match. With several matches the first from
        // the stream wins; with none the result is null. For example, subtype 3 of a family that
        // defines only subtypes 1 and 2 gives null.
        return values.filter(
            x -> x.familySpecIndex == familySpec.getSpecIndex()
                && x.subTypeNumber == subType)
        .findFirst().orElse(null);
    }


    /**
     * @param paramSpec   The param spec, where the paramIndex is used to look-up its structured family, if any
     * @return  The linked structured-parameter family specification, or null if the param isn't part of a family.
     * @throws TsomSpecificationException
     */
    public StructuredParameterFamilySpec getStructuredParameterFamilySpec(ParameterSpecification paramSpec) throws TsomSpecificationException {
        requireModuleSpecifications();
        // This is a two-step lookup: the parameter index gives its association, then the
        // association's family index gives the family spec. getOrDefault with null behaves like
        // get here.
        StructuredParamToFamilyAssociation association
            = paramSpecToStructuredFamilyLookup.getOrDefault(paramSpec.getParamIndex(), null);

        if (association != null) {
            return structuredParamFamilySpecs.get(association.familySpecIndex);
        }
        // else - the parameter does not belong to a family
        return null;
    }


    /**
     *
     * @param structuredParamSpecId   The specification id of the structured-parameter specification
     * @return  The structured-parameter specification object
     * @throws TsomSpecificationException
     */
    public StructuredParameterSpec getStructuredParameterSpec(int structuredParamSpecId) throws TsomSpecificationException {
        requireModuleSpecifications();

        return structuredParamSpecs.getOrDefault(structuredParamSpecId, null);
    }


    /**
     *
     * @param familySpecId    The specification id of the parent structured-parameter family
     * @return  The stream of structured-parameter type specifications for the specified family
     * @throws TsomSpecificationException
     */
    public Stream<StructuredParameterSpec> getStructuredParameterTypeSpecs(int familySpecId) throws TsomSpecificationException {
        requireModuleSpecifications();

        // There is no negative-id check here; an id with no structured specs simply yields an
        // empty stream.
        return structuredParamSpecs.values().stream().filter(x -> x.familySpecIndex == familySpecId);
    }


    /**
     * Gets the param array of spec entries, where each has a specific index.
     * @param paramSpec     The parameter entry of the group that contains the params
     * @return              Parameter array entries for the parameter group
     * @throws TsomSpecificationException
     */
    public ParameterArraySpecification getParameterArraySpec(ParameterSpecification paramSpec) throws TsomSpecificationException {
        requireModuleSpecifications();

        // The map is keyed by the parameter's own index, so only parameters the handler linked to
        // an array spec get a non-null result.
        return paramSpecToParamArrayLookup.getOrDefault(paramSpec.getParamIndex(), null);
    }


    /**
     *
     * @param paramSpecId     Parameter specification id
     * @return  The specified parameter specification.
     * @throws TsomSpecificationException
     */
    public ParameterSpecification getParameterSpecById(int paramSpecId) throws TsomSpecificationException {
        if (paramSpecId < 0) {
            throw new TsomSpecificationException(String.format(
                "Invalid parameter spec id %d.", paramSpecId));
        }

        requireModuleSpecifications();

        return parameterSpecs.get(paramSpecId);
    }


    /**
     * Attempts to return the matching parameter specification using the name provided.
     * @param baseSpec          The base spec for the element - should not be null
     * @param subTypeSpec       The sub type spec of the element (if one exists)
     * @param name              The name to match a parameter spec against
     * @return                  The matching parameter spec, or null if no parameter can be found.
     * @throws TsomSpecificationException
     */
    public ParameterSpecification getParameterSpecByName(BaseCompositeElementSpec baseSpec, BaseCompositeElementSpec subTypeSpec, String name) throws TsomSpecificationException {
        requireModuleSpecifications();

        // Base-spec parameters are searched before subtype ones, so when both define the same
        // name, the base spec's parameter wins.
        if (baseSpec != null) {
            for (int id : baseSpec.parameterIds) {
                // containsKey skips ids that a spec lists but the parameter map lacks. The name
                // comparison is exact and case-sensitive.
                if (parameterSpecs.containsKey(id) && parameterSpecs.get(id).textName.equals(name)) {
                    return parameterSpecs.get(id);
                }
            }
        }

        if (subTypeSpec != null) {
            for (int id : subTypeSpec.parameterIds) {
                if (parameterSpecs.containsKey(id) && parameterSpecs.get(id).textName.equals(name)) {
                    return parameterSpecs.get(id);
                }
            }
        }

        // This is also reached when both specs are null, or when name is null, since equals with a
        // null argument returns false.
        return null;
    }


    /**
     * Fetch the parameter specifications for the specified element type spec.
     * @param baseSpec          The structured spec or module base spec
     * @return                  The list of parameters for that structured-parameter spec or module base spec
     * @throws TsomSpecificationException
     */
    public ParameterSpecification[] getParametersForSpec(BaseCompositeElementSpec baseSpec) throws TsomSpecificationException {
        requireModuleSpecifications();


        // Ids without a parameter spec are dropped, so the array can be shorter than parameterIds.
        // For example, ids 4, 9 and 12 with no entry for 9 give the specs for 4 and 12, in that
        // order.
        return java.util.Arrays.stream(baseSpec.parameterIds)
            .mapToObj(x -> parameterSpecs.getOrDefault(x, null))
            .filter(Objects::nonNull)
            .toArray(ParameterSpecification[]::new);
    }
}
