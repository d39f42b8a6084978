/*
 * Immutable pair that links a parameter's index to the module family spec index named by its
 * ParamModuleRef element.
 */
package com.honeywell.trend.driver.specs.tsom;

public class StructuredParamToFamilyAssociation
{
	protected final int paramIndex;
	protected final int familySpecIndex;

	StructuredParamToFamilyAssociation(int paramIndex, int familySpecIndex)
	{
		this.paramIndex = paramIndex;
		this.familySpecIndex = familySpecIndex;
	}

	public int getParamIndex()
	{
		return paramIndex;
	}

	public int getFamilySpecIndex()
	{
		return familySpecIndex;
	}
}
