/*
 * Serves as the nameless top node of a strategy element tree, holding only module elements
 * directly. It builds flat lists of its modules or of all descendants, and drives a visitor over
 * the modules between beginVisitTree and endVisitTree.
 */
package com.honeywell.trend.driver.comm.support;

import java.util.ArrayList;

public final class StrategyElementTreeRoot extends AbstractStrategyElement {

	public StrategyElementTreeRoot() {
		// An empty name and indices of -1 give a node that stands for no real element.
		super("", -1, -1);
	}

	public ElementType getElementType() {
        return ElementType.NO_ELEMENT;
    }

    /**
     * Anything other than a ModuleElement is rejected here, so parameters must be added to a
     * module instead.
     */
    public void addElement(AbstractStrategyElement element) {
        if (element instanceof ModuleElement) {
            this.addChildElementToList(element);
        } else {
            throw new IllegalArgumentException("Can only add module elements to the root");
        }
    }

    /**
     * The root itself is left out; the list concatenates each child's traversal in child order,
     * and an empty root gives an empty list.
     */
    public ArrayList<AbstractStrategyElement> traverseInOrder() {
        ArrayList<AbstractStrategyElement> resultSet = new ArrayList<>();

        if (this.getElementCount() > 0) {
            for (AbstractStrategyElement child : this.elements()) {
                for (AbstractStrategyElement descendant : child.traverseInOrder()) {
                    resultSet.add(descendant);
                }
            }
        }

        return resultSet;
    }

    /**
     * Matches on getName, unlike modules(String), which matches getElementName; only the first hit
     * is returned, or null.
     */
    public ModuleElement module(String name) {
        for (AbstractStrategyElement elem : this.elements()) {
            if (elem.getElementType() == ElementType.MODULE && elem.getName().equals(name)) {
                return (ModuleElement) elem;
            }
        }

        return null;
    }

    public ArrayList<ModuleElement> modules() {
        ArrayList<ModuleElement> resultSet = new ArrayList<>();
        for (AbstractStrategyElement elem : this.elements()) {
            if (elem.getElementType() == ElementType.MODULE) {
                resultSet.add((ModuleElement) elem);
            }
        }
        return resultSet;
    }

    public ArrayList<ModuleElement> modules(String name) {
        ArrayList<ModuleElement> resultSet = new ArrayList<>();
        for (AbstractStrategyElement elem : this.elements()) {
            if (elem.getElementType() == ElementType.MODULE && elem.getElementName().equals(name)) {
                resultSet.add((ModuleElement) elem);
            }
        }
        return resultSet;
    }

    public void accept(StrategyElementVisitor visitor) {

        // These calls bracket the module visits even for an empty root, so a merge visitor still
        // checks its destination and runs its start and finish hooks.
        visitor.beginVisitTree();
        if (this.getElementCount() > 0) {
            for (AbstractStrategyElement element : this.elements()) {
                element.accept(visitor);
            }
        }
        visitor.endVisitTree();
    }

    public AbstractStrategyElement cloneSelf() {
        return new StrategyElementTreeRoot();
    }

    public void clearAllParameterValues() {

        // Every ParameterElement in the list from traverseInOrder has its value set to null.
        for (AbstractStrategyElement element : this.traverseInOrder()) {
            if (element instanceof ParameterElement) {
                ((ParameterElement) element).setParameterValue(null);
            }
        }
    }
}
