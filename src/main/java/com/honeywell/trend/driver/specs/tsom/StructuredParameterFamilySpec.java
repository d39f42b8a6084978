/*
 * Family spec for structured parameter types, built from ModuleFamilySpec elements marked
 * IsPrivate.
 */
package com.honeywell.trend.driver.specs.tsom;

public class StructuredParameterFamilySpec extends BaseCompositeElementFamilySpec
{
	public StructuredParameterFamilySpec(int familySpecIndex, int subTypeStartValue, int aggregateCount,
			int firstItemNumber)
	{
		// The arguments are reordered here, because the super constructor takes firstItemNumber
		// before aggregateCount and takes subTypeStartValue last.
		super(familySpecIndex, firstItemNumber, aggregateCount, subTypeStartValue);
	}

	@Override
	public final String toString()
	{
		return String.format("<StructuredParameterFamilySpec SpecIndex=\"%d\" FirstItemNumber=\"%d\" " +
				"SubTypeStartingValue=\"%d\" />", getSpecIndex(), getFirstItemNumber(),
				getSubTypeStartingValue());
	}
}
