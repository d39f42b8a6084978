/*
 * Immutable record of an array parameter's element count, lower bound and element type, keyed by
 * the owning parameter's index.
 */
package com.honeywell.trend.driver.specs.tsom;

public class ParameterArraySpecification
{
	protected final int paramIndex;
	protected final int count;
	protected final int lbound;
	/**
	 * Holds the parameter's data type from before the handler retyped it to ARRAY, so it tells
	 * what each element is.
	 */
	protected final int elementType;

	ParameterArraySpecification(int paramIndex, int count, int lbound, int elementType)
	{
		this.paramIndex = paramIndex;
		this.count = count;
		this.lbound = lbound;
		this.elementType = elementType;
	}

	public int getParamIndex()
	{
		return paramIndex;
	}

	public int getCount()
	{
		return count;
	}

	public int getLowerBound() {
		return lbound;
	}

	public int getElementType()
	{
		return elementType;
	}

	@Override
	public String toString()
	{
		return String.format(
				"<ParamArraySpec ParamSpecIndex=\"%d\" Count=\"%d\" LBound=\"%d\" ElementType=\"%d\" />",
				getParamIndex(), getCount(), getLowerBound(), getElementType());
	}
}
