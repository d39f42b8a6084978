/*
 * Converts parameter values between Strategy text forms and Java values: HH:MM time strings to
 * seconds since midnight and back, packed bit values to strings of 'I', 'O' and '?', and
 * fixed-layout date/time strings to LocalDateTime. All methods are static and share no state. Time
 * parsing takes its per-digit weights from ParameterValue.TIME_STRING_MULTIPLIERS, and bitstring
 * width comes from the ParameterValueType ordinal.
 */
package com.honeywell.trend.driver.comm.support;

import java.time.DateTimeException;
import java.time.LocalDateTime;

/**
 * Private helper class for converting some values between their command-line string and internal Java
 * representations.
 */
final class ParamValueHelper {

    /** Private constructor to prevent instantiation. */
    private ParamValueHelper() {
    }

    /**
     * Helper routine to convert a Strategy-supplied time string [ HH:MM ] to a seconds since
     * midnight value. Single digit groups followed by a colon are treated as zero-padded, and a
     * space after a digit acts as a separator like a colon.
     *
     * @param val string to convert
     * @return int representing seconds since midnight [ 0... ]
     */
    protected static int timeStringToSecondsSinceMidnight(final String val) {
        int ssm = 0;
        // Each two-character group fills the next two slots, so more than three groups run past
        // the end and throw ArrayIndexOutOfBoundsException.
        final int[] digits = new int[6]; // { h1, h2, m1, m2, s1, s2 }
        int idx = 0;
        char[] chars = val.toCharArray();
        char c1 = Character.UNASSIGNED;
        char c2 = Character.UNASSIGNED;

        for (int i = 0; i < chars.length; ++i) { // Convert to [ h1, h2, m1, m2, s1, s2 ] form
            final char c = chars[i];

            if (isDigit(c)) { // Valid
                if (c1 == Character.UNASSIGNED) {
                    c1 = c;
                } else {
                    c2 = c;
                }
            } else if (c == ' ') { // Valid
                // A space before any digit stands for a leading zero, so " 9:30" reads as "09:30".
                // A space after a digit is rewritten to ':' and i is stepped back so the next pass
                // treats it as a colon. toCharArray returns a new array, so val itself is not
                // changed.
                if (c1 == Character.UNASSIGNED) {
                    c1 = '0';
                } else {
                    chars[i] = ':';
                    i--;
                }
            } else if (c == ':') { // Valid
                if (c2 == Character.UNASSIGNED) {
                    // A one-digit group is right-aligned, so "9:30" stores 0 and 9 here, and 3 and
                    // 0 after the loop.
                    c2 = c1;
                    c1 = '0';
                }

                digits[idx++] = c1 - '0';
                digits[idx++] = c2 - '0';
                c2 = c1 = Character.UNASSIGNED;
            }
        }

        // The final group has no colon after it, so it is stored here. This happens only if both
        // of its characters were seen, so a lone trailing digit is dropped.
        if ((c1 != Character.UNASSIGNED) && (c2 != Character.UNASSIGNED)) {
            digits[idx++] = c1 - '0';
            digits[idx++] = c2 - '0';
        }

        // Slots that were never filled stay zero, so "09:30" counts as 09:30:00.
        for (int i = 0; i < digits.length; ++i) { // Convert [ h1, h2, m1, m2, s1, s2 ] elements to seconds after 00:00
            ssm += digits[i] * ParameterValue.TIME_STRING_MULTIPLIERS[i];
        }

        return ssm;
    }

    /**
     * Helper method - predicate to return TRUE if the specified character is 0-9, FALSE otherwise
     *
     * @param c character to test
     * @return true if char is digit.
     */
    protected static boolean isDigit(final char c) {
        // Accepts ASCII 0-9 only, unlike Character.isDigit, which also accepts other Unicode
        // digits.
        return (c >= '0') && (c <= '9');
    }

    /**
     * Helper routine to convert a seconds since midnight value (0-86400 inclusive) to a formatted
     * time string in the specific format that the Strategy expects a time value assigned to a
     * parameter in a text-format frame.
     *
     * @param ssm seconds since midnight
     * @return String representing Strategy Time As String
     */
    protected static String secondsSinceMidnightToTimeString(final int ssm) {
        switch (ssm) {
            case 0:
                return "00:00";
            case 86400:
                return "24:00";
            default:
                // Seconds are truncated: 45296 gives h = 12 and m = 2096 / 60 = 34, so the result
                // is "12:34" and the leftover 56 seconds are dropped.
                final int h = ssm / 3600;
                final int m = (ssm % 3600) / 60;
                return String.format("%02d:%02d", h, m);
        }

    }

    /**
     * Helper method to convert a raw bitstring value from an outstation into the text
     * representation that it actually represents. The low byte holds the bit values and the
     * second byte marks indeterminate bits, which are shown as '?'.
     *
     * @param bits bits value
     * @param type parameter type
     * @return String representation of bits.
     */
    protected static String intToBitString(final int bits, final ParameterValueType type) {
        // Only ordinals 101 to 108 pass the check below, giving widths of 1 to 8 characters.
        final int nbits = type.getOrdinal() - 100;

        if ((nbits < 1) || (nbits > 8)) {
            throw new IllegalArgumentException("Parameter type is not a bitstring type");
        }

        final char[] bitstr = new char[nbits];
        int b = bits;

        // Bit 0 fills the rightmost character, so the text reads most significant bit first; a
        // 4-bit type with low byte 0x05 gives "OIOI".
        for (int i = nbits - 1; i >= 0; --i) { // Make simple version based on the value's lsb byte
            bitstr[i] = (b & 1) == 1 ? 'I' : 'O';
            b >>= 1;
        }

        // The second byte flags indeterminate positions using the same alignment, so bits 0x0105
        // on a 4-bit type give "OIO?". Mask bits above the width are ignored.
        b = bits >> 8;

        if (b > 0) { // value looks something like {?0100?1?}
            for (int i = nbits - 1; i >= 0; --i) {
                if ((b & 1) == 1) { // replace second byte 1s with ? (indeterminate)
                    bitstr[i] = '?';
                }
                b >>= 1;
            }
        }

        return new String(bitstr);
    }

    /**
     * Converts a Strategy-like string representation of a date/time timestamp into a LocalDateTime
     * instance. '0000-00-00T00:00:00' is the Strategy's "undefined" date/time value, and returns a
     * null. No leniency checking is done, so validity is assumed.
     *
     * @param datestr String to convert
     * @return LocalDateTime instance representation.
     */
    protected static LocalDateTime stringToDateTime(final String datestr) {
        if (datestr.equals("0000-00-00T00:00:00")) {
            return null;
        }

        // Fields are read by fixed position (year 0-3, month 5-6, day 8-9, hour 11-12, minute
        // 14-15, second 17-18), and the separators are never checked. Input shorter than 19
        // characters throws ArrayIndexOutOfBoundsException.
        final char[] str = datestr.toCharArray();
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;

        year += 1000 * (str[0] - '0');
        year += 100 * (str[1] - '0');
        year += 10 * (str[2] - '0');
        year += str[3] - '0';

        month += 10 * (str[5] - '0');
        month += str[6] - '0';

        day += 10 * (str[8] - '0');
        day += str[9] - '0';

        hour += 10 * (str[11] - '0');
        hour += str[12] - '0';

        minute += 10 * (str[14] - '0');
        minute += str[15] - '0';

        second += 10 * (str[17] - '0');
        second += str[18] - '0';

        // Out-of-range fields such as month 13 make LocalDateTime.of throw DateTimeException,
        // which is reported as null, the same as the undefined value.
        try {
            return LocalDateTime.of(year, month, day, hour, minute, second);
        } catch (final DateTimeException ae) {
            return null; // Something went wrong
        }
    }
}
