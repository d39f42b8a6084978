/*
 * Defines lookups that map device, controller, module family, module type and parameter
 * identifiers to their specification objects. Implementations provide most lookups, and the
 * default methods chain onto them, turning module-family or sub-type requests into calls to
 * getCompositeElementTypeSpec or getParameterSpecById. A sub-type of -1 asks for a family's
 * default element, and a sub-type parameter index of -1 means the family has none. Methods report
 * failure in three ways: null, an empty Optional or stream, or TsomSpecificationException, so
 * callers must check which one each method uses.
 */
package com.honeywell.trend.driver.specs.tsom;

import com.honeywell.trend.driver.system.module.ModuleFamily;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Module families and structured parameter families share BaseCompositeElementFamilySpec, so an
 * implementation resolves both through getCompositeElementTypeSpec and the module-specific
 * defaults only narrow the result. getModuleFamilySpec needs a controller spec together with a
 * ModuleFamily definition, while getModuleFamilySpecById works from the index alone. getDeviceSpec
 * takes boxed Integer and Character arguments, so its signature admits null for any of those
 * three.
 */
public interface TrendSystemModelSpecs
{
	/**
	 * Resolves a device specification based on type and configuration. Returns null if the specs can not be resolved.
	 * @param headType the device type
	 * @param musNumberOrSType the musNumber or sType
	 * @param memoryChar the memory char
	 * @param romLevelChar the rom char
	 * @return the device specification, or null if the specs can't be found
	 */
	DeviceSpecification getDeviceSpec(char headType, Integer musNumberOrSType, Character memoryChar, Character romLevelChar);

	/**
	 * Gets the controller specification from the specified parameters. Returns an empty Optional if the
	 * specification can not be found.
	 */
	Optional<ControllerSpecification> getControllerSpec(int controllerFamilySpecIndex, String controllerSpecName)
			throws TsomSpecificationException;

	/**
	 * Gets a module family specification based on specified module family definition or an empty Optional if
	 * such definition does not exist
	 */
	Optional<ModuleFamilySpecification> getModuleFamilySpec(ControllerSpecification controllerSpec, ModuleFamily moduleFamilyDefinition);

	/**
	 * Gets a stream of all ModuleFamilySpecifications for given controller specification.
	 * @param controllerSpec the controller spec
	 * @return the stream of ModuleFamilySpecifications or an empty stream if not found.
	 */
	Stream<ModuleFamilySpecification> getModuleFamilySpecs(ControllerSpecification controllerSpec);

	/**
	 * Gets the module family specification based on the specified family spec index.
	 * @param familySpecIndex the family spec index
	 * @return the module family specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	ModuleFamilySpecification getModuleFamilySpecById(int familySpecIndex) throws TsomSpecificationException;

	/**
	 * Gets the parameter specification for a module's Sub Type.
	 * @param familySpec the module family specification
	 * @return the parameter specification for a module's Sub Type, or null if the module has no sub-type parameter
	 * @throws TsomSpecificationException if the specification is missing
	 */
	default ParameterSpecification getModuleSubTypeParameterSpec(ModuleFamilySpecification familySpec)
			throws TsomSpecificationException
	{
		// Only the -1 sentinel leads to null. Any other index is passed to getParameterSpecById,
		// so this method yields whatever that lookup returns or throws for that index.
		if (familySpec.getSubTypeParameterSpecIndex() == -1)
			return null;
		else
			return getParameterSpecById(familySpec.getSubTypeParameterSpecIndex());
	}

	/**
	 * Gets a module type specification from the specified configuration.
	 * @param moduleSpecDetailsIndex the module type specification index
	 * @return the module specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	ModuleSpecification getModuleTypeSpecById(int moduleSpecDetailsIndex) throws TsomSpecificationException;

	/**
	 * Gets the module specification from the specified configuration.
	 * @param moduleFamilySpec the module family specification
	 * @param subType the module sub type
	 * @return the module specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	default ModuleSpecification getModuleTypeSpec(ModuleFamilySpecification moduleFamilySpec, int subType)
			throws TsomSpecificationException
	{
		// The cast relies on the implementation returning a ModuleSpecification whenever the
		// family is a ModuleFamilySpecification; any other BaseCompositeElementSpec would cause a
		// ClassCastException. For example, getModuleTypeSpec(family, 2) becomes
		// getCompositeElementTypeSpec(family, 2), and the result is then cast back.
		return (ModuleSpecification)getCompositeElementTypeSpec(moduleFamilySpec, subType);
	}

	/**
	 * Gets the default module detail specification associated with the moduleFamilySpec.
	 *
	 * @param moduleFamilySpec the module family specification
	 * @return the module detail specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	default ModuleSpecification getModuleTypeSpec(ModuleFamilySpecification moduleFamilySpec)
			throws TsomSpecificationException
	{
		// Passing -1 as the sub-type selects the family's default module spec, and the call goes
		// through the two-argument overload and its cast: getModuleTypeSpec(f) becomes
		// getCompositeElementTypeSpec(f, -1).
		return getModuleTypeSpec(moduleFamilySpec, -1);
	}

	/**
	 * Gets a stream of the {@link ModuleSpecification}s associated with the specified ModuleFamilySpecificationId.
	 * @param moduleFamilySpecId the module family specification id
	 * @return the stream of module specifications associated with the specified ModuleFamilySpecificationId or an
	 * empty stream if not found.
	 * @throws TsomSpecificationException if the specification is missing
	 */
	Stream<ModuleSpecification> getModuleTypeSpecs(int moduleFamilySpecId) throws TsomSpecificationException;

	/**
	 * Gets the composite element from the specified configuration.
	 * @param compositeFamilySpec the composite element family specification
	 * @param subType the composite element sub type
	 * @return the composite element specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	BaseCompositeElementSpec getCompositeElementTypeSpec(
			BaseCompositeElementFamilySpec compositeFamilySpec, int subType) throws TsomSpecificationException;

	/**
	 * Gets the default composite element associated with compositeFamilySpec.
	 * @param compositeFamilySpec the composite element family specification
	 * @return the composite element specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	default BaseCompositeElementSpec getCompositeElementTypeSpec(BaseCompositeElementFamilySpec compositeFamilySpec)
			throws TsomSpecificationException
	{
		// Uses the same -1 rule as the module overload but returns the base type uncast, so it
		// serves structured parameter families as well as module families.
		return getCompositeElementTypeSpec(compositeFamilySpec, -1);
	}

	/**
	 * Gets the structured parameter family specification from the specified parameter.
	 * @param parameterSpecification the parameter specification
	 * @return the structured parameter family specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	StructuredParameterFamilySpec getStructuredParameterFamilySpec(ParameterSpecification parameterSpecification)
			throws TsomSpecificationException;

	/**
	 * Gets the structured parameter specification from the specified specIndex.
	 * @param specIndex the structured parameter specification index
	 * @return the structured parameter specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	StructuredParameterSpec getStructuredParameterSpec(int specIndex)
			throws TsomSpecificationException;

	/**
	 * Gets a parameter array specification from the specified parameter
	 * @param parameterSpecification the parameter specification
	 * @return the parameter array specification
	 * @throws TsomSpecificationException if the specification is missing
	 */
	ParameterArraySpecification getParameterArraySpec(ParameterSpecification parameterSpecification)
			throws TsomSpecificationException;

	/**
	 * Gets a parameter specification based on a specified specification index
	 */
	ParameterSpecification getParameterSpecById(int parameterSpecificationIndex) throws TsomSpecificationException;

	/**
	 * Gets a parameter specification based on a specified name
	 */
	ParameterSpecification getParameterSpecByName(BaseCompositeElementSpec moduleFamilySpec, BaseCompositeElementSpec moduleSpec, String exposedName)
			throws TsomSpecificationException;

	/**
	 * Gets parameter specifications array based on the specified compositeElementSpec
	 * @param compositeElementSpec the composite element specification
	 * @return the parameter specifications array
	 */
	ParameterSpecification[] getParametersForSpec(BaseCompositeElementSpec compositeElementSpec) throws TsomSpecificationException;


	/**
	 * Gets a stream of the {@link StructuredParameterSpec}s associated with the specified ModuleFamilySpecificationId.
	 * @param moduleFamilySpecId the module family specification id
	 * @return the structured parameter specifications associated with the specified ModuleFamilySpecificationId.
	 * @throws TsomSpecificationException if the no specs were found.
	 */
	Stream<StructuredParameterSpec> getStructuredParameterTypeSpecs(int moduleFamilySpecId) throws TsomSpecificationException;
}
