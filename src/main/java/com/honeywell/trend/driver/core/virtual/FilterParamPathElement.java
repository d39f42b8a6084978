/*
 * Value object pairing a module identifier with a subtype, with equality and hashing over both
 * fields so it can serve as a map key or set member.
 */
package com.honeywell.trend.driver.core.virtual;

import java.util.Objects;

// A module identifier paired with an optional subtype (-1 for common or no subtype).
public class FilterParamPathElement {
    private final String identifier;
    private final int    subType;
    
    /**
     * Default subtype used by the one-argument constructor.
     */
    public static final int COMMON_OR_NO_SUBTYPE = -1;
    
    public FilterParamPathElement(String identifier, int subType) {
        this.identifier = identifier;
        this.subType = subType;
    }

    public FilterParamPathElement(String identifier) {
        this(identifier, COMMON_OR_NO_SUBTYPE);
    }
    
    public String getIdentifier() {
        return identifier;
    }

    public int getSubType() {
        return subType;
    }
    
    @Override
    public boolean equals(Object o) {        
        if (this == o) {
            return true;
        }

        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final FilterParamPathElement other = (FilterParamPathElement) o;
        return Objects.equals(this.identifier, other.identifier) && (this.subType == other.subType);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal objects' hash codes equal.
        return Objects.hash(identifier, subType);
    }
    
    @Override
    public String toString() {
        return String.format("[Identifier = %s, SubType = %d]", identifier, subType);
    }
}
