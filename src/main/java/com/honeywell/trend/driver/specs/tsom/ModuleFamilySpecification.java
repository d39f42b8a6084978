/*
 * Describes one module family as a short family identifier and a family name, added on top of
 * BaseCompositeElementFamilySpec. The spec index, first item offset, item count and sub type
 * starting value are passed to that base class. Both strings are interned once in the constructor
 * and are read-only afterwards. toString renders the family as a single XML-like element, reading
 * the numeric values back through the inherited getters.
 */
package com.honeywell.trend.driver.specs.tsom;

/**
 *<p>Defines a TSOM module family, identified by a short family identifier and a family name,
 * together with the range of items in the composite specifications list that belong to it.</p>
 */
public class ModuleFamilySpecification extends BaseCompositeElementFamilySpec {

	/**
	 * <p>Defines the leading short alphabetic identifier that can be used to identify this range.
	 * For example IQ style modules would use the IQ identifier.</p>
	 */
	protected final String familyIdentifier;

	/** Instance member containing the module family name */
	protected final String familyName;	
	
	//---------------------------------------------------------------------------------------------
	// instance constructor
	//---------------------------------------------------------------------------------------------

	/**
	 * <p>Creates a new module family using the values supplied</p>
	 *
	 * @param specIndex installed index value for this module family
	 * @param familyIdentifier shortened family identifier such as IQ
	 * @param familyName family name
	 * @param firstItemOffset first item within the composite specifications list containing parameters for this module type
	 * @param itemCount number of family items contained in the module specifications list
	 * @param subTypeStartingValue starting value for the sub type numbering
	 */
	public ModuleFamilySpecification(final int specIndex, final String familyIdentifier, final String familyName, 
			final int firstItemOffset, final int itemCount, final int subTypeStartingValue) {
		// The index, offset, count and sub type start go to the base constructor unchanged; this
		// class adds only the two strings.
		super(specIndex, firstItemOffset, itemCount, subTypeStartingValue);
		// intern() returns the canonical String instance, so equal identifiers share one object. A
		// null identifier or name throws NullPointerException here, so construction fails.
		this.familyIdentifier = familyIdentifier.intern();
		this.familyName = familyName.intern();
	}

	/**
	 * <p> Returns the family identifier value defining the short name for this module family. For
	 * example the IQ range would identify itself as <i>IQ</i> etc.</p>
	 * 
	 * @return String instance
	 */
	public String getFamilyIdentifier() {
		return familyIdentifier;
	}

	/**
	 * <p> Returns the family name value for this module family.</p>
	 * 
	 * @return String instance
	 */
	public String getFamilyName() {
		return familyName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		// The item count passed to the constructor is not printed; the offset appears under the
		// attribute name FirstItemNumber.
		final String farg = "<ModuleFamilySpec SpecIndex=\"%d\" FamilyIdentifier=\"%s\" FamilyName=\"%s\" FirstItemNumber=\"%d\" SubTypeStartingValue=\"%d\" />";
		// Example: spec index 2, identifier IQ, name N, first item 10 and sub type start 1 give
		// <ModuleFamilySpec SpecIndex="2" FamilyIdentifier="IQ" FamilyName="N"
		// FirstItemNumber="10" SubTypeStartingValue="1" />.
		final String val = String.format(farg, getSpecIndex(), getFamilyIdentifier(), getFamilyName(), getFirstItemNumber(), getSubTypeStartingValue());
		return val;
	}

}
