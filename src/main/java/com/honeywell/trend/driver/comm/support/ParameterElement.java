/*
 * Models a Strategy parameter as a tree element that holds a ParameterType and an optional
 * ParameterValue, and only other parameters may be added as its children. Children are kept in the
 * inherited list and walked in order by accept, which wraps them in begin/end structured-element
 * calls only when there are any. Parent links from the base class let getRootModule climb to the
 * nearest ModuleElement. cloneSelf copies the name, both indexes, the type and the value
 * reference, but not the children.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Element class that represents the essential nature of a Strategy parameter - that of being a
 * single value entity.
 */
public class ParameterElement extends AbstractStrategyElement {

    private ParameterType parameterType;
    /**
     * May be null: the shorter constructor leaves it null, and toString then omits the value
     * fields.
     */
    private ParameterValue value;

    /**
     * Constructor
     *
     * @param name of proposed parameter
     * @param index of parameter
     * @param itemindex item index of parameter
     * @param paramtype type of parameter
     * @param value parameter value
     */
    public ParameterElement(final String name, final int index, final int itemindex,
                            final ParameterType paramtype, final ParameterValue value) {
        super(name, index, itemindex);
        this.value = value;
        this.parameterType = paramtype;
        // Sets the inherited elementType field; getElementType returns PARAMETER directly and does
        // not read this field.
        elementType = ElementType.PARAMETER;
    }

    /**
     * Contructor
     *
     * @param name element name
     * @param index int index
     * @param itemindex int itemIndex
     * @param paramtype ParameterType
     */
    public ParameterElement(final String name, final int index, final int itemindex,
                            final ParameterType paramtype) {
        this(name, index, itemindex, paramtype, null);
    }

    /**
     * Attempts to add the supplied <code>StrategyElement</code> to this parameter. It is only valid
     * to add another <code>ParameterElement</code> to this instance, so if you attempt to add
     * anything else, it will throw an <code>IllegalArgumentException</code>.
     *
     * @param element to add
     */
    @Override
    public void addElement(final AbstractStrategyElement element) {
        // Any other element, including null, is refused with IllegalArgumentException, because
        // instanceof is false for null.
        if (element instanceof ParameterElement) {
            addChildElementToList(element);
        } else {
            throw new IllegalArgumentException("Can only add parameter elements to a parameter");
        }
    }

    /**
     * Returns a string representation of this parameter and its value. Format is [Parameter Name =
     * "PresentValue" Type = <type of parameter>, Index = <index>, Item Index = <item index>,
     * Value = <current value>, Value Type = <type of value>]
     *
     * @return String
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[Parameter Name = \"");
        // parameterType must be non-null here, or toString throws NullPointerException.
        sb.append(getElementName()).append("\" Type = ").append(parameterType.toString());

        // Negative indexes are left out of the text, so only indexes of 0 and above are shown.
        if (getElementIndex() > -1) {
            sb.append(", Index = ").append(getElementIndex());
        }

        if (getElementItemIndex() > -1) {
            sb.append(", Item Index = ").append(getElementItemIndex());
        }

        if (value != null) {
            // The value is rendered with toTextCommsString(2) and followed by its value type.
            sb.append(", Value = ").append(value.toTextCommsString(2)).append(", Value Type = ")
                    .append(value.getType().toString());
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * Accepts a visitor to this element for traversal of the strategy tree and all nested elements
     *
     * @param visitor to visit
     */
    @Override
    public void accept(final StrategyElementVisitor visitor) {
        // The visitor always gets beginVisitParameter and endVisitParameter around this element,
        // and children are visited depth first between the two calls, in list order.
        visitor.beginVisitParameter(this);

        // The structured-element bracket is sent only when children exist, so a leaf parameter
        // produces no empty bracket.
        if (getElementCount() > 0) {
            visitor.beginVisitStructuredElements();
            for (final AbstractStrategyElement element : elements()) {
                element.accept(visitor);
            }
            visitor.endVisitStructuredElements();
        }

        visitor.endVisitParameter(this);
    }

    /**
     * Walks up the tree from this parameter to find the nearest enclosing <code>ModuleElement</code>.
     * If no parent exists, this parameter is a root element, and therefore does not have a root whatsoever.
     *
     * @return root module
     */
    @Override
    public ModuleElement getRootModule() {
        if (getParent() != null) {
            // The walk starts from the parent, so this element itself is never returned. A chain
            // with no ModuleElement ends at a null parent and yields null.
            for (AbstractStrategyElement p = getParent(); p != null; p = p.getParent()) {
                if (p instanceof ModuleElement) {
                    return (ModuleElement) p;
                }
            }
        }

        return null;
    }

    /**
     * Clones this element by itself and returns it
     *
     * @return the clone
     */
    @Override
    public AbstractStrategyElement cloneSelf() {
        // Only this node is copied, and no children are added to the clone.
        final ParameterElement clone = new ParameterElement(getElementName(), getElementIndex(),
                getElementItemIndex(), parameterType);
        if (value != null) { // Try reuse old ParameterValue
            // The clone holds the same ParameterValue reference, not a copy of it.
            clone.value = value;
        }
        return clone;
    }

    /**
     * Returns the <code>ElementType</code> of this element, in this case,
     * <code>ElementType.PARAMETER</code>.
     *
     * @return ElementType to return.
     */
    @Override
    public ElementType getElementType() {
        return ElementType.PARAMETER;
    }

    /**
     * Sets the parameter type of this element.
     *
     * @param pt ParameterType
     */
    protected void setParameterType(final ParameterType pt) {
        // This setter is protected, so only package code and subclasses can change the type after
        // construction.
        parameterType = pt;
    }

	/**
	 * Simple getter to return the <code>ParameterType</code> of this parameter
	 *
	 * @return ParameterType of this.
	 */
	public ParameterType getParameterType() {
		return parameterType;
	}

    /**
     * Sets the supplied <code>ParameterValue</code> as the value of this parameter.
     *
     * @param pv to set
     */
    public void setParameterValue(final ParameterValue pv) {
        value = pv;
    }

    /**
     * Returns the value of this parameter.
     *
     * @return the value
     */
    public ParameterValue getParameterValue() {
        return value;
    }
}
