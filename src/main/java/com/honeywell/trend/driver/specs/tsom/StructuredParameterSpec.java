/*
 * One structured parameter type within a structured parameter family, holding all its data through
 * BaseCompositeElementSpec and differing from module specs only in toString.
 */
package com.honeywell.trend.driver.specs.tsom;

public class StructuredParameterSpec extends BaseCompositeElementSpec
{
	public StructuredParameterSpec(int specIndex, int familySpecIndex, String typeName, int subTypeNumber,
			String description)
	{
		super(specIndex, familySpecIndex, typeName, subTypeNumber, description);
	}

	@Override
	public final String toString()
	{
		return String.format("<StructuredParameterSpec SpecIndex=\"%d\" SubTypeItemNumber=\"%d\" TypeName=\"%s\" />", 
				getSpecIndex(), getSubTypeNumber(), getTypeName());
	}
}
