/*
 * Single shared entry point for TSOM specification lookups. It holds one device, one controller
 * and one module/parameter spec collection, and forwards each TrendSystemModelSpecs method to the
 * collection that owns the data. The instance is built on the first getInstance call through a
 * holder class. The device and module collections read their spec files only on their first
 * lookup. Module family lookups for a controller combine the two sides: the controller spec's
 * family ids are resolved through the module collection, then optionally matched by the family's
 * text comms name.
 */
package com.honeywell.trend.driver.specs.tsom;

import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/** TSOM specification view to be used by all elements of the TSOM driver. */
public final class TsomXmlSpecModel implements TrendSystemModelSpecs {
    /** TSOM device specifications */
    private final TsomDeviceSpecCollection deviceSpecs;
    /** TSOM controller specifications */
    private final TsomControllerSpecCollection controllerSpecs;
    /** TSOM module and parameter specifications */
    private final TsomModuleAndParamSpecCollection moduleSpecs;

    /** Restrict instantiation outside of get instance. */
    private TsomXmlSpecModel() {
        // Constructing the device and module collections reads no files. Their data is static, so
        // any other instances of those classes share it.
        deviceSpecs = new TsomDeviceSpecCollection();
        controllerSpecs = new TsomControllerSpecCollection();
        moduleSpecs = new TsomModuleAndParamSpecCollection();
    }


    /**
     * Utility holder for the instance of a model
     */
    private static final class InstanceHolder {
        /**
         * The JVM initialises InstanceHolder only when getInstance first touches it, and class
         * initialisation runs once, so exactly one model is built without explicit locking.
         */
        private static final TsomXmlSpecModel INSTANCE = new TsomXmlSpecModel();
    }


    /**
     * Fetch the object instance of TSOM specs to be used by active devices within TSOM.
     * @return Current instance of the TSOM specifications. Lazily initialized and guaranteed to be single-instance
     */
    public static TsomXmlSpecModel getInstance() { return InstanceHolder.INSTANCE; }


    /**
     * Finds matching device spec for the specified input parameters
     * @param wCommsLetter      wComms letter
     * @param firmwareVersion   Firmware version
     * @param diallerChar       Optional alphabetic character denoting a particular dialler variant.
     * @param subTypeChar       Optional alphabetic character denoting a device subtype.
     * @return                  The top matching device spec - theoretically should be unique(ish)
     */
    @Override
    public DeviceSpecification getDeviceSpec(char wCommsLetter, Integer firmwareVersion, Character diallerChar, Character subTypeChar) {
        // Matching, caching and the null result for no match all happen inside the device
        // collection.
        return deviceSpecs.getDeviceSpecification(wCommsLetter, firmwareVersion, diallerChar, subTypeChar);
    }


    /**
     * Fetch the controller specification object for the specified device id and version str.
     * @param deviceSpecId  Device specification id that originated the request
     * @param versionStr    The version string, as fetched by the getAppVersion request
     * @return              Optional controller specification, which will be present of a valid controller spec is found
     * @throws TsomSpecificationException
     */
    @Override
    public Optional<ControllerSpecification> getControllerSpec(int deviceSpecId, String versionStr) throws TsomSpecificationException {
        // Any TsomSpecificationException from the controller collection passes straight to the
        // caller.
        return controllerSpecs.getControllerSpec(deviceSpecId, versionStr);
    }


    /**
     * Fetch the module family specification for the specified controller and family types
     * @param controllerSpec    Controller specification
     * @param family            Module family type
     * @return                  Optional module family specification, will be present if a matching module is found
     */
    @Override
    public Optional<ModuleFamilySpecification> getModuleFamilySpec(ControllerSpecification controllerSpec, ModuleFamily family) {
        // Each family's identifier is compared with the family's text comms name, and the first
        // match is taken. An empty Optional means none of the controller's families carries that
        // name.
        return getModuleFamilySpecs(controllerSpec)
            .filter(module -> module.getFamilyIdentifier().equals(family.getFamilyTextCommsName()))
            .findFirst();
    }


    /**
     * Fetch the stream of module family specifications for the relevant controller specification
     * @param controllerSpec    Controller specification object
     * @return                  Stream of module family specification objects
     */
    @Override
    public Stream<ModuleFamilySpecification> getModuleFamilySpecs(ControllerSpecification controllerSpec) {
        // The family ids are the keys of the controller's moduleFamilyCounts; the counts
        // themselves are not used here.
        return controllerSpec.moduleFamilyCounts.keySet().stream()
            .map(id -> { // families whose look-up fails are skipped
                // A negative id throws and becomes null, and an unknown id already returns null.
                // Both are then dropped by the filter, so the stream holds only resolvable
                // families.
                try { return getModuleFamilySpecById(id); } catch (Exception e) { return null; }
            })
            .filter(Objects::nonNull);
    }


    /**
     * Fetch the module family specification by the module family's specification id
     * @param specificationId   Spec id of the specification to fetch
     * @return                  Best matched specification
     * @throws TsomSpecificationException
     */
    @Override
    public ModuleFamilySpecification getModuleFamilySpecById(int specificationId) throws TsomSpecificationException {
        // Negative ids throw; unknown ids return null rather than throwing.
        return moduleSpecs.getModuleFamilySpecById(specificationId);
    }


    /**
     * Fetch the module type specification by the module type's specification id
     * @param specificationId   Spec id of the specification to fetch
     * @return                  Best matched specification
     * @throws TsomSpecificationException
     */
    @Override
    public ModuleSpecification getModuleTypeSpecById(int specificationId) throws TsomSpecificationException {
        // The collection method is static, so it is called through the class and the moduleSpecs
        // field is not needed.
        return TsomModuleAndParamSpecCollection.getModuleTypeSpecById(specificationId);
    }


    /**
     * Fetch the stream of module type specification objects by the associated module family specification id
     * @param familySpecId   Specification id of the module family specification for the type specs
     * @return               The stream of module type specification objects that belong to the module family
     * @throws TsomSpecificationException
     */
    @Override
    public Stream<ModuleSpecification> getModuleTypeSpecs(int familySpecId) throws TsomSpecificationException {
        // This is also static. The returned stream is lazy and filters the shared module specs by
        // family index.
        return TsomModuleAndParamSpecCollection.getModuleTypeSpecs(familySpecId);
    }


    /**
     * Fetch the composite element type spec
     * @param familySpec          family specification of the family of interest
     * @param subType             Sub-type number of the element
     * @return                    The specified composite element type spec - this could be the module base spec, or
     *                            the structured-parameter spec.
     * @throws TsomSpecificationException
     */
    @Override
    public BaseCompositeElementSpec getCompositeElementTypeSpec(BaseCompositeElementFamilySpec familySpec, int subType) throws TsomSpecificationException {
        // The runtime type of familySpec decides whether module or structured-parameter specs are
        // searched. Null is returned when no subtype matches.
        return moduleSpecs.getElementTypeSpec(familySpec, subType);
    }


    /**
     * Fetch the structured parameter family for the associated parameter specification
     * @param paramSpec   The param spec, where the paramIndex is used to look-up its structured family, if any
     * @return            The parent structured-parameter family specification, if there is one, otherwise null
     * @throws TsomSpecificationException
     */
    @Override
    public StructuredParameterFamilySpec getStructuredParameterFamilySpec(ParameterSpecification paramSpec) throws TsomSpecificationException {
        // Returns null, not an exception, for parameters outside any structured family.
        return moduleSpecs.getStructuredParameterFamilySpec(paramSpec);
    }


    /**
     * Fetch the structured parameter specification settings object by id
     * @param structuredParamSpecId   ID of the specification to fetch
     * @return                  The structured parameter specification object
     * @throws TsomSpecificationException
     */
    @Override
    public StructuredParameterSpec getStructuredParameterSpec(int structuredParamSpecId) throws TsomSpecificationException {
        // There is no id check; an unknown id gives null.
        return moduleSpecs.getStructuredParameterSpec(structuredParamSpecId);
    }


    /**
     *
     * @param familySpecId    The specification id of the parent structured-parameter family
     * @return               Stream of child structured-parameter specification objects
     * @throws TsomSpecificationException
     */
    @Override
    public Stream<StructuredParameterSpec> getStructuredParameterTypeSpecs(int familySpecId) throws TsomSpecificationException {
        return moduleSpecs.getStructuredParameterTypeSpecs(familySpecId);
    }


    /**
     * Fetches the parameter array spec for the associated parameter
     * @param paramSpec     The parameter spec used to look-up the corresponding parameter array spec
     * @return              Parameter array entries for the parameter group
     * @throws TsomSpecificationException
     */
    @Override
    public ParameterArraySpecification getParameterArraySpec(ParameterSpecification paramSpec) throws TsomSpecificationException {
        // Returns null for parameters that have no array spec.
        return moduleSpecs.getParameterArraySpec(paramSpec);
    }


    /**
     * Fetch a particular parameter specification
     * @param parameterSpecification    The spec index of the parameter to fetch
     * @return                          The parameter spec of the parameter, or null if not found.
     * @throws TsomSpecificationException
     */
    @Override
    public ParameterSpecification getParameterSpecById(int parameterSpecification) throws TsomSpecificationException {
        // Negative ids throw TsomSpecificationException; unknown ids give null.
        return moduleSpecs.getParameterSpecById(parameterSpecification);
    }


    /**
     * Fetches a parameter spec with a matching name from the composite element spec types
     * @param baseSpec          The base spec of the element
     * @param subTypeSpec       The sub-type spec of the element, if any
     * @param name              The name to match
     * @return                  The matching parameter spec, or null if one can't be found.
     * @throws TsomSpecificationException
     */
    @Override
    public ParameterSpecification getParameterSpecByName(BaseCompositeElementSpec baseSpec, BaseCompositeElementSpec subTypeSpec, String name) throws TsomSpecificationException {
        // When both specs have a parameter with the name, the base spec's parameter is returned.
        return moduleSpecs.getParameterSpecByName(baseSpec, subTypeSpec, name);
    }


    /**
     * Fetch the parameters for a composite element spec
     * @param elementSpec   The base spec of the element to fetch parameters for.
     * @return              The parameter specs for the provided base element spec
     * @throws TsomSpecificationException
     */
    @Override
    public ParameterSpecification[] getParametersForSpec(BaseCompositeElementSpec elementSpec)
            throws TsomSpecificationException {
        // Unknown parameter ids are dropped, so the array may be shorter than the element's id
        // list.
        return moduleSpecs.getParametersForSpec(elementSpec);
    }
}
