/*
 * Builds and queries a tree of named, indexed strategy elements, where each node keeps a doubly
 * linked list of its children and a back link to its parent. Subclasses decide which children are
 * legal in addElement, and all of them end up in addChildElementToList, which appends a child and
 * keeps the parent link and the child count in step. Lookups scan only the direct children, while
 * the traversal and cloning methods recurse down the tree or walk up the parent chain. Visitors
 * walk the tree through accept, and each subclass sets the order of its callbacks.
 */
package com.honeywell.trend.driver.comm.support;

import java.util.ArrayList;

/**
 * Abstract base class for elements used within comms strategies. These classes build a hierarchal structure representing
 * the requested configuration.
 */
public abstract class AbstractStrategyElement implements StrategyElement
{
  /**
   * Construct a strategy element. The default state creates an element with no parent that is not contained within any
   * other elements. The caller is responsible for adding this element to a parent container.
   */
  protected AbstractStrategyElement(String name, int index, int itemindex)
  {
    // A new element has no parent, siblings or children and a child count of zero; it joins a tree
    // only when a parent adds it.
    elementName = name;
    elementIndex = index;
    elementItemIndex = itemindex;
  }

  /**
   * Return the extensible user data associated with this element.
   */
  public Object getTag()
  {
    return tag;
  }

  /**
   * Set the extensible user data associated with this element.
   */
  public void setTag(Object tag)
  {
    this.tag = tag;
  }

  /**
   * Return the type of element.
   */
  public ElementType getElementType()
  {
    return elementType;
  }

  /**
   * Return the fully qualified name of the element.
   */
  public String getName()
  {
    // An index of -1 means the element has no index, so the bare name is returned: name "S" with
    // index 4 gives "S4", and with index -1 gives "S".
    return elementIndex == -1 ? elementName : elementName + elementIndex;
  }

  /**
   * Gives the same text as getName, except that a ModuleElement named "Z" with an item index of 0
   * or more also gets ",itemIndex": index 3 and item index 5 give "Z3,5". The item index of every
   * other element is never written here.
   */
  public String getFullNameAndItemIndex()
  {
    if (this instanceof ModuleElement && elementItemIndex > -1 && elementName.equals("Z")) //$NON-NLS-1$
    {
      return String.format("%s%d,%d", elementName, elementIndex, elementItemIndex);  //$NON-NLS-1$
    }

    return elementIndex == -1 ? elementName : elementName + elementIndex;
  }


  /**
   * Set the name of the element.
   */
  private void setElementName(String elementName)
  {
    this.elementName = elementName;
  }

  /**
   * Return the name of this element without the index appended to the end.
   */
  public String getElementName()
  {
    return elementName;
  }

  /**
   * Set the index of this element.
   */
  public void setElementIndex(int elementIndex)
  {
    this.elementIndex = elementIndex;
  }

  /**
   * Return the index of this element or -1 if this element does not contain an index value.
   */
  public int getElementIndex()
  {
    return elementIndex;
  }

  /**
   * Set the item index of this element.
   */
  public void setElementItemIndex(int elementItemIndex)
  {
    this.elementItemIndex = elementItemIndex;
  }

  /**
   * Return the item index of this element or -1 if this element does not contain an item index value.
   */
  public int getElementItemIndex()
  {
    return elementItemIndex;
  }

  /**
   * Return the parent of this element or null if this element is not attached to a parent.
   */
  public AbstractStrategyElement getParent()
  {
    return parent;
  }

  /**
   * Set the parent of this element. This should only be performed by add and remove methods of this class.
   */
  public void setParent(AbstractStrategyElement value)
  {
    parent = value;
  }

  /**
   * Returns true if this element does not have any child elements.
   */
  public boolean isEmpty()
  {
    // Tests the head of the child list, which is null exactly when no child is linked.
    return firstChild == null; // or size == 0
  }

  /**
   * Return a list of child elements of this element.
   */
  public ArrayList<AbstractStrategyElement> elements()
  {
    // Returns a new list on each call, so callers can change it without touching the linked
    // children.
    ArrayList<AbstractStrategyElement> resultSet = new ArrayList<>();

    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      resultSet.add(e);
    }

    return resultSet;
  }

  /**
   * Return a list of child elements matching the specific element name. If this method is invoked on the
   * StrategyElementTreeRoot, then the search for elements will not traverse the entire tree. The list will contain the
   * children elements with the specified name.
   */
  public ArrayList<AbstractStrategyElement> elements(String name)
  {
    ArrayList<AbstractStrategyElement> resultSet = new ArrayList<>();

    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      // Matches on the bare name only, so every index and item index of that name is returned, in
      // insertion order.
      if (e.getElementName().equals(name))
      {
        resultSet.add(e);
      }
    }

    return resultSet;
  }

  /**
   * Return a list of child elements matching the specific element type and name. If this method is invoked on the
   * StrategyElementTreeRoot, then the search for elements will not traverse the entire tree. The list will contain the
   * children elements with the specified type and name.
   */
  public ArrayList<AbstractStrategyElement> elements(ElementType type, String name)
  {
    ArrayList<AbstractStrategyElement> resultSet = new ArrayList<>();

    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      if (e.getElementType() == type && e.getElementName().equals(name))
      {
        resultSet.add(e);
      }
    }

    return resultSet;
  }

  /**
   * Return the child element matching the specific name and index. If this method is invoked on the
   * StrategyElementTreeRoot, then the search for elements will not traverse the entire tree.
   */
  public AbstractStrategyElement element(String name, int index)
  {
    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      // Returns the first match in insertion order and ignores the item index, so "Z3,1" and
      // "Z3,2" both match ("Z", 3).
      if (e.getElementName().equals(name) && e.elementIndex == index)
      {
        return e;
      }
    }

    return null;
  }

  /**
   * Return the child element matching the specific name, index and item index. If this method is invoked on the
   * StrategyElementTreeRoot, then the search for elements will not traverse the entire tree.
   */
  public AbstractStrategyElement element(String name, int index, int itemindex)
  {
    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      if (e.getElementName().equals(name)
          && e.elementIndex == index
          && e.elementItemIndex == itemindex)
      {
        return e;
      }
    }

    return null;
  }

  /**
   * Return the first parameter matching the specified name or null if no parameter matches the name. If this method is
   * invoked on the StrategyElementTreeRoot or a module, then the search for elements will not traverse the entire tree.
   */
  public ParameterElement parameter(String name)
  {
    // Index and item index of -1 mean an unindexed parameter. A matching child that is not a
    // ParameterElement makes the cast throw ClassCastException.
    return (ParameterElement)element(name, -1, -1);
  }

  /**
   * Return the first parameter matching the specified name and index or null if no parameter matches the name or index.
   * If this method is invoked on the StrategyElementTreeRoot or a module, then the search for elements will not
   * traverse the entire tree.
   */
  public ParameterElement parameter(String name, int index)
  {
    return (ParameterElement)element(name, index, -1);
  }

  /**
   * Return a list of all the parameters on this element. The implementation of this method will throw an exception if
   * invoked on the StrategyElementTreeRoot.
   */
  public ArrayList<ParameterElement> parameters()
  {
    if (this instanceof StrategyElementTreeRoot)
    {
      throw new InvalidOperationException();
    }

    final ArrayList<ParameterElement> resultSet = new ArrayList<>();

    // Every child is cast, so a child of any other type makes this throw ClassCastException.
    for (AbstractStrategyElement e : elements())
    {
      resultSet.add((ParameterElement)e);
    }

    return resultSet;
  }

  /**
   * Create a serial enumeration of all the elements within a tree structure in order.
   */
  public ArrayList<AbstractStrategyElement> traverseInOrder()
  {
    final ArrayList<AbstractStrategyElement> resultSet = new ArrayList<>();

    // Pre-order: the element comes before its children, and the children's subtrees follow in
    // insertion order.
    resultSet.add(this);

    if (getElementCount() > 0)
    {
      for (AbstractStrategyElement child : elements())
      {
        for (AbstractStrategyElement descendant : child.traverseInOrder())
        {
          resultSet.add(descendant);
        }
      }
    }

    return resultSet;
  }

  /**
   * Create a serial enumeration of the leaf elements (elements without children) of this tree structure.
   */
  public ArrayList<AbstractStrategyElement> traverseLeafElements()
  {
    final ArrayList<AbstractStrategyElement> resultSet = new ArrayList<>();

    // A childless element is its own only leaf, so calling this on a lone element returns a list
    // holding just that element.
    if (getElementCount() == 0)
    {
      resultSet.add(this);
    }
    else
    {
      for (AbstractStrategyElement child : elements())
      {
        for (AbstractStrategyElement leaf : child.traverseLeafElements())
        {
          resultSet.add(leaf);
        }
      }
    }

    return resultSet;
  }

  /**
   * Return the root of the strategy tree that this element belongs to. This may return null if the element is in a
   * detached state.
   */
  public StrategyElementTreeRoot getElementTreeRoot()
  {
    // Walks up parent links starting with this element, so a root returns itself.
    for (AbstractStrategyElement elem = this; elem != null; elem = elem.getParent())
    {
      if (elem instanceof StrategyElementTreeRoot)
      {
        return (StrategyElementTreeRoot)elem;
      }
    }

    return null;
  }

  /**
   * Clone the current strategy element but only return a shallow copy. Children elements will not be cloned. Parent
   * linkage is not maintained by this method.
   */
  public abstract AbstractStrategyElement cloneSelf();

  /**
   * Clone the current strategy element and all children elements in a cascade action. If the call is made from the
   * StrategyElementTreeRoot, then the entire parse tree will be duplicated.
   */
  public AbstractStrategyElement cloneSelfAndDescendants()
  {
    final AbstractStrategyElement self = cloneSelf();

    // cascade to descendants. late bind the call of cloneSelf().
    for (AbstractStrategyElement child : elements())
    {
      // Children are added back through the subclass addElement, so the clone passes the same type
      // checks as the original tree, and the copy keeps the child order.
      self.addElement(child.cloneSelfAndDescendants());
    }

    return self;
  }

  /**
   * Clone the entire tree relation from this element to the root. The returned clone of this element is linked to
   * cloned parents up to the root.
   */
  public AbstractStrategyElement cloneSelfAndAncestors()
  {
    return cloneAncestors(this);
  }

  /**
   * Clone the tree relation from this element to the root, not including the callee (this element). On the root
   * element, this function will return null.
   */
  public AbstractStrategyElement cloneAncestors()
  {
    return cloneAncestors(this.parent);
  }

  /*
   * Clone tree relation.
   */
  private static AbstractStrategyElement cloneAncestors(AbstractStrategyElement firstElement)
  {
    // The walk goes upward. The clone of firstElement is kept as the result, and each later
    // ancestor clone takes the previous clone as its only child. For a chain P1 in M1 in root,
    // this gives a cloned root that holds only the clone of M1, which holds only the clone of P1,
    // and the clone of P1 is returned. Siblings are not copied. A null argument returns null.
    AbstractStrategyElement firstElementClone = null;
    AbstractStrategyElement temp = null;
    for (AbstractStrategyElement ancestor = firstElement; ancestor != null; ancestor = ancestor.parent)
    {
      final AbstractStrategyElement clone = ancestor.cloneSelf();
      if (temp != null)
      {
        // Links through addChildElementToList directly, so the subclass addElement type checks are
        // not applied to these clones.
        clone.addChildElementToList(temp);
      }
      else
      {
        firstElementClone = clone;
      }
      temp = clone;
    }
    return firstElementClone;
  }

  /**
   * Gets the current count of child elements on this node.
   */
  public int getElementCount()
  {
    // Kept by addChildElementToList, removeElement and clearElements, so it costs nothing and does
    // not walk the list.
    return count;
  }

  /**
   * Must be implemented to restrict legal elements and raise exceptions.
   */
  public abstract void addElement(AbstractStrategyElement element);

  /**
   * Add tree child element.
   */
  protected boolean addChildElementToList(AbstractStrategyElement element)
  {
    // Finds the tail by walking the whole list, so each append costs time in proportion to the
    // number of children.
    AbstractStrategyElement lastelem = null;

    // find last element in the set
    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      lastelem = e;
    }

    // non-empty list
    if (lastelem != null)
    {
      lastelem.nextSibling = element; // link last to this
      element.prevSibling = lastelem; // link this to last
      element.nextSibling = null;     // set new end-of-list null ptr
    }
    else // empty list
    {
      firstChild = element;         // element is first child
      element.nextSibling = null;   // set end-of-list null ptr
      element.prevSibling = null;   // first child has no prev
    }

    // Every append sets the parent link here, so subclasses do not need to set it again.
    element.parent = this;

    // Must stay equal to the number of linked children, because traverseInOrder,
    // traverseLeafElements and the visitors test getElementCount rather than the list.
    count++;

    return true;
  }

  /**
   * Remove the first child element matching the name, index and item index of the given element. Returns true if an
   * element was removed.
   */
  public boolean removeElement(AbstractStrategyElement element)
  {
    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      // Matches by name, index and item index, not by reference, so a separately built element
      // with the same identity removes the linked child.
      if (e.elementName.equals(element.elementName)
          && e.elementIndex == element.elementIndex
          && e.elementItemIndex == element.elementItemIndex)
      {
        // Links the neighbours past the removed node. When the node was the head, firstChild moves
        // to its successor instead.
        if (e.nextSibling != null)
        {
          e.nextSibling.prevSibling = e.prevSibling;
        }
        if (e.prevSibling != null)
        {
          e.prevSibling.nextSibling = e.nextSibling;
        }
        else
        {
          firstChild = e.nextSibling;
        }
        e.parent = null;

        count--;

        return true;
      }
    }

    return false;
  }

  /**
   * Remove all child elements from this element.
   */
  public void clearElements()
  {
    // Drops the head and the count. Only this element's links change, and the former children keep
    // their own fields.
    firstChild = null;
    count = 0;
  }

  /**
   * Return true if there is a child element with the specified name.
   */
  public boolean hasElement(String name)
  {
    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      if (e.elementName.equals(name))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Return true if there is a child element with the specified name and index.
   */
  public boolean hasElement(String name, int index)
  {
    for (AbstractStrategyElement e = firstChild; e != null; e = e.nextSibling)
    {
      if (e.elementName.equals(name) && e.elementIndex == index)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Return the nearest module element (this element or one of its ancestors) in the tree relation that this element
   * belongs to. If this element is not related to a module element in the tree, then this method will return null.
   */
  public ModuleElement getRootModule()
  {
    for (AbstractStrategyElement elem = this; elem != null; elem = elem.getParent())
    {
      if (elem instanceof ModuleElement)
      {
        return (ModuleElement)elem;
      }
    }

    return null;
  }

  /**
   * Implementation of the accept visitor method. This implementation will differ between elements, but the general
   * sequence is that an element notifies the visitor about itself and then passes the visitor on to its child elements.
   */
  @Override
  public abstract void accept(StrategyElementVisitor visitor);

  /**
   * Set by subclass constructors.
   */
  protected ElementType elementType;

  private Object tag;
  private String elementName;
  /**
   * -1 means "no index". getName and getFullNameAndItemIndex then leave the index out, and
   * parameter(name) looks for -1.
   */
  private int elementIndex; // this value can be -1 or a positive integer index
  private int elementItemIndex; // this value can be -1 or a positive integer index
  /**
   * Updated by addChildElementToList, removeElement and setParent. It is followed upward by
   * getElementTreeRoot, getRootModule and cloneAncestors.
   */
  private AbstractStrategyElement parent;
  /**
   * Head of the child list. Children link to each other through nextSibling and prevSibling, so a
   * node can belong to only one child list at a time.
   */
  private AbstractStrategyElement firstChild;
  private AbstractStrategyElement nextSibling;
  private AbstractStrategyElement prevSibling;
  /**
   * Number of linked children, kept in step with firstChild.
   */
  private int count;
}
