/*
 * Represents one module type within a module family and answers whether a given parameter index
 * belongs to it.
 */
package com.honeywell.trend.driver.specs.tsom;

import java.util.Arrays;

public class ModuleSpecification extends BaseCompositeElementSpec
{
	public ModuleSpecification(int moduleSpecIndex, int familySpecIndex, String typeName, int subTypeNumber,
			String description)
	{
		super(moduleSpecIndex, familySpecIndex, typeName, subTypeNumber, description);
	}

	public final boolean hasParameterSpec(short parameterSpecIndex)
	{
		// parameterIds must be sorted. With [3, 5, 7], 5 gives index 1 (true) and 4 gives -3
		// (false).
		return Arrays.binarySearch(parameterIds, parameterSpecIndex) > -1;
	}

	@Override
	public final String toString()
	{
		return String.format("<ModuleSpecDetails ModuleSpecIndex=\"%d\" SubTypeItemNumber=\"%d\" TypeName=\"%s\" />", 
				getSpecIndex(), getSubTypeNumber(), getTypeName());
	}

}
