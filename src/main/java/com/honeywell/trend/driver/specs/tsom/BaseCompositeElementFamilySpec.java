/*
 * Holds the fixed description of one family of composites: its index, first item number, aggregate
 * limit and first subtype number, plus four parameter specification indices that say which
 * parameter of each composite carries the subtype, label, value and units. The constructor starts
 * all four indices at -1, and a subclass turns a role on by calling the matching protected setter
 * after super(...) has run. Readers get the plain numbers back through the getters, and isSubTyped
 * is derived from the subtype index alone. Nothing is checked: any negative index reads as absent,
 * and the numbers are never compared with one another.
 */
package com.honeywell.trend.driver.specs.tsom;

/**
 * Represents the specification of a family of tsom element composites.
 * A family represents a set of composites that are all of the same "type", but
 * may differ in the items they carry.
 * <p>
 * Concrete subclasses supply the parameter specification indices used for the
 * subtype, label, value and unit parameters of the family's composites.
 */
public abstract class BaseCompositeElementFamilySpec {

    /**
     * Specification index of the family within the set of family specifications.
     */
    protected final int specIndex;

    /**
     * Starting or lowest item identifier for the elements belonging to this family.
     */
    protected final int firstItemNumber;

    /**
     * The maximum number of items in each composite in this family.
     */
    protected final int aggregateCount;

    /**
     * The first subtype number for the subtypes of this family. If NN subtypes
     * are supported, this is the range of subtypes:
     * subTypeStartingValue ... (subTypeStartingValue + (NN-1))
     */
    protected final int subTypeStartingValue;

    /**
     * The specification index of the parameter within each composite which denotes
     * its subtype. A negative number denotes composites defined by this family
     * specification are NOT subtype-able.
     */
    protected int subTypeParamSpecIndex;

    /**
     * The specification index of the parameter within each composite which denotes
     * the use or purpose of each composite. A negative number denotes composites
     * defined by this family specification are NOT labelled.
     */
    protected int labelParamSpecIndex;

    /**
     * The specification index of the parameter within each composite which carries
     * its primary value. A negative number denotes composites defined by this
     * family specification do not have a primary value parameter.
     */
    protected int valueParamSpecIndex;

    /**
     * The specification index of the parameter within each composite which carries
     * the units of its value. A negative number denotes composites defined by this
     * family specification do not have a units parameter.
     */
    protected int unitParamSpecIndex;

    /**
     * Protected constructor creates an element family specification with no
     * subtype, label, value or unit parameter (all indices set to -1).
     *
     * @param specIndex Specification index of the family.
     * @param firstItemNumber Starting or lowest item identifier for elements in this family.
     * @param aggregateCount The upper bounds for each composite's aggregate count parameter in this family.
     * @param subTypeStartingValue The lowest subtype number for composites of this family.
     */
    protected BaseCompositeElementFamilySpec(
            final int specIndex, final int firstItemNumber, final int aggregateCount,
            final int subTypeStartingValue) {
        // One chained assignment gives all four optional roles the -1 default, so a subclass that
        // never calls a setter ends up with a family that is not subtyped, labelled, valued or
        // unit-bearing. These fields are not final, so the setters can overwrite the default
        // later, and their order relative to the final fields below does not matter.
        this.subTypeParamSpecIndex =
        this.labelParamSpecIndex =
        this.valueParamSpecIndex =
        this.unitParamSpecIndex = -1;

        // The four final values are stored exactly as passed, with no range or consistency check,
        // so zero or negative values are kept as they are.
        this.specIndex = specIndex;
        this.firstItemNumber = firstItemNumber;
        this.aggregateCount = aggregateCount;
        // Only the first subtype number is kept, not a subtype count: with a starting value of 10
        // and four subtypes the subtypes are 10 to 13, but that upper end is not recorded anywhere
        // in this class.
        this.subTypeStartingValue = subTypeStartingValue;
    }

    /**
     * Gets the specification index of this element family.
     *
     * @return Specification index number for this family specification.
     */
    public int getSpecIndex() { return this.specIndex; }

    /**
     * Gets the starting or lowest item identifier for elements belonging to this family.
     *
     * @return Starting or lowest element item identifier for this family.
     */
    public int getFirstItemNumber() { return this.firstItemNumber; }

    /**
     * The upper bounds for each composite's aggregate parameter in this family.
     *
     * @return The highest aggregate count found in any composite of this family.
     */
    public int getAggregateCount() { return this.aggregateCount; }

    /**
     * The index of the parameter specification of the subtype denoting parameter
     * of the composites in this family.
     *
     * @return The parameter specification index for a subtype parameter or -1 if no subtype parameter.
     */
    public int getSubTypeParameterSpecIndex() { return this.subTypeParamSpecIndex; }

    /**
     * Sets the index of the subtype parameter specification.
     *
     * @param paramSpecIndex The index of the subtype parameter or -1 if it is not present.
     */
    protected void setSubTypeParameterSpecIndex(final int paramSpecIndex) {
        // isSubTyped tests this field with > -1, so storing 0 or any larger index makes the family
        // subtyped, while -1, -2 or any other negative value leaves it unsubtyped.
        this.subTypeParamSpecIndex = paramSpecIndex;
    }

    /**
     * Gets the starting subtype value of the element types in this family. This
     * is meaningless if the elements are not subtype-able.
     *
     * @return The starting subtype value for these elements.
     */
    public int getSubTypeStartingValue() { return this.subTypeStartingValue; }

    /**
     * Sets the index of a parameter specification of the label applied to a given
     * composite.
     *
     * @param paramSpecIndex The index of the parameter or -1 if there is no parameter specification.
     */
    protected void setLabelParameterSpecIndex(final int paramSpecIndex) {
        // Stored without checking, and getLabelParameterSpecIndex returns it unchanged, so callers
        // should treat any negative value, not only -1, as having no label parameter.
        this.labelParamSpecIndex = paramSpecIndex;
    }

    /**
     * Sets the index of a parameter specification of the value represented by
     * a given composite.
     *
     * @param paramSpecIndex The index of the parameter or -1 if there is no value parameter specification.
     */
    protected void setValueParameterSpecIndex(final int paramSpecIndex) {
        // The value index is independent of the unit index; setting one neither sets nor clears
        // the other, so a family may have a value parameter while its unit index stays at -1.
        this.valueParamSpecIndex = paramSpecIndex;
    }

    /**
     * Sets the index of a parameter specification of the value units represented
     * by a given composite.
     *
     * @param paramSpecIndex The index of the parameter or -1 if there is no units parameter specification.
     */
    protected void setUnitParameterSpecIndex(final int paramSpecIndex) {
        // Like the other role setters this may be called more than once and the last call wins;
        // nothing stops it from naming the same parameter index as the value or label role.
        this.unitParamSpecIndex = paramSpecIndex;
    }

    /**
     * Gets the index of a label parameter specification belonging to this
     * family specification, if it has one.
     *
     * @return The index of a parameter specification or -1 if no label parameter.
     */
    public int getLabelParameterSpecIndex(){ return this.labelParamSpecIndex; }

    /**
     * Gets the index of a parameter specification containing the value defined
     * by the composite(s), if it has one.
     *
     * @return The index of a parameter specification or -1 if no value parameter.
     */
    public int getValueParameterSpecIndex(){ return this.valueParamSpecIndex; }

    /**
     * Gets the index of a parameter specification containing the units for the
     * value defined by the composite(s), if it has one.
     *
     * @return The index of a parameter specification or -1 if no units parameter.
     */
    public int getUnitParameterSpecIndex() { return this.unitParamSpecIndex; }

    /**
     * Gets a value indicating whether this composite element family supports
     * subtypes.
     *
     * @return True if elements of this family will have a subtype.
     */
    public boolean isSubTyped() { return this.subTypeParamSpecIndex > -1; }
}
