/*
 * Holds one typed protocol value as a boxed payload paired with a ParameterValueType tag, and
 * converts it to Java types and to its text comms form. Instances come only from the static
 * factories, which mask bit strings, clamp times of day, copy arrays and hand out shared instances
 * for booleans, null, invalid, the empty quoted string, the null date-time and the two ends of the
 * day. The static to* methods read the payload back only when the tag matches and throw
 * InvalidCastException otherwise, while toTextCommsString switches on the tag to render each kind,
 * recursing through nested arrays. Equality requires the same tag and then compares payloads, with
 * a 0.001 tolerance for doubles and element by element for arrays.
 */
package com.honeywell.trend.driver.comm.support;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * This is an immutable container for the value of a parameter. The values can be various different data types. The
 * main types are long, double, and String, but the ParameterValue also supports bit strings and a small number of
 * other special types.
 * <p>
 * The type of the parameter is stored as part of this container, and this is used to determine the semantics of the
 * typed value.
 */
public final class ParameterValue {
    /**
     * Boxed payload whose class is fixed by type: Double for DOUBLE, Long for LONG_INT, Integer
     * for TIME_OF_DAY and the 2 to 8 bit strings, Boolean for the shared BIT_STRING_1_BIT
     * instances, String for the string, NULL and INVALID kinds, LocalDateTime or null for
     * DATE_TIME, and ParameterValue[] for ARRAY. The casts in the to* methods and in
     * toTextCommsString rely on this pairing.
     */
    private final Object value;
    /**
     * Tag that every reader checks before casting the payload; two values can only be equal when
     * they share it.
     */
    private final ParameterValueType type;
    /**
     * Decimal places for doubles used by the no-argument toTextCommsString and therefore by
     * toString, so 3.14159 prints as 3.14.
     */
    public static final int DEFAULT_PRECISION = 2;
    /**
     * Seconds since midnight at the start of the day; makeTimeOfDayFromSeconds returns the shared
     * start-of-day instance for it.
     */
    public static final int START_OF_DAY_SSM = 0;
    /**
     * Seconds in a day, 24 × 60 × 60 = 86400, kept as the time-of-day value for the end of the day
     * rather than wrapping to zero.
     */
    public static final int END_OF_DAY_SSM = 86400;
    /**
     * 86399; makeTimeOfDayFromSeconds treats this second and any later count as the end of the
     * day.
     */
    private static final int LAST_SECOND_OF_DAY = END_OF_DAY_SSM - 1;

    /**
     * Private so that instances come only from the factories; it does not check that the payload
     * has the class the type implies, so each factory is responsible for that pairing.
     */
    private ParameterValue(Object value, ParameterValueType type) {
        this.value = value;
        this.type = type;
    }

    /**
     * Make a parameter of type ParameterValueType.QUOTED_STRING from the given String representation. If the
     * val parameter is an empty string, returns a singleton for EMPTY_QUOTED_STRING_PARAM_VALUE.
     *
     * @param val The value of the parameter
     * @return A String ParameterValue.
     */
    public static ParameterValue makeQuotedString(String val) {
        // An empty string reuses one shared instance instead of allocating, while a non-empty
        // string gets a new instance. A null argument throws NullPointerException from isEmpty.
        return val.isEmpty() ? EMPTY_QUOTED_STRING_PARAM_VALUE_INSTANCE :
                new ParameterValue(val, ParameterValueType.QUOTED_STRING);
    }

    /**
     * Make a parameter of type ParameterValueType.UNQUOTED_STRING from the given String representation.
     *
     * @param val The value of the parameter
     * @return A String ParameterValue.
     */
    public static ParameterValue makeUnquotedString(String val) {
        // Unlike makeQuotedString there is no shared instance for the empty string, so every call
        // allocates.
        return new ParameterValue(val, ParameterValueType.UNQUOTED_STRING);
    }

    /**
     * Make a parameter of type ParameterValueType.DOUBLE from the given double number.
     *
     * @param val The value of the parameter
     * @return A double ParameterValue.
     */
    public static ParameterValue makeDouble(double val) {
        return new ParameterValue(val, ParameterValueType.DOUBLE);
    }

    /**
     * Make a parameter of type ParameterValueType.LONG_INT from the given long number.
     *
     * @param val The value of the parameter
     * @return A long ParameterValue.
     */
    public static ParameterValue makeLong(long val) {
        return new ParameterValue(val, ParameterValueType.LONG_INT);
    }

    /**
     * Makes a bool type parameter value object from the given bool number. The returned parameter object is a
     * singleton for the given bool value, so a new object is not made every time this method is called.
     *
     * @param val The bool value for the parameter value
     * @return A bool ParameterValue.
     */
    public static ParameterValue makeBoolean(boolean val) {
        // Both results are shared BIT_STRING_1_BIT instances holding a Boolean, so two calls with
        // the same argument return the identical object.
        return val ? BOOLEAN_TRUE_VALUE_INSTANCE : BOOLEAN_FALSE_VALUE_INSTANCE;
    }

    /**
     * Make a parameter of type ParameterValueType.DATE_TIME from the given LocalDateTime value.
     *
     * @param val The value of the parameter
     * @return A date time parameter.
     */
    public static ParameterValue makeDateTime(LocalDateTime val) {
        // A null argument yields the shared DATE_TIME instance with a null payload, which prints
        // as the null date-time string and is not reported by isNull.
        return val == null ? NULL_DATE_TIME_PARAM_VALUE_INSTANCE : new ParameterValue(val, ParameterValueType.DATE_TIME);
    }

    /**
     * Makes a parameter from an integer number of milliseconds since midnight.
     *
     * @param millisecondsSinceMidnight Number of milliseconds since the previous midnight.
     * @return A "Time of Day" parameter, containing the number of seconds since midnight.
     */
    public static ParameterValue makeTimeOfDayFromMilliseconds(int millisecondsSinceMidnight) {
        // Integer division drops the millisecond remainder, so 1999 ms becomes 1 s before the
        // end-of-day clamp runs.
        return makeTimeOfDayFromSeconds(millisecondsSinceMidnight / 1000);
    }

    /**
     * Makes a parameter from an integer number of seconds since midnight.
     *
     * @param secondsSinceMidnight Number of seconds since the previous midnight.
     * @return A "Time of Day" parameter, containing the number of seconds since midnight.
     */
    public static ParameterValue makeTimeOfDayFromSeconds(int secondsSinceMidnight) {
        // Clamps the last second of the day and any larger count to 86400, so 86399 and 90000 both
        // become end of day; counts below 86399, negatives included, pass through unchanged.
        if (secondsSinceMidnight >= LAST_SECOND_OF_DAY) {
            secondsSinceMidnight = END_OF_DAY_SSM;
        }
        // The case labels are the compile-time constants 0 and 86400, each mapped to a shared
        // instance; every other count gets a new instance with a boxed Integer.
        switch (secondsSinceMidnight) {
            case START_OF_DAY_SSM:
                return START_OF_DAY_PARAM_VALUE_INSTANCE;
            case END_OF_DAY_SSM:
                return END_OF_DAY_PARAM_VALUE_INSTANCE;
            default:
                return new ParameterValue(secondsSinceMidnight, ParameterValueType.TIME_OF_DAY);
        }
    }

    /**
     * Get an INV parameter value. This method returns a singleton parameter to avoid unnecessary object creations.
     *
     * @return An "invalid" parameter value.
     */
    public static ParameterValue makeInvalid() {
        // Always the same instance, whose payload is INVALID_PARAMETER_STRING, the text
        // toTextCommsString prints for it.
        return INV_PARAM_VALUE_INSTANCE;
    }

    /**
     * Get a NULL parameter value. This method returns a singleton parameter to avoid unnecessary object creations.
     *
     * @return A "null" parameter value.
     */
    public static ParameterValue makeNull() {
        // Always the same instance, holding NULL_PARAMETER_VALUE_STRING as its payload for
        // printing.
        return NULL_PARAM_VALUE_INSTANCE;
    }

    /**
     * Make a generic array parameter.
     *
     * @param parameterArray The array.
     * @return An "array" parameter value.
     */
    public static ParameterValue makeParameterArray(ParameterValue[] parameterArray) {
        // The outer array is copied so later writes into the caller's array do not change this
        // value; the elements themselves are shared, and null elements are kept. A null argument
        // throws NullPointerException when its length is read.
        ParameterValue[] copy = new ParameterValue[parameterArray.length];
        System.arraycopy(parameterArray, 0, copy, 0, parameterArray.length);
        return new ParameterValue(copy, ParameterValueType.ARRAY);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 2 bits. Any bits
     * in val beyond the first 2 will be ignored.
     *
     * @param bits The value of the bitstring in the least significant bits
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeBitString2(int bits) {
        // Masking keeps the two low bits, so 6 (binary 110) is stored as 2 and 7 as 3.
        return new ParameterValue(bits & 0b11, ParameterValueType.BIT_STRING_2_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 3 bits. Any bits
     * in val beyond the first 3 will be ignored.
     *
     * @param bits The value of the bitstring in the least significant bits
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeBitString3(int bits) {
        return new ParameterValue(bits & 0b111, ParameterValueType.BIT_STRING_3_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 4 bits. Any bits
     * in val beyond the first 4 will be ignored.
     *
     * @param bits The value of the bitstring in the least significant bits
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeBitString4(int bits) {
        return new ParameterValue(bits & 0b1111, ParameterValueType.BIT_STRING_4_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 5 bits. Any bits
     * in val beyond the first 5 will be ignored.
     *
     * @param bits The value of the bitstring in the least significant bits
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeBitString5(int bits) {
        return new ParameterValue(bits & 0b11111, ParameterValueType.BIT_STRING_5_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 6 bits. Any bits
     * in val beyond the first 6 will be ignored.
     *
     * @param bits The value of the bitstring in the least significant bits
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeBitString6(int bits) {
        return new ParameterValue(bits & 0b111111, ParameterValueType.BIT_STRING_6_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 7 bits. Any bits
     * in val beyond the first 7 will be ignored.
     *
     * @param bits The value of the bitstring in the least significant bits
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeBitString7(int bits) {
        return new ParameterValue(bits & 0b1111111, ParameterValueType.BIT_STRING_7_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 8 bits. Any bits
     * in val beyond the first 8 will be ignored.
     *
     * @param bits The value of the bitstring in the least significant bits
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeBitString8(int bits) {
        // 0xFF keeps the whole low byte, so 0x1FF is stored as 255 and a negative input such as -1
        // also becomes 255.
        return new ParameterValue(bits & 0b11111111, ParameterValueType.BIT_STRING_8_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 2 bits.
     *
     * @param bits    The value of the bitstring in the least significant bits
     * @param bitmask A mask for the value, stored shifted left by 8 bits.
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeMaskedBitString2(int bits, int bitmask) {
        // The value goes in bits 0 to 1 and the mask, cut to the same width, is shifted into bits
        // 8 to 9; the ranges never overlap, so the addition acts like a bitwise OR. For bits 3 and
        // bitmask 1 the payload is 3 + (1 << 8) = 259.
        return new ParameterValue((bits & 0b11) + ((bitmask & 0b11) << 8), ParameterValueType.BIT_STRING_2_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 3 bits.
     *
     * @param bits    The value of the bitstring in the least significant bits
     * @param bitmask A mask for the value, stored shifted left by 8 bits.
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeMaskedBitString3(int bits, int bitmask) {
        // Bits 5 (binary 101) and bitmask 3 (binary 011) give 5 + (3 << 8) = 773; toByte later
        // recovers 5 by keeping only the low byte.
        return new ParameterValue((bits & 0b111) + ((bitmask & 0b111) << 8), ParameterValueType.BIT_STRING_3_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 4 bits.
     *
     * @param bits    The value of the bitstring in the least significant bits
     * @param bitmask A mask for the value, stored shifted left by 8 bits.
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeMaskedBitString4(int bits, int bitmask) {
        return new ParameterValue((bits & 0b1111) + ((bitmask & 0b1111) << 8), ParameterValueType.BIT_STRING_4_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 5 bits.
     *
     * @param bits    The value of the bitstring in the least significant bits
     * @param bitmask A mask for the value, stored shifted left by 8 bits.
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeMaskedBitString5(int bits, int bitmask) {
        return new ParameterValue((bits & 0b11111) + ((bitmask & 0b11111) << 8), ParameterValueType.BIT_STRING_5_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 6 bits.
     *
     * @param bits    The value of the bitstring in the least significant bits
     * @param bitmask A mask for the value, stored shifted left by 8 bits.
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeMaskedBitString6(int bits, int bitmask) {
        return new ParameterValue((bits & 0b111111) + ((bitmask & 0b111111) << 8), ParameterValueType.BIT_STRING_6_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 7 bits.
     *
     * @param bits    The value of the bitstring in the least significant bits
     * @param bitmask A mask for the value, stored shifted left by 8 bits.
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeMaskedBitString7(int bits, int bitmask) {
        return new ParameterValue((bits & 0b1111111) + ((bitmask & 0b1111111) << 8), ParameterValueType.BIT_STRING_7_BITS);
    }

    /**
     * Make a bit string parameter value, with size corresponding to the number of bits in val, up to 8 bits.
     *
     * @param bits    The value of the bitstring in the least significant bits
     * @param bitmask A mask for the value, stored shifted left by 8 bits.
     * @return The resulting bit string parameter.
     */
    public static ParameterValue makeMaskedBitString8(int bits, int bitmask) {
        // With all 8 bits the value fills bits 0 to 7 and the mask bits 8 to 15, so bits 0x12 and
        // bitmask 0xFF give 0x12 + 0xFF00 = 0xFF12.
        return new ParameterValue((bits & 255) + ((bitmask & 255) << 8), ParameterValueType.BIT_STRING_8_BITS);
    }

    /**
     * Explicitly cast a ParameterValue object to a bool.
     *
     * @param value The ParameterValue to cast to bool.
     * @return The bool representation of the given ParameterValue.
     */
    public static boolean toBoolean(ParameterValue value) {
        //Cheap compare of types before checking for final values.
        if (value.type == ParameterValueType.BIT_STRING_1_BIT) {
            // A 1-bit string may hold an Integer, whose lowest bit decides the result (3 gives
            // true, 2 gives false), or the Boolean that makeBoolean stores.
            if (value.value instanceof Integer) {
                return ((Integer) value.value & 1) == 1;
            } else {
                return (boolean) value.value;
            }
        } else if (value.type == ParameterValueType.LONG_INT) {
            // Only 0 and 1 convert; any other long, such as 2, falls through to the exception.
            long v = (long) value.value;
            if (v == 0) {
                return false;
            } else if (v == 1) {
                return true;
            }
        } else if (value.type == ParameterValueType.DOUBLE) {
            double d = (double) value.value;
            // Doubles within 0.001 of 1.0 or 100.0 read as true and within 0.001 of 0.0 as false,
            // so 99.9995 gives true while 0.5 falls through to the exception.
            if (doubleEquals(d, 1.0) || doubleEquals(d, 100.0)) {
                return true;
            } else if (doubleEquals(d, 0.0)) {
                return false;
            }
        }
        // Reached for every other type and for numeric values outside the accepted ones.
        throw new InvalidCastException("Parameter value cannot be cast to a bool");
    }

    /**
     * Explicitly cast a ParameterValue object to a long integer. Will only succeed if the underlying value of
     * the ParameterValue is type long.
     *
     * @param value The ParameterValue to cast to long.
     * @return The long representation of the given ParameterValue.
     */
    public static long toLong(ParameterValue value) {
        // A DOUBLE is rejected even when it holds a whole number such as 2.0; only LONG_INT
        // succeeds.
        switch (value.type) {
            case LONG_INT:
                return (long) value.value;
            default:
                throw new InvalidCastException("Parameter value cannot be cast to a long");
        }
    }

    /**
     * Explicitly cast a ParameterValue object to an int. Some possible loss of data may occur.
     *
     * @param value The ParameterValue to cast to integer.
     * @return The integer representation of the given ParameterValue. Long values are truncated to their low 32 bits.
     */
    public static int toInt(ParameterValue value) {
        // A LONG_INT keeps its low 32 bits, so 0x1_0000_0005L becomes 5, while bit strings and
        // times of day unbox their stored Integer; for a masked bit string the result still
        // includes the mask held in bits 8 and up.
        switch (value.type) {
            case LONG_INT:
                //Cast the value of the internal long value to an int
                return (int) ((long) value.value);
            case BIT_STRING_1_BIT:
            case BIT_STRING_2_BITS:
            case BIT_STRING_3_BITS:
            case BIT_STRING_4_BITS:
            case BIT_STRING_5_BITS:
            case BIT_STRING_6_BITS:
            case BIT_STRING_7_BITS:
            case BIT_STRING_8_BITS:
            case TIME_OF_DAY:
                //Cast the value of the internal integer value to an int
                return intPayload(value.value);
            default:
                throw new InvalidCastException("Parameter value cannot be cast to an int");
        }
    }

    /**
     * Explicitly cast a ParameterValue object to a short. Some possible loss of data may occur.
     *
     * @param value The ParameterValue to cast to short.
     * @return The short integer representation of the given ParameterValue, truncated to its low 16 bits.
     */
    public static short toShort(ParameterValue value) {
        // Narrowing keeps the low 16 bits of either payload, so a long of 70000 becomes 70000 -
        // 65536 = 4464 and the end-of-day time 86400 becomes 86400 - 65536 = 20864.
        switch (value.type) {
            case LONG_INT:
                return (short) ((long) value.value);
            case BIT_STRING_1_BIT:
            case BIT_STRING_2_BITS:
            case BIT_STRING_3_BITS:
            case BIT_STRING_4_BITS:
            case BIT_STRING_5_BITS:
            case BIT_STRING_6_BITS:
            case BIT_STRING_7_BITS:
            case BIT_STRING_8_BITS:
            case TIME_OF_DAY:
                //Cast the value of the internal integer value to a short
                return (short) intPayload(value.value);
            default:
                throw new InvalidCastException("Parameter value cannot be cast to a short");
        }
    }

    /**
     * Explicitly cast a bit string ParameterValue object to a byte, keeping the low 8 bits.
     *
     * @param value The ParameterValue to cast to byte.
     * @return The byte representation of the given ParameterValue.
     */
    public static byte toByte(ParameterValue value) {
        switch (value.type) {
            case BIT_STRING_1_BIT:
            case BIT_STRING_2_BITS:
            case BIT_STRING_3_BITS:
            case BIT_STRING_4_BITS:
            case BIT_STRING_5_BITS:
            case BIT_STRING_6_BITS:
            case BIT_STRING_7_BITS:
            case BIT_STRING_8_BITS:
                // The & 255 strips any mask stored in bits 8 and up, so a masked payload of 773
                // yields 5; an 8-bit value of 200 becomes the signed byte -56.
                return (byte) (intPayload(value.value) & 255);
            default:
                throw new InvalidCastException("Parameter value cannot be cast to a byte");
        }
    }

    /**
     * Reads an Integer payload, or a Boolean payload as 1 for true and 0 for false.
     */
    private static int intPayload(Object payload) {
        if (payload instanceof Boolean) {
            return (Boolean) payload ? 1 : 0;
        }
        return (int) payload;
    }

    /**
     * Explicitly cast a ParameterValue object to a double.
     *
     * @param value The ParameterValue to cast to double.
     * @return The underlying double or long value of the given ParameterValue as a double.
     */
    public static double toDouble(ParameterValue value) {
        switch (value.type) {
            case LONG_INT:
                // The Long is widened to double, so longs beyond 2^53 in magnitude may lose their
                // lowest digits.
                return ((Long) value.value).doubleValue();
            case DOUBLE:
                return (double) value.value;
            default:
                throw new InvalidCastException("Parameter value cannot be cast to a double");
        }
    }

    /**
     * Explicitly cast a ParameterValue object to a string.
     *
     * @param value The ParameterValue to cast to String.
     * @return The underlying String value of the given ParameterValue.
     */
    public static String toString(ParameterValue value) {
        // Returns the raw text, without the quote marks that toTextCommsString adds for
        // QUOTED_STRING.
        switch (value.type) {
            case QUOTED_STRING:
            case UNQUOTED_STRING:
                return (String) value.value;
            default:
                throw new InvalidCastException("Parameter value cannot be cast to a string");
        }
    }

    /**
     * Explicitly cast a ParameterValue object to a LocalDateTime.
     *
     * @param value The ParameterValue to cast to LocalDateTime.
     * @return The time stamp pointed to by the given parameter value object.
     */
    public static LocalDateTime toLocalDateTime(ParameterValue value) {
        if (value.type == ParameterValueType.DATE_TIME) {
            // For the shared null date-time instance this returns null rather than throwing.
            return (LocalDateTime) value.value;
        } else {
            throw new InvalidCastException("Parameter value cannot be cast to a LocalDateTime");
        }
    }

    /**
     * Cast a ParameterValue object to a ParameterValue array.
     *
     * @param value The ParameterValue to cast to ParameterValue[].
     * @return The underlying ParameterValue array stored by the given ParameterValue object.
     */
    public static ParameterValue[] toParameterValueArray(ParameterValue value) {
        // Every other type throws, including NULL and INVALID values.
        if (value.type == ParameterValueType.ARRAY) {
            return (ParameterValue[]) value.value;
        } else {
            throw new InvalidCastException("Parameter value cannot be cast to a ParameterValue[]");
        }
    }

    /**
     * Transform the value of this ParameterValue into a textual representation suitable for use over text comms,
     * using the default precision for double values.
     *
     * @return A textual representation of the value of this ParameterValue object.
     */
    public String toTextCommsString() {
        // Passes DEFAULT_PRECISION, so doubles print with two decimal places.
        return toTextCommsString(DEFAULT_PRECISION);
    }

    /**
     * Transform the value of this ParameterValue into a textual representation suitable for use over text comms.
     *
     * @param precision Number of decimal places for double values.
     * @return A textual representation of the value of this ParameterValue object.
     */
    public String toTextCommsString(int precision) {
        // Each case casts the payload to the class its factory stored, so a payload of another
        // class would throw ClassCastException here.
        switch (type) {
            case BIT_STRING_1_BIT:
                // A 1-bit string prints as BINARY_TRUE_STRING or BINARY_FALSE_STRING.
                return (boolean) value ?
                        ParserConstants.BINARY_TRUE_STRING :
                        ParserConstants.BINARY_FALSE_STRING;
            case BIT_STRING_2_BITS:
            case BIT_STRING_3_BITS:
            case BIT_STRING_4_BITS:
            case BIT_STRING_5_BITS:
            case BIT_STRING_6_BITS:
            case BIT_STRING_7_BITS:
            case BIT_STRING_8_BITS:
                // The whole stored int, including any mask in bits 8 and up, goes to the helper
                // together with the type that fixes the bit count.
                return ParamValueHelper.intToBitString((int) value, type);
            case TIME_OF_DAY:
                // The seconds count, which is 86400 for the end-of-day instance, is turned into
                // text by the helper.
                return ParamValueHelper.secondsSinceMidnightToTimeString((int) value);
            case DOUBLE:
                double d = (double) value;
                // A new formatter is built on each call; precision 2 turns 2.5 into 2.50,
                // precision 0 turns 7.0 into 7, and a negative precision throws
                // IllegalArgumentException.
                return makeDecimalFormatForPrecision(precision).format(d);
            // The quote character is written on both sides, so abc prints with quote marks around
            // it and the shared empty instance prints as just two quote marks.
            case QUOTED_STRING:
                //Add the quote marks and return
                return ParserConstants.QUOTED_STRING_CHAR + value.toString() + ParserConstants.QUOTED_STRING_CHAR;
            case UNQUOTED_STRING:
                return value.toString();
            case DATE_TIME:
                //Handle the zero date time which may occur
                LocalDateTime d1 = (LocalDateTime) value;
                // The shared null date-time instance prints as NULL_DATE_TIME_STRING; any other
                // value uses the ISO date-time layout, which for a LocalDateTime carries no offset
                // or zone.
                return d1 != null ?
                        d1.format(DateTimeFormatter.ISO_DATE_TIME) :
                        ParserConstants.NULL_DATE_TIME_STRING;
            case ARRAY:
                //Do array object stuff
                var sb = new StringBuilder();
                // The helper writes the brackets, elements and separators into the builder,
                // passing precision down so doubles inside nested arrays use it too.
                getParamArrayTextCommsString((ParameterValue[]) value, sb, precision);
                return sb.toString();
            // LONG_INT, NULL and INVALID arrive here: a long prints in plain decimal such as -42,
            // and the NULL and INVALID instances print their stored nul and inv strings.
            default:
                //Other cases just return the value.
                return value.toString();
        }
    }

    /**
     * Builds a formatter that ignores the default locale: English symbols with '.', '-' and '0'
     * pinned, no grouping, no prefix or suffix except the minus sign, and exactly the requested
     * number of fraction digits.
     */
    private static DecimalFormat makeDecimalFormatForPrecision(int decimalPlaces) {
        // Checked first so that a negative fraction-digit count never reaches the setters below.
        if (decimalPlaces < 0) {
            throw new IllegalArgumentException("Negative precision: " + decimalPlaces);
        }
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        symbols.setDecimalSeparator('.');
        symbols.setMinusSign('-');
        symbols.setZeroDigit('0');
        // NumberFormat.getInstance for English returns a DecimalFormat, and the cast is needed to
        // reach the affix and symbol setters.
        DecimalFormat fmt = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
        // Without this, 1234.5 would print as 1,234.50 instead of 1234.50.
        fmt.setGroupingUsed(false);
        fmt.setDecimalFormatSymbols(symbols);
        fmt.setPositivePrefix("");
        fmt.setNegativePrefix("-");
        fmt.setNegativeSuffix("");
        fmt.setPositiveSuffix("");
        // Equal minimum and maximum give a fixed number of decimals, so trailing zeros are kept
        // and extra digits are rounded away; with 0 no decimal point is written.
        fmt.setMinimumFractionDigits(decimalPlaces);
        fmt.setMaximumFractionDigits(decimalPlaces);
        return fmt;
    }

    /**
     * Private text comms string method for parameter arrays.
     *
     * @param val           The object contained in a parameter array.
     * @param sb            The string builder to append to
     * @param stringPrecision The number of decimal places for double values.
     */
    private static void getParamArrayTextCommsString(ParameterValue[] val, StringBuilder sb, int stringPrecision) {
        //Open the array
        sb.append(ParserConstants.PARAM_ARRAY_OPEN_CHAR);

        //Loop through all the elements of the array
        for (int i = 0; i < val.length; i++) {
            //Resolve if the object is in or out of the next level of array.
            if (val[i] != null) {
                // Non-array elements use their own text form, and nested arrays recurse into this
                // method so their brackets go into the same builder. A null element writes nothing
                // and leaves an empty slot, so the elements long 1, null and an array holding
                // quoted a give [1;;["a"]].
                if (val[i].type != ParameterValueType.ARRAY) {
                    sb.append(val[i].toTextCommsString(stringPrecision));
                } else {
                    getParamArrayTextCommsString((ParameterValue[]) val[i].value, sb, stringPrecision);
                }
            }

            //Add a separator char if it is not the last element in the array
            if (i < val.length - 1) {
                // Separators go between elements only, so an empty array prints as [] and a
                // one-element array has none.
                sb.append(ParserConstants.PARAM_ARRAY_SEPERATOR_CHAR);
            }
        }

        //Close the array
        sb.append(ParserConstants.PARAM_ARRAY_CLOSE_CHAR);
    }

    /**
     * Get the text comms representation of this parameter.
     */
    @Override
    public String toString() {
        // Renders with the default precision, so doubles appear with two decimal places.
        return toTextCommsString();
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     * <p>
     * The <code>equals</code> method implements an equivalence relation
     * on non-null objects:
     * <ul>
     * <li>It is <i>reflexive</i>: for any non-null reference value
     *     <code>x</code>, <code>x.equals(x)</code> should return
     *     <code>true</code>.
     * <li>It is <i>symmetric</i>: for any non-null reference values
     *     <code>x</code> and <code>y</code>, <code>x.equals(y)</code>
     *     should return <code>true</code> if and only if
     *     <code>y.equals(x)</code> returns <code>true</code>.
     * <li>It is <i>transitive</i>: for any non-null reference values
     *     <code>x</code>, <code>y</code>, and <code>z</code>, if
     *     <code>x.equals(y)</code> returns <code>true</code> and
     *     <code>y.equals(z)</code> returns <code>true</code>, then
     *     <code>x.equals(z)</code> should return <code>true</code>.
     * <li>It is <i>consistent</i>: for any non-null reference values
     *     <code>x</code> and <code>y</code>, multiple invocations of
     *     <tt>x.equals(y)</tt> consistently return <code>true</code>
     *     or consistently return <code>false</code>, provided no
     *     information used in <code>equals</code> comparisons on the
     *     objects is modified.
     * <li>For any non-null reference value <code>x</code>,
     *     <code>x.equals(null)</code> should return <code>false</code>.
     * </ul>
     *
     * @param obj the reference object with which to compare.
     * @return <code>true</code> if this object is the same as the obj
     * argument; <code>false</code> otherwise.
     * @see #hashCode()
     */
    @Override
    public boolean equals(Object obj) {
        // Null, same-reference and class checks come first; only another ParameterValue reaches
        // the member comparison.
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (!(obj instanceof ParameterValue)) {
            return false;
        }

        return compareMembersForEquality((ParameterValue) obj);
    }

    /**
     * Return the hashcode of the object. This is the hashcode of the parameter value.
     *
     * @return The hashcode of the given parameter value
     */
    @Override
    public int hashCode() {
        // Doubles hash by type only, since equal doubles may differ slightly; arrays hash their
        // elements; other payloads hash directly, and a null payload hashes to 0.
        if (type == ParameterValueType.DOUBLE) {
            return type.hashCode();
        }
        return type == ParameterValueType.ARRAY ? Arrays.hashCode((ParameterValue[]) value) : Objects.hashCode(value);
    }

    /**
     * Private method to compare parameter values for equality. Both values must have the same type; doubles are
     * compared with a small tolerance and arrays are compared element by element.
     *
     * @param other The parameter value to compare to.
     * @return True if the internal data in the parameter value compares equals, otherwise false.
     */
    private boolean compareMembersForEquality(ParameterValue other) {
        // Different types never compare equal, so LONG_INT 1 and DOUBLE 1.0 differ even though
        // both convert to 1.0.
        if (this.type == other.type) {
            if (this.type != ParameterValueType.ARRAY) {
                // Doubles go through the tolerance in doubleEquals; every other non-array payload
                // uses its own equals, so strings and date-times compare by value.
                if (this.type == ParameterValueType.DOUBLE) {
                    //Doubles require a specific comparison
                    return this.doubleEquals((double) other.value);
                }
                //Simple objects, which will the work properly with .equals method
                return Objects.equals(this.value, other.value);
            } else {
                //Perform a deep equality on the array
                return compareParameterArrayEquality(other, value);
            }
        } else {
            return false;
        }
    }

    /**
     * Precondition: this value's type is DOUBLE, since the payload is cast straight to double.
     */
    private boolean doubleEquals(double other) {
        double thisDouble = (double) value;
        return doubleEquals(thisDouble, other);
    }

    /**
     * Infinities must match exactly, NaN matches only NaN, and finite values match when at most
     * 0.001 apart: 1.0 and 1.0005 are equal, 1.0 and 1.002 are not. A finite a against an infinite
     * or NaN b gives an infinite or NaN difference, which fails the final test.
     */
    private static boolean doubleEquals(double a, double b) {
        //Infinities only equal the same infinity
        if (Double.compare(a, Double.POSITIVE_INFINITY) == 0) {
            return Double.compare(b, Double.POSITIVE_INFINITY) == 0;
        }
        if (Double.compare(a, Double.NEGATIVE_INFINITY) == 0) {
            return Double.compare(b, Double.NEGATIVE_INFINITY) == 0;
        }
        //NaN is treated as equal to NaN
        if (Double.isNaN(a)) {
            return Double.isNaN(b);
        }
        final double DELTA = 0.001;
        return Math.abs(a - b) <= DELTA;
    }

    /**
     * Arrays match only when their lengths agree and each pair of elements is equal by
     * ParameterValue.equals, which recurses into nested arrays; two nulls at the same index count
     * as equal, a null against a non-null does not.
     */
    private static boolean compareParameterArrayEquality(ParameterValue other, Object value) {
        ParameterValue[] thisArray = (ParameterValue[]) value;
        ParameterValue[] otherArray = (ParameterValue[]) other.value;
        if (thisArray.length == otherArray.length) {
            for (int i = 0; i < thisArray.length; i++) {
                //Handle the case where the array element stored is null
                if (thisArray[i] == null && otherArray[i] != null ||
                        otherArray[i] == null && thisArray[i] != null) {
                    return false;
                }
                if (!Objects.equals(thisArray[i], otherArray[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return The value of the parameter.
     */
    public Object getValue() {
        // Returns the payload as stored; its class follows the type as set out on the value field.
        return value;
    }

    /**
     * @return The type of the parameter.
     */
    public ParameterValueType getType() {
        return type;
    }

    /**
     * @return True if this parameter is the "invalid" parameter, otherwise false.
     */
    public boolean isInvalid() {
        // Tests the type, so only the shared invalid instance answers true.
        return this.type == ParameterValueType.INVALID;
    }

    /**
     * @return True if this parameter is the "null" parameter, otherwise false.
     */
    public boolean isNull() {
        // Tests the type, so the null date-time instance, whose type is DATE_TIME, is not reported
        // as null.
        return this.type == ParameterValueType.NULL;
    }

    /**
     * @return True if this parameter is an array (valued) parameter, otherwise false.
     */
    public boolean isArray() {
        // True for every value built by makeParameterArray, including an empty one.
        return this.type == ParameterValueType.ARRAY;
    }


    /**
     * Seconds that one unit in each digit position of an HH:MM:SS time is worth.
     */
    protected static final int TEN_HOURS_SSM = 60 * 60 * 10, ONE_HOUR_SSM = 60 * 60;
    protected static final int TEN_MINUTES_SSM = 60 * 10, ONE_MINUTE_SSM = 60;
    protected static final int TEN_SECONDS_SSM = 10, ONE_SECOND_SSM = 1;

    /**
     * Weight of each of the six digits of HH:MM:SS with the colons left out, so summing digit
     * times weight for 12:34:56 gives 1×36000 + 2×3600 + 3×600 + 4×60 + 5×10 + 6 = 45296 seconds.
     */
    protected static final int[] TIME_STRING_MULTIPLIERS = {
            //0th digit in HH:MM:SS (tens of hours)
            TEN_HOURS_SSM,
            //Digit 1 of HH:MM:SS (hours)
            ONE_HOUR_SSM,
            //Digit 2 of HH:MM:SS (tens of minutes)
            TEN_MINUTES_SSM,
            //Digit 3 of HH:MM:SS (minutes)
            ONE_MINUTE_SSM,
            //Digit 4 of HH:MM:SS (tens of seconds)
            TEN_SECONDS_SSM,
            //Digit 5 of HH:MM:SS (seconds)
            ONE_SECOND_SSM
    };

    /**
     * These shared instances are created during class initialization, and the factories hand them
     * out so each common value reuses one object.
     */
    private static final ParameterValue BOOLEAN_TRUE_VALUE_INSTANCE =
            new ParameterValue(true, ParameterValueType.BIT_STRING_1_BIT);
    private static final ParameterValue BOOLEAN_FALSE_VALUE_INSTANCE =
            new ParameterValue(false, ParameterValueType.BIT_STRING_1_BIT);
    /**
     * The payload is the text printed for this value, so toTextCommsString needs no special case
     * for NULL or INVALID.
     */
    private static final ParameterValue NULL_PARAM_VALUE_INSTANCE =
            new ParameterValue(ParserConstants.NULL_PARAMETER_VALUE_STRING, ParameterValueType.NULL);
    private static final ParameterValue INV_PARAM_VALUE_INSTANCE =
            new ParameterValue(ParserConstants.INVALID_PARAMETER_STRING, ParameterValueType.INVALID);
    /**
     * Shared time-of-day instances for 0 and 86400, returned by makeTimeOfDayFromSeconds for those
     * counts.
     */
    private static final ParameterValue START_OF_DAY_PARAM_VALUE_INSTANCE =
            new ParameterValue(START_OF_DAY_SSM, ParameterValueType.TIME_OF_DAY);
    private static final ParameterValue END_OF_DAY_PARAM_VALUE_INSTANCE = new ParameterValue(END_OF_DAY_SSM, ParameterValueType.TIME_OF_DAY);

    /**
     * DATE_TIME type with a null payload; toLocalDateTime returns null for it and its text form is
     * NULL_DATE_TIME_STRING.
     */
    private static final ParameterValue NULL_DATE_TIME_PARAM_VALUE_INSTANCE =
            new ParameterValue(null, ParameterValueType.DATE_TIME);

    /**
     * Shared empty quoted string returned by makeQuotedString for an empty argument.
     */
    private static final ParameterValue EMPTY_QUOTED_STRING_PARAM_VALUE_INSTANCE =
            new ParameterValue("", ParameterValueType.QUOTED_STRING);
}
