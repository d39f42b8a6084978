/*
 * Edits a BTrendBitString of up to eight bits as one row of check boxes in a Workbench field
 * editor. The constructor builds the boxes and links each box's actionPerformed to setModified, so
 * any click marks the editor as changed. doLoadValue copies each bit into its box through
 * updateCheckBoxForBit, which also hides boxes past the value's length. doSaveValue reads the
 * boxes back into a bitmask and makes a new value with the loaded length, while doSetReadonly
 * enables or disables all eight boxes together.
 */
package com.honeywell.trend.driver.fe;

import com.honeywell.trend.driver.core.BTrendBitString;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BTrendBitStringFE is the field editor for the TrendBitString object.
 */
@NiagaraType (agent = @AgentOn (types = { "TrendN4:TrendBitString" }))
public class BTrendBitStringFE
    extends BWbFieldEditor
{
    //region Relationships
    public Type getType()   { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTrendBitStringFE.class);
    //endregion Relationships
    
    //region Constructor interface
    /**
     * Construct the TrendBitStringFE
     */
    public BTrendBitStringFE()
    {
        BGridPane pane;
        
        // Eight columns put all boxes on one row; they are added from bit8 down to bit1, so the
        // highest bit is on the left, as a binary number reads.
        pane = new BGridPane(8);
        
        bit1 = new BCheckBox();
        bit2 = new BCheckBox();
        bit3 = new BCheckBox();
        bit4 = new BCheckBox();
        bit5 = new BCheckBox();
        bit6 = new BCheckBox();
        bit7 = new BCheckBox();
        bit8 = new BCheckBox();
        
        pane.add("b8", bit8, null);
        pane.add("b7", bit7, null);
        pane.add("b6", bit6, null);
        pane.add("b5", bit5, null);
        pane.add("b4", bit4, null);
        pane.add("b3", bit3, null);
        pane.add("b2", bit2, null);
        pane.add("b1", bit1, null);
        
        setContent(pane);
        
        // These links are how the framework learns the value changed; without them, ticking a box
        // would not mark the editor modified and nothing would be saved.
        linkTo("lnkBit1", bit1, BAbstractButton.actionPerformed, setModified);
        linkTo("lnkBit2", bit2, BAbstractButton.actionPerformed, setModified);
        linkTo("lnkBit3", bit3, BAbstractButton.actionPerformed, setModified);
        linkTo("lnkBit4", bit4, BAbstractButton.actionPerformed, setModified);
        linkTo("lnkBit5", bit5, BAbstractButton.actionPerformed, setModified);
        linkTo("lnkBit6", bit6, BAbstractButton.actionPerformed, setModified);
        linkTo("lnkBit7", bit7, BAbstractButton.actionPerformed, setModified);
        linkTo("lnkBit8", bit8, BAbstractButton.actionPerformed, setModified);
    }
    //endregion Constructor interface
    
    //region Read only interface
    /**
     * Set the field editors read only state
     */
    @Override
    protected void doSetReadonly(boolean readonly)
    {
        // Enabled is the inverse of readonly for all eight boxes, whatever length was loaded.
        bit1.setEnabled(!readonly);
        bit2.setEnabled(!readonly);
        bit3.setEnabled(!readonly);
        bit4.setEnabled(!readonly);
        bit5.setEnabled(!readonly);
        bit6.setEnabled(!readonly);
        bit7.setEnabled(!readonly);
        bit8.setEnabled(!readonly);
    }
    //endregion Read only interface
    
    //region Comp loading interface
    /**
     * load the value into the check boxes
     *
     * @param  value      The new Object value
     */
    @Override
    protected void doLoadValue(BObject value, Context cx)
        throws Exception
    {
        // The cast relies on the editor being registered only for TrendN4:TrendBitString; any
        // other value type throws ClassCastException.
        BTrendBitString trendBitString = (BTrendBitString)value;
        
        updateCheckBoxForBit(trendBitString, 1, bit1);
        updateCheckBoxForBit(trendBitString, 2, bit2);
        updateCheckBoxForBit(trendBitString, 3, bit3);
        updateCheckBoxForBit(trendBitString, 4, bit4);
        updateCheckBoxForBit(trendBitString, 5, bit5);
        updateCheckBoxForBit(trendBitString, 6, bit6);
        updateCheckBoxForBit(trendBitString, 7, bit7);
        updateCheckBoxForBit(trendBitString, 8, bit8);
    }
    
    /**
     * Update the given BCheckBox to reflect that of current BTrendBitString value for the given bit number
     */
    private static void updateCheckBoxForBit(BTrendBitString trendBitString, int bitNumber, BCheckBox checkBox)
    {
        // Bits are numbered from 1, so a value of length 3 hides and disables boxes 4 to 8 and
        // returns before reading them.
        if(trendBitString.getLength() < bitNumber)
        {
            checkBox.setVisible(false);
            checkBox.setEnabled(false);
            return;
        }
        // Bit number n maps to the mask 1 shifted left by n-1: bit 1 gives 1 and bit 5 gives 16;
        // getBit and getDisplayTag take this mask, not the bit number.
        int bitmask = 1<<(bitNumber - 1);
        checkBox.setSelected(trendBitString.getBit(bitmask));
        
        // Labels come from the display tag only when the value has a parameter spec id; otherwise
        // the box keeps whatever text it already had.
        if(trendBitString.hasParamSpecId())
        {
            checkBox.setText(trendBitString.getDisplayTag(bitmask, Context.NULL));
        }
    }
    //endregion Comp loading interface
    
    //region Comp saving interface
    /**
     * Save the value of the current component out
     * @return the newly created value
     */
    @Override
    protected BObject doSaveValue(BObject o, Context cx)
        throws CannotSaveException, Exception
    {
        // Length comes from the currently loaded value rather than from the parameter o, so the
        // saved value keeps the length that was shown.
        BTrendBitString currentValue = (BTrendBitString)getCurrentValue();
        
        int bitmask = 0;
        int length = currentValue.getLength();
        
        // Bit 1 is read without a length check, while each later bit n counts only when length
        // exceeds n-1, so hidden boxes never add bits; for length 3 with boxes 1 and 3 ticked, the
        // mask is 1 | 4 = 5.
        if (bit1.isSelected())
          {
             bitmask = 1;
          }
        
        
        if (length>1 && bit2.isSelected())
          {
              bitmask = bitmask | 2;
          }
          
        if (length>2 && bit3.isSelected())
          {
              bitmask = bitmask | 4;
          }
        
        if (length>3 && bit4.isSelected())
          {
              bitmask = bitmask | 8;
          }
        
        if (length>4 && bit5.isSelected())
          {
              bitmask = bitmask | 16;
          }
        
        if (length>5 && bit6.isSelected())
          {
              bitmask = bitmask | 32;
          }
        
        if (length>6 && bit7.isSelected())
          {
              bitmask = bitmask | 64;
          }
        
        if (length>7 && bit8.isSelected())
          {
              bitmask = bitmask | 128;
          }
        
         // The result is a new value built from the mask and the loaded length, for example
         // make(5, 3) in the case above.
         return BTrendBitString.make(bitmask, length);
    }
    //endregion Comp saving interface
    
    //region Fields
    private final BCheckBox bit1;
    private final BCheckBox bit2;
    private final BCheckBox bit3;
    private final BCheckBox bit4;
    private final BCheckBox bit5;
    private final BCheckBox bit6;
    private final BCheckBox bit7;
    private final BCheckBox bit8; 
    //endregion Fields
}
