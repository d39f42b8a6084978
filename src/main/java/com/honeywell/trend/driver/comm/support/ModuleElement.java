/*
 * Strategy tree node for a module that accepts only parameter elements as children and reports the
 * MODULE type. Its accept sends the visitor a begin-module call, then the children wrapped in
 * structured-element begin and end calls, then an end-module call. Cloning copies only the name,
 * index and item index.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Element that represents a module object in the structuring of commnications messages. Modules can contain parameters
 * within their structure, but cannot contain any other children.
 * <p>
 * This element type is used to build a hierarchal tree structure contained within the {@link StrategyElementTreeRoot}.
 */
public class ModuleElement extends AbstractStrategyElement
{
  /**
   * Construct a StrategyElement and initialize its fields.
   */
  public ModuleElement(String name, int index, int itemindex)
  {
    super(name, index, itemindex);

    elementType = ElementType.MODULE;
  }

  /**
   * This strategy element can add paramter elements to its tree. Fail for all other element types.
   */
  @Override
  public void addElement(AbstractStrategyElement element)
  {
    // Any other child type, including another module, is rejected with IllegalArgumentException
    // before anything is linked.
    if (element instanceof ParameterElement)
    {
      this.addChildElementToList(element);
      element.setParent(this);
    }
    else
    {
      throw new IllegalArgumentException("Can only add parameter elements to a module"); //$NON-NLS-1$
    }
  }

  /**
   * Returns the discriminant type of this element.
   */
  @Override
  public ElementType getElementType()
  {
    // Returns MODULE whatever the protected elementType field holds.
    return ElementType.MODULE;
  }

  /**
   * Return true if this module contains structured parameters.
   */
  public boolean containsStructuredParameters()
  {
    // Stops at the first parameter of STRUCTURED type, and so returns false for a module with no
    // children.
    for (ParameterElement p : this.parameters())
    {
      if (p.getParameterType() == ParameterType.STRUCTURED)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns a descriptive string describing the details of this module.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("[Module Name = \""); //$NON-NLS-1$
    sb.append(getElementName()).append('\"');

    // Leaves out index and item index when they are -1. Name "S" with index 2 gives [Module Name =
    // "S", Index = 2].
    if (getElementIndex() > -1)
    {
      sb.append(", Index = ").append(getElementIndex());  //$NON-NLS-1$
    }

    if (getElementItemIndex() > -1)
    {
      sb.append(", Item Index = ").append(getElementItemIndex());  //$NON-NLS-1$
    }

    sb.append(']');

    return sb.toString();
  }

  /**
   * Implementes the Visitor pattern for this strategy element class. The module element passes itself to the module
   * visitor. If this element contains child elements, it will visit them first followed by a leaving visit to indicate
   * that the module struction element has been visited in full.
   */
  @Override
  public void accept(StrategyElementVisitor visitor)
  {
    /*
     * Notify the visitor that a module is being visited
     */
    visitor.beginVisitModule(this);

    // A module without children sends no structured-element calls, so generators write no brackets
    // for it.
    if (getElementCount() > 0)
    {
      visitor.beginVisitStructuredElements();

      for (AbstractStrategyElement element : this.elements())
      {
        element.accept(visitor);
      }

      visitor.endVisitStructuredElements();
    }

    /*
     * Notify the visitor that the module construct is completed.
     */
    visitor.endVisitModule(this);
  }

  @Override
  public AbstractStrategyElement cloneSelf()
  {
    // The copy has no parent, children or tag.
    return new ModuleElement(this.getElementName(), this.getElementIndex(), this.getElementItemIndex());
  }
}
