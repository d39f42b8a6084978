/*
 * Holds one module instance's identity (name, index, item index) together with the subtype, label,
 * units and slot path filled in later, with -1 meaning an absent index, item index or subtype.
 */
package com.honeywell.trend.driver.core.virtual;

import com.honeywell.trend.driver.comm.support.AbstractStrategyCommsScanner;
import com.honeywell.trend.driver.comm.support.ModuleElement;

import javax.baja.naming.SlotPath;

// Module instance information (name, index, item index, subtype, label, units and slot path)
// built from a module element, a parsed module specifier or explicit values.
class ResolvedModule {
    private final String name;
    private final int index;
    
    private final int itemIndex;
    private int subType = -1;
    
    /**
     * Label defaults to the empty string, while units default to null.
     */
    private String label = "";
    private String units;
    
    private String slotpath;
    
    ResolvedModule(ModuleElement me) {
        this(me.getElementName(), me.getElementIndex(), me.getElementItemIndex());
    }
    
    ResolvedModule(AbstractStrategyCommsScanner.ParsedModuleSpecifierChars p) {
        this(p.getName(), p.getIndex(), p.getItemIndex());
    }
    
    ResolvedModule(String name, int index, int itemIndex) {
        this.name = name;
        this.index = index;
        this.itemIndex = itemIndex;
    }
    
    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    /**
     * Example: name "A", index 16, item index 2 gives "A16,2". With an item index of -1 it gives
     * "A16", and with both -1 just "A".
     */
    public String getFullName() {
        if (itemIndex != -1) {
            return name + index + ',' + itemIndex;
        }
        
        if (index != -1) {
            return name + index;
        }
        
        return name;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    void setSlotPath(String slotPath) {
        this.slotpath = slotPath;
    }
    
    // Unless a slot path has been set, defaults to the escaped full module specifier.
    String getSlotPath() {
        if (slotpath != null) {
            return slotpath;
        }

        String p = name;

        if (index != -1) {
            p += index;
        }

        if (itemIndex != -1) {
            p += "," + itemIndex;
        }

        slotpath = SlotPath.escape(p);        
        return slotpath;
    }
}
