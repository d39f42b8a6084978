/*
 * Shows a manager table column whose cells hold a numeric ordinal as a localized data-type label.
 * The ordinal maps to a ParameterValueType constant, and that constant's name builds the lexicon
 * key and serves as the fallback text.
 */
package com.honeywell.trend.driver.ui.point;

import com.honeywell.trend.driver.comm.support.ParameterValueType;

import javax.baja.sys.BNumber;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * A column showing the data type of the point.
 */
public class PointDataTypeMgrColumn extends MgrColumn.Prop
{

    public PointDataTypeMgrColumn(Property prop, int flags) {
        super(prop, flags);
    }

    /**
     * Custom column output string.
     */
    public String toDisplayString(Object row, Object cell, Context cx) {

        // The cell must be a BNumber, or the cast throws ClassCastException.
        int ordinalValue = ((BNumber) cell).getInt();
        ParameterValueType valueType = ParameterValueType.fromOrdinalValue(ordinalValue);

        String keyPart = valueType.name();

        // A missing lexicon entry shows the raw constant name.
        return LEXICON.get("ParameterValueType." + keyPart, keyPart);
    }

    private static final Lexicon LEXICON = Lexicon.make(PointDataTypeMgrColumn.class);

}
