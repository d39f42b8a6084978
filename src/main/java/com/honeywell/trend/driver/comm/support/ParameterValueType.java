/*
 * Lists the kinds of value a ParameterValue can hold, each carrying a fixed protocol number that
 * is separate from Java's own enum position. A static map built from all constants turns a number
 * back into its constant, and any number not listed resolves to UNKNOWN. Bit strings take 100 plus
 * their bit length, so BIT_STRING_3_BITS is 103, matching BITSTRING_ORDINAL_OFFSET.
 */
package com.honeywell.trend.driver.comm.support;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum lists the type of the ParameterValue. The enum ordinals can be retrieved by using the
 * ParameterValueType.getOrdinal() method. If it is necessary to get the ParameterValueType enumeration value from the
 * ordinal, then the convenience method ParameterValueType.fromOrdinalValue() can be used, which returns the
 * enumeration value, or if the ordinal value is unknown, returns UNKNOWN.
 */
public enum ParameterValueType {
    /**
     * The type of the value within the container is unknown.
     */
    UNKNOWN(0),

    /**
     * The parameter value is a double precision float type.
     */
    DOUBLE(1),

    /**
     * The parameter value is a "quoted" String type.
     */
    QUOTED_STRING(2),

    /**
     * The parameter value is an "unquoted" String type (usually don't require quotes).
     */
    UNQUOTED_STRING(3),

    /**
     * The parameter value is time of day (since midnight) measured in seconds.
     */
    TIME_OF_DAY(4),

    /**
     * The parameter value is "invalid" (abbreviated as INV).
     */
    INVALID(5),

    /**
     * The parameter value is a 64-bit long integer value.
     */
    LONG_INT(6),

    /**
     * The parameter value is null (abbreviated as NUL).
     */
    NULL(7),

    /**
     * The parameter value is a date time, using LocalDateTime.
     */
    DATE_TIME(8),

    /**
     * The parameter value is a bit string of length 1.
     */
    BIT_STRING_1_BIT(101),

    /**
     * The parameter value is a bit string of length 2.
     */
    BIT_STRING_2_BITS(102),

    /**
     * The parameter value is a bit string of length 3.
     */
    BIT_STRING_3_BITS(103),

    /**
     * The parameter value is a bit string of length 4.
     */
    BIT_STRING_4_BITS(104),

    /**
     * The parameter value is a bit string of length 5.
     */
    BIT_STRING_5_BITS(105),

    /**
     * The parameter value is a bit string of length 6.
     */
    BIT_STRING_6_BITS(106),

    /**
     * The parameter value is a bit string of length 7.
     */
    BIT_STRING_7_BITS(107),

    /**
     * The parameter value is a bit string of length 8.
     */
    BIT_STRING_8_BITS(108),

    /**
     * Record type parameters which can store one or more typed sub-elements.
     */
    STRUCTURED(300),

    /**
     * Connection string parameters.
     */
    CONNECTION_STRING(302),

    /**
     * The parameter value is an array.
     */
    ARRAY(304);

    /**
     * A lookup map, constructed at static initialization time for the class.
     */
    private static final Map<Integer, ParameterValueType> byOrdinal;

    /**
     * Populate the lookup map.
     */
    static {
        // Filled in a static block, which runs after all enum constants exist, so values() already
        // returns every constant here.
        byOrdinal = new HashMap<>();
        for (ParameterValueType t : ParameterValueType.values()) {
            // Keyed by the custom number, not Enum.ordinal(); every listed number is distinct, so
            // no entry replaces another.
            byOrdinal.put(t.ordinal, t);
        }
    }

    /**
     * Private ordinal for the enumeration value.
     */
    private final int ordinal;

    /**
     * Constructor for the parameter type.
     *
     * @param ordinal The ordinal for the ParameterValueType.
     */
    ParameterValueType(int ordinal) {
        // Holds the protocol number, which can differ from the position returned by
        // Enum.ordinal(): DOUBLE is 1 in both, but BIT_STRING_1_BIT is 101 against position 9.
        this.ordinal = ordinal;
    }

    /**
     * Get the ordinal value for this enumeration.
     *
     * @return The ordinal value for this enumeration.
     */
    public int getOrdinal() {
        // Returns the protocol number, so BIT_STRING_3_BITS gives 103.
        return this.ordinal;
    }

    /**
     * Convenience method to return the ParameterValueType from a given ordinal value.
     *
     * @param ordinal The ordinal value to convert to an enumeration value.
     * @return The ParameterValueType enumeration value, or if the given ordinal doesn't correspond to a valid
     * enumeration value, UNKNOWN.
     */
    public static ParameterValueType fromOrdinalValue(int ordinal) {
        // Unlisted numbers such as 9 or 109 fall back to UNKNOWN, and 0 also gives UNKNOWN because
        // that is its own number, so a result of UNKNOWN does not show which case occurred.
        return byOrdinal.getOrDefault(ordinal, UNKNOWN);
    }

    /**
     * Offset added to the bit length to form the ordinal of the bit string types.
     */
    public static final int BITSTRING_ORDINAL_OFFSET = 100;
}
