/*
 * Turns the parse callbacks for one text message into a tree of module and parameter elements
 * hanging from a root. An element stack supplies the parent for each new parameter. onStartMessage
 * must come first, because it creates the root and seeds the stack. onEndMessage clears the stack
 * and the array state but leaves the root readable through getRoot. Array values arrive as a flat
 * list, each tagged with its nesting depth, and are rebuilt into nested ParameterValue arrays when
 * the outermost array closes.
 */
package com.honeywell.trend.driver.comm.support;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * TokenHandler - Token handler that builds a strategy element tree.
 * 
 */
class TokenHandler extends TextCommsTokenHandlerBase
{
        /**
         * The builder argument is neither stored nor used; all state lives in the fields at the
         * end of the class.
         */
        public TokenHandler(StrategyElementParser builder)
        {
        }

        public StrategyElementTreeRoot getRoot()
        {
                return root;
        }

        @Override
        public void onStartMessage()
        {
                // Each message gets a fresh root, so a tree already taken from getRoot is not
                // changed by the next message.
                root = new StrategyElementTreeRoot();
                elementStack.push(root);
        }

        @Override
        public void onModule(String name, int index, int endrange, int itemindex)
        {
                // A module is added directly to the root and pushed, so the parameters that follow
                // attach to this module.
                currentElement = new ModuleElement(name, index, itemindex);
                elementStack.push(currentElement);
                root.addElement(currentElement);
        }

        @Override
        public void onStartStructuredElement()
        {
                // Only a parameter can open a structure; it then becomes the parent of the
                // parameters that follow until the matching end. For any other current element
                // nothing is pushed.
                if (currentElement instanceof ParameterElement)
                {
                        ParameterElement param = (ParameterElement) currentElement;
                        param.setParameterType(ParameterType.STRUCTURED);
                        elementStack.push(param);
                }
        }

        @Override
        public void onParameter(String name, int index, int endrange, int itemindex, ParameterType type)
        {
                // The parent is peeked, not popped, so it stays on the stack for sibling
                // parameters.
                AbstractStrategyElement parent = elementStack.peek();
                currentElement = new ParameterElement(name, index, itemindex, type);
                parent.addElement(currentElement);
        }

        @Override
        public void onParameterValue(ParameterValue val)
        {
                // Outside an array the value goes straight to the current parameter. Inside one it
                // is queued with its depth and applied only when the outermost array ends.
                if (paramArrayDepth == 0)
                {
                        ParameterElement parameter = (ParameterElement) currentElement;
                        // currentElement is null before the first module or parameter of a message
                        // and after onEndMessage.
                        if (parameter != null)
                        {
                                parameter.setParameterValue(val);
                        }
                }
                else
                {
                        paramArrayValues.add(new ParameterArrayElement(val, paramArrayDepth));
                        // Marks the current slot as filled, so the next separator or closing
                        // bracket adds no empty placeholder for it.
                        gotParamArrayValue = true;
                }
        }

        @Override
        public void onMissingElement()
        {
                currentElementMissing = true;
        }

        @Override
        public void onEndStructuredElement()
        {
                // The root at the bottom of the stack is never popped, so an extra end cannot
                // empty the stack.
                if (elementStack.size() > 1 )
                {     
                        elementStack.pop();

                        if (currentElementMissing)
                        {
                                // The missing flag applies to currentElement, the last module or
                                // parameter created, which is detached from its parent once the
                                // structure closes.
                                currentElement.getParent().removeElement(currentElement);
                                currentElementMissing = false;
                        }
                }
        }

        @Override
        public void onStartArray()
        {
                // Created once, then cleared and reused for later arrays.
                if (paramArrayValues == null)
                {
                        paramArrayValues = new LinkedList<ParameterArrayElement>();
                }

                paramArrayDepth++;
                // A new array level starts with its first slot not yet filled.
                gotParamArrayValue = false;
        }

        @Override
        public void onArrayElementSeperator()
        {
                testAndAddEmptyArrayElement();
        }

        @Override
        public void onEndArray()
        {
                testAndAddEmptyArrayElement();
                if (paramArrayDepth > 1)
                { // Element must have been an embedded array.  Set to true for inner array to prevent unintentional addition of empty array element.
                        // After an inner array closes, the outer slot it took counts as filled, so
                        // the next outer separator or end adds no null.
                        gotParamArrayValue = true;
                        // A negative depth marks where this inner array ends, so sibling inner
                        // arrays stay apart.
                        paramArrayValues.add(new ParameterArrayElement(null, -paramArrayDepth));
                }

                paramArrayDepth--;

                // Only the end of the outermost array turns the flat list into a value; inner ends
                // just lower the depth.
                if (paramArrayDepth == 0)
                {
                        // One shared cursor, so the recursive calls all advance through the same
                        // array.
                        PassByRefSupport.RefInt index = new PassByRefSupport.RefInt(0);
                        ParameterValue val = convertParamArrayToParameterValue(1, paramArrayValues.toArray(new ParameterArrayElement[0]), index);

                        ParameterElement parameter = (ParameterElement) currentElement;
                        if (parameter != null)
                        {
                                parameter.setParameterValue(val);
                        }

                        paramArrayValues.clear();
                }
        }

        private ParameterValue convertParamArrayToParameterValue(int depth, ParameterArrayElement[] elems, PassByRefSupport.RefInt index)
        {
                // Rebuilds the nested arrays from the flat list of depth-tagged elements.
                ParameterValue paramarray;
                if (!paramArrayValues.isEmpty())
                {
                        List<ParameterValue> vals = new ArrayList<ParameterValue>();

                        // For example, {1,{2,3}} is stored as (1,d1),(2,d2),(3,d2),(end,-2). At depth 1
                        // the loop takes 1, meets depth 2 and recurses; that call takes 2 and 3, consumes
                        // the end marker and returns [2,3], giving [1,[2,3]]. An element at a lower
                        // depth ends the current level without being consumed.
                        while (index.getVal() < elems.length)
                        {
                                if (elems[index.getVal()].getDepth() == depth)
                                {
                                        vals.add(elems[index.getVal()].getValue());
                                        index.setVal(index.getVal() + 1);
                                }
                                else if (elems[index.getVal()].getDepth() > depth)
                                {
                                        vals.add(convertParamArrayToParameterValue(depth + 1, elems, index));
                                }
                                else if (elems[index.getVal()].getDepth() == -depth)
                                {
                                        index.setVal(index.getVal() + 1);
                                        break;
                                }
                                else
                                {
                                        break;
                                }
                        }

                        paramarray = ParameterValue.makeParameterArray(vals.toArray(new ParameterValue[0]));
                }
                else
                {
                        paramarray = ParameterValue.makeParameterArray(new ParameterValue[0]);
                }
                return paramarray;
        }

        /**
         * A separator or closing bracket with no value since the previous one marks an empty slot,
         * stored as a null value at the current depth; {,5} becomes [null,5]. If a value was seen,
         * the flag is only reset for the next slot.
         */
        private void testAndAddEmptyArrayElement()
        {
                if (paramArrayDepth > 0)
                {
                        if (!gotParamArrayValue)
                        {
                                paramArrayValues.add(new ParameterArrayElement(null, paramArrayDepth));
                        }

                        else
                        {
                                gotParamArrayValue = false;
                        }
                }
        }

        @Override
        public void onEndMessage()
        {
                // Clears only per-message working state; root is kept so getRoot still returns the
                // finished tree.
                elementStack.clear();
                currentElement = null;
                paramArrayDepth = 0;
                if (paramArrayValues != null)
                {
                        paramArrayValues.clear();
                }
        }
        private StrategyElementTreeRoot root;
        private AbstractStrategyElement currentElement;
        private final Deque<AbstractStrategyElement> elementStack = new ArrayDeque<AbstractStrategyElement>();
        private List<ParameterArrayElement> paramArrayValues;
        private int paramArrayDepth;
        private boolean gotParamArrayValue;
        private boolean currentElementMissing;
}
