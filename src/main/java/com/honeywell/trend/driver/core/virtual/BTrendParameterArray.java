/*
 * Holds a parameter's array elements as dynamic slots, each named by a prefix plus an element
 * number, and forwards edits of those slots to the parent BTrendVirtualParameter as element
 * writes. Writes are skipped for values set with the read-update context, so values arriving from
 * reads are not written back.
 */
package com.honeywell.trend.driver.core.virtual;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Must be a child of a BTrendVirtualParameter, because the change and add callbacks cast the
 * parent to that type.
 */
@NiagaraType
@NiagaraProperties({
  // length and lowerBound decide which element slots toString reads: with lowerBound 1 and length
  // 3 it looks for the prefix followed by 1, 2 and 3.
  @NiagaraProperty(
    name = "length",
    type = "int",
    defaultValue = "1",
    flags = 5
  ),
  @NiagaraProperty(
    name = "lowerBound",
    type = "int",
    defaultValue = "1",
    flags = 5
  ),
  @NiagaraProperty(
    name = "elementPrefix",
    type = "String",
    defaultValue = "",
    flags = 5
  )
})

public class BTrendParameterArray extends BVector
{
    /**
     * Slot for the {@code length} property.
     * @see #getLength
     * @see #setLength
     */
    public static final Property length = newProperty(5, 1, null);

    /**
     * Get the {@code length} property.
     * @see #length
     */
    public int getLength() { return getInt(length); }

    /**
     * Set the {@code length} property.
     * @see #length
     */
    public void setLength(int v) { setInt(length, v, null); }

    //////////////////////////////////////////////////////////////////
    // lowerBound
    //////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code lowerBound} property.
     * @see #getLowerBound
     * @see #setLowerBound
     */
    public static final Property lowerBound = newProperty(5, 1, null);

    /**
     * Get the {@code lowerBound} property.
     * @see #lowerBound
     */
    public int getLowerBound() { return getInt(lowerBound); }

    /**
     * Set the {@code lowerBound} property.
     * @see #lowerBound
     */
    public void setLowerBound(int v) { setInt(lowerBound, v, null); }

    //////////////////////////////////////////////////////////////////
    // elementPrefix
    //////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code elementPrefix} property.
     * @see #getElementPrefix
     * @see #setElementPrefix
     */
    public static final Property elementPrefix = newProperty(5, "", null);

    /**
     * Get the {@code elementPrefix} property.
     * @see #elementPrefix
     */
    public String getElementPrefix() { return getString(elementPrefix); }

    /**
     * Set the {@code elementPrefix} property.
     * @see #elementPrefix
     */
    public void setElementPrefix(String v) { setString(elementPrefix, v, null); }

    //////////////////////////////////////////////////////////////////
    // Type
    //////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTrendParameterArray.class);

    // Only dynamic element slots trigger a write, so edits to the frozen length, lowerBound and
    // elementPrefix properties never reach writeArrayElement.
    public void changed(Property property, Context context) {

        if (shouldWriteValue(property, context)) {
            BTrendVirtualParameter parameter = (BTrendVirtualParameter) getParent();
            parameter.writeArrayElement(getElementIndexFromPropertyName(property), get(property), context);
        }
    }

    // Adding a new element slot writes it the same way as changing an existing one.
    public void added(Property property, Context context) {

        if (shouldWriteValue(property, context)) {
            BTrendVirtualParameter parameter = (BTrendVirtualParameter) getParent();
            parameter.writeArrayElement(getElementIndexFromPropertyName(property), get(property), context);
        }
    }

    private boolean shouldWriteValue(Property property, Context context) {

        // The prefix is escaped here because slot names are stored escaped;
        // getElementIndexFromPropertyName instead unescapes the name before comparing.
        return isRunning()
                && context != BTrendVirtualParameter.READ_UPDATED_VALUE_CX
                && property.isDynamic()
                && property.getName().startsWith(SlotPath.escape(getElementPrefix()));
    }

    // Parses the number after the prefix and uses it as is, not offset by lowerBound: with prefix
    // "e", slot e12 gives 12. A non-numeric suffix makes Integer.parseInt throw
    // NumberFormatException, and a name without the prefix gives -1.
    private int getElementIndexFromPropertyName(Property property) {
        String name = SlotPath.unescape(property.getName());
        String prefix = getElementPrefix();
        if (name.startsWith(prefix)) {
            return Integer.parseInt(name.substring(prefix.length()));
        }
        return -1;
    }

    // Renders the elements as a bracketed, semicolon-separated list. A missing slot leaves an
    // empty entry: with prefix "e", lowerBound 1, length 3, values a and c in e1 and e3, and e2
    // absent, it prints [a; ; c].
    @Override
    public String toString(Context cx) {

        String prefix = getElementPrefix();

        // Show as an array, no matter what the actual component type is in the box model
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < getLength(); i++) {
            // Builds each slot name from the prefix and the element number, then escapes it to
            // match how the slot names are stored.
            String slot = SlotPath.escape(String.format("%s%d", prefix, getLowerBound() + i));
            BValue val = get(slot);
            if (i > 0) {
                sb.append("; ");
            }
            if (val != null) {
                sb.append(val.toString(cx));
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
