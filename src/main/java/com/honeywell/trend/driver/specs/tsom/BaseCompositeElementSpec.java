/*
 * Describes one variant of a composite family: its own index, the index of its family, its subtype
 * number, type name, description and the list of parameter indices it carries. The family is
 * referenced only by its index number, so resolving it to a BaseCompositeElementFamilySpec is left
 * to whoever holds the set of family specs. The scalar values are fixed at construction, while the
 * parameter list is filled in later by a subclass through setParameterIndices and stays null until
 * then.
 */
package com.honeywell.trend.driver.specs.tsom;

import java.util.Arrays;

/**
 * Represents the base class of composite specifications, in other words the specification
 * of a variant of a family of tsom element composites.
 * <p>
 * Direct instances of this class cannot be created; it must be sub-classed.
 */
public abstract class BaseCompositeElementSpec {

    /**
     * Specification index of this composite.
     */
    protected final int specIndex;

    /**
     * The specification index of the element's family specification.
     */
    protected final int familySpecIndex;

    /**
     * The sub-type number represented by the composite.
     */
    protected final int subTypeNumber;

    /**
     * The type name for the element.
     */
    protected final String typeName;

    /**
     * Description of the type in the controller's specification.
     */
    protected final String description;

    /**
     * The array of parameter indices supported by the composite.
     */
    protected int [] parameterIds;

    /**
     * Protected constructor creates a composite specification whose parameter
     * indices are not yet set.
     *
     * @param specIndex Specification index of the composite.
     * @param familySpecIndex The index of the family specification of which this composite is a variant.
     * @param typeName The type name of the composite.
     * @param subTypeNumber The sub-type number represented by the composite.
     * @param description Description of the type in the controller's specification.
     */
    protected BaseCompositeElementSpec(
            final int specIndex, final int familySpecIndex,
            final String typeName, final int subTypeNumber,
            final String description) {

        // All five values are stored as given; null names or descriptions are kept as null, and
        // the subtype number is not checked against the family's subtype range.
        this.specIndex = specIndex;
        this.familySpecIndex = familySpecIndex;
        this.subTypeNumber = subTypeNumber;
        this.typeName = typeName;
        this.description = description;
    }

    /**
     * Gets the specification index for this element composite.
     *
     * @return The specification index for this composite.
     */
    public int getSpecIndex() { return this.specIndex; }

    /**
     * Gets the specification index of the family specification of which
     * this composite specification is a variant.
     *
     * @return The specification index of the composite's family.
     */
    public int getFamilySpecIndex() { return this.familySpecIndex; }

    /**
     * Gets the type name of the composite.
     *
     * @return The composite's type name.
     */
    public String getTypeName() { return this.typeName; }

    /**
     * Gets the subtype number represented by the composite.
     *
     * @return The subtype number of the composite.
     */
    public int getSubTypeNumber() { return this.subTypeNumber; }

    /**
     * Gets the description of the composite.
     *
     * @return The description of the composite.
     */
    public String getDescription() { return this.description; }

    /**
     * Gets the array of parameter indices supported by this composite spec.
     * This is null until the indices have been set.
     *
     * @return The array of parameter indices related to this element spec's composite.
     */
    public int[] getParameterIndices() { return this.parameterIds; }

    /**
     * Sets the array of parameter indices supported by this composite spec.
     * A copy of the given array is stored.
     *
     * @param referencedParameterPINs The array of parameter indices to be associated with this element spec's composite.
     */
    protected void setParameterIndices(final int [] referencedParameterPINs) {
        // Arrays.copyOf with the full length keeps a private copy, so later writes to the caller's
        // array do not change this spec, and an empty array gives an empty, non-null list; a null
        // argument throws NullPointerException at .length. getParameterIndices hands back this
        // stored array itself.
        this.parameterIds = Arrays.copyOf(referencedParameterPINs, referencedParameterPINs.length);
    }
}
