/*
 * Merges a source strategy tree into a destination StrategyElementTreeRoot while the source tree
 * drives a visit through the StrategyElementVisitor callbacks. beginVisitTree resets state. Each
 * beginVisitModule and beginVisitParameter then looks up the element with the same name, index and
 * item index under the current destination parent. It pushes the match, or null, on a stack that
 * the matching end call pops. Parameters under an unmatched module are skipped, a matched
 * parameter takes the source type and value when they differ, and with the create flag set missing
 * elements are cloned from the source; protected hooks report each outcome.
 */
package com.honeywell.trend.driver.comm.support;

import java.util.Deque;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Support class to implement merging of strategy element trees
 */
public class StrategyElementTreeMergeVisitor implements StrategyElementVisitor {

    /**
     * Use no flags to indicate default behaviors
     */
    public static final int FLAGS_NONE = 0;

    /**
     * Use this flag to create any missing destination elements needed
     */
    public static final int FLAGS_CREATE_MISSING_DESTINATION_ELEMENTS = 0x00000001;

    /**
     * The tree that lookups and insertions go to; it can be swapped through changeDestinationTree
     * and must be non-null by the time beginVisitTree runs.
     */
    private StrategyElementTreeRoot destination;
    /**
     * Holds the destination counterpart of each open source element, innermost on top; a null
     * entry stands for a source element with no counterpart, so its children are skipped.
     */
    private final Deque<AbstractStrategyElement> elementStack;
    /**
     * Bitmask of FLAGS_ values; for example 0 & FLAGS_CREATE_MISSING_DESTINATION_ELEMENTS is 0, so
     * nothing is created, while 1 & it yields 1 and missing elements are created.
     */
    private final int flags;

    public StrategyElementTreeMergeVisitor(StrategyElementTreeRoot destination, int flags) {
        this.destination = destination;
        this.flags = flags;
        // A LinkedList accepts null elements, which this stack needs for unmatched elements; an
        // ArrayDeque would throw on push(null).
        this.elementStack = new LinkedList<>();
    }

    /**
     * The stack is cleared because its entries point into the previous destination tree and would
     * send later lookups to the wrong tree.
     */
    protected void changeDestinationTree(StrategyElementTreeRoot destination) {
        this.destination = destination;
        this.elementStack.clear();
    }

    /**
     * Call this to begin the visit of a source tree
     */
    public void beginVisitTree() {
        if (this.destination == null) {
            throw new InvalidOperationException("Destination tree has not been set.");
        }
        // Clearing discards entries left by an earlier visit that ended unbalanced, so each merge
        // starts looking up from the root.
        this.elementStack.clear();
        this.onMergeStarting();
    }

    /**
     * Call this as the last call to end the visit of a source tree
     */
    public void endVisitTree() {
        // Every begin call must have been matched by its end call; this is only checked when
        // assertions are enabled.
        assert this.elementStack.isEmpty();
        this.onMergeFinished();
    }

    /**
     * Call this when you are starting to visit a module element node
     *
     * @param module The module element that you are starting to visit
     */
    public void beginVisitModule(ModuleElement module) {

        // attempt to find a matching destination module
        ModuleElement destmod = (ModuleElement) this.destination.element(module.getElementName(), module.getElementIndex(), module.getElementItemIndex());

        // With no match and the create flag clear, destmod stays null: the hook receives null and
        // the null is pushed, so this module's parameters are skipped.
        if (destmod == null) {
            if ((this.flags & FLAGS_CREATE_MISSING_DESTINATION_ELEMENTS) > 0) {
                // create the missing destination element
                destmod = (ModuleElement) module.cloneSelf();
                // The root accepts only module elements, so addElement throws
                // IllegalArgumentException if the clone is not a ModuleElement.
                this.destination.addElement(destmod);
            }
        }
        // A failure in the hook is logged at FINE and does not stop the push below, keeping the
        // stack aligned with endVisitModule.
        try {
            this.onModulesMerged(module, destmod);
        } catch (Exception ex) {
            Logger.getAnonymousLogger().log(Level.FINE, "Error merging module/parameter element trees.", ex);
        }

        // push the matching element for later use
        this.elementStack.push(destmod);
    }

    /**
     * Call this when you have begun to visit the parameters and elements that live within a module element
     */
    public void beginVisitStructuredElements() {

    }

    /**
     * Call this when you have finished visiting the parameters and elements that live within a module element
     */
    public void endVisitStructuredElements() {

    }

    /**
     * Call this when you stop visiting a module element node
     *
     * @param module The module element you are finished visiting
     */
    public void endVisitModule(ModuleElement module) {

        if (!this.elementStack.isEmpty()) {
            // Pops the entry pushed by beginVisitModule, null or not; the emptiness check keeps an
            // unbalanced end call from throwing.
            this.elementStack.pop();
        }
    }

    /**
     * Called when you have begun visiting a parameter element belonging to a module
     *
     * @param parameter The parameter element you are starting to visit
     */
    public void beginVisitParameter(ParameterElement parameter) {

        // With assertions off and an empty stack nothing is pushed, and endVisitParameter then
        // pops nothing, so the pairing still holds.
        assert !this.elementStack.isEmpty();

        ParameterElement destparam = null;

        boolean changed = false;
        if (!this.elementStack.isEmpty()) {
            AbstractStrategyElement parent = (AbstractStrategyElement) this.elementStack.peek();
            // a null parent (no matching destination) means the parameter is discarded
            if (parent != null) {
                // The lookup is scoped to the current destination parent, so a parameter with the
                // same name in another module never matches.
                destparam = (ParameterElement) parent.element(parameter.getElementName(), parameter.getElementIndex(), parameter.getElementItemIndex());

                if (destparam == null) {
                    if ((this.flags & FLAGS_CREATE_MISSING_DESTINATION_ELEMENTS) > 0) {
                        // create the missing destination element and add it to the parent
                        destparam = (ParameterElement) parameter.cloneSelf();
                        if (!this.elementStack.isEmpty()) {
                            parent.addElement(destparam);
                        }
                        // A newly created parameter counts as changed, so it reaches
                        // onParametersMerged and never onParameterMatched.
                        changed = true;
                    }
                } else {
                    this.onParameterMatched(parameter, destparam);
                    // only a source with a value assigned is copied;
                    // the destination has one, the source doesn't... just leave the destination
                    // copy from the source if the destination doesn't match the source
                    if (parameter.getParameterValue() != null && ((
                            destparam.getParameterType() != parameter.getParameterType()) ||
                            ((destparam.getParameterValue() == null) && (parameter.getParameterValue() != null)) ||
                            ((destparam.getParameterValue() != null) && (parameter.getParameterValue() == null)) ||
                            !destparam.getParameterValue().equals(parameter.getParameterValue()))) {

                        // A copy needs a non-null source value plus a differing type, a null
                        // destination value, or unequal values. For example, a source of 5 against
                        // a destination of 5 with the same type leaves changed false, while a
                        // destination of 4 is overwritten. A null source value never clears the
                        // destination.
                        changed = true;
                        destparam.setParameterType(parameter.getParameterType());
                        destparam.setParameterValue(parameter.getParameterValue());
                    }
                }
                if (destparam != null) {
                    if (changed) {
                        // Exceptions from either hook are swallowed, so a failing subclass cannot
                        // stop the merge or break the push that follows.
                        try {
                            this.onParametersMerged(parameter, destparam);
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            this.onEqualParameterAlreadyInDestinationTree(parameter, destparam);
                        } catch (Exception ignored) {
                        }
                    }

                }
            }

            // push either the destination matching parameter or null.  this keeps the push/pop sequence aligned
            this.elementStack.push(destparam);
        }
    }

    /**
     * Call this when you are finished visiting a parameter node
     *
     * @param parameter The parameter element you are finished with
     */
    public void endVisitParameter(ParameterElement parameter) {

        if (!this.elementStack.isEmpty()) {
            this.elementStack.pop();
        }
    }

    /**
     * This function can be used to handle the signal that the merge is starting
     */
    protected void onMergeStarting() {

    }

    /**
     * This function can be used to handle the signal that the merge has been completed
     */
    protected void onMergeFinished() {

    }

    /**
     * This function can be used to act on the merge of a source and destination module
     *
     * @param src  The module element in the source tree that is being merged
     * @param dest The module element in the destination tree matched to the source module, or null if none
     */
    protected void onModulesMerged(ModuleElement src, ModuleElement dest) {

    }

    /**
     * This function can be used to act on the successful match of a source and destination parameter
     *
     * @param src  The parameter element in the source tree that is being merged
     * @param dest The parameter element in the destination tree that was matched to the source parameter
     */
    protected void onParameterMatched(ParameterElement src, ParameterElement dest) {

    }

    /**
     * This function can be used to act on the successful adjustment of a source and destination parameter
     *
     * @param src  The parameter element in the source tree that is being merged
     * @param dest The parameter element in the destination tree that was adjusted to the source parameter
     */
    protected void onParametersMerged(ParameterElement src, ParameterElement dest) {

    }

    /**
     * This function can be used to act on a match of a source and destination parameter when
     * no change was necessary
     *
     * @param src  The parameter element in the source tree that is being merged
     * @param dest The parameter element in the destination tree that was matched to the source parameter
     */
    protected void onEqualParameterAlreadyInDestinationTree(ParameterElement src, ParameterElement dest) {

    }
}
