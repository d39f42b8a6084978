/*
 * Stateless parsing helpers for response datafields. They split comma-separated key=value text
 * into a sorted map, test bits in a hex-encoded network map, check strings for ASCII digits or hex
 * characters, and recognise overview comms messages by their tags. Key/value failures are reported
 * through GenericParsingException; the other helpers return booleans or let runtime exceptions
 * from malformed input pass through.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;

import java.util.TreeMap;

/**
 * Utility class for storing miscellaneous parsing algorithms.
 */
public final class CoreParsingUtils {

    /**
     * A constant for an empty string array so that null is not constantly being
     * returned.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Static util class, should never be instantiated.
     */
    private CoreParsingUtils() {

    }

    /**
     * Basic key value pair algorithm, will put them into a Treemap for further
     * processing.
     *
     * @param msgDatafield
     *            A datafield that has key value pairs.
     * @return A map with the keys and values.
     * @throws GenericParsingException
     *             Any parsing problem.
     */
    protected static TreeMap<String, String> getKeyValuePairs(
            final String msgDatafield) throws GenericParsingException {
        // String.split drops trailing empty strings, so "a=1,b," yields the fields "a=1" and "b";
        // an empty input yields one empty field.
        final String[] rawDataFields = msgDatafield.split(",");
        final TreeMap<String, String> dataFields = new TreeMap<String, String>();
        for (final String df : rawDataFields) {
            // "a=1=2" splits into three parts and is rejected; "=5" gives an empty key with value
            // "5".
            final String[] dataPair = df.split("=");
            switch (dataPair.length) {
            // A field that is only "=" splits into no parts at all.
            case 0:
                throw new GenericParsingException("No data found to process");
            case 1:
                // A bare key, or "k=" whose empty value is dropped by split, maps to the empty
                // string; an empty field maps "" to "".
                dataFields.put(dataPair[0], "".intern());
                break;
            case 2:
                // A repeated key overwrites the earlier value, so the last occurrence wins.
                dataFields.put(dataPair[0], dataPair[1]);
                break;
            default:
                throw new GenericParsingException("Unexpected number of fields "
                        + dataPair.length + " using delimiter '=' in the string \""
                        + df + "\"");
            }
        }
        return dataFields;
    }

    /**
     * The common mnemonic used in responses to discover if another address is
     * within a map. In a map, each two hex digits represents eight objects. An
     * object is given a permanent position starting from zero so, for example,
     * if object 3 and object 12 are present, the map will have the bytes "08"
     * and then "10".
     *
     * @param address The address to be searched for in the map in question.
     * @param networkMapString The network map represented in a hexadecmial string.
     * @return If the map contains the index.
     */
    public static boolean isAddressInMap(final int address, final String networkMapString) {
        // Each byte is two chars in length
        final int pairStartIdx =  2 * (address / 8);
        // If the target bit is 3 then when shifted the value should be 8 and so on.
        final int bitReq = 0x01 << (address % 8);
        // For address 12, the pair starts at char 2 and the mask is 0x10, so the map "0810" gives
        // 0x10 & 0x10 and returns true. A map too short for the address throws
        // StringIndexOutOfBoundsException, and non-hex chars throw NumberFormatException.
        return (Integer.parseInt(
                networkMapString.substring(pairStartIdx, pairStartIdx + 2), 16) & bitReq) != 0;
    }

    /**
     * Check if a string is made up of ASCII numbers.
     *
     * @param string
     *            The string to validate.
     * @return If it has only ASCII numbers.
     */
    public static boolean isOnlyAsciiNumbers(final String string) {
        // Non-ASCII chars encode to UTF-8 bytes that are negative as Java bytes, so they fail the
        // range test. An empty string returns true.
        for (byte b : string.getBytes(TrendUtil.CHARSET_UTF_8)) {
            if (b < (byte) '0' || b > (byte) '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if a string is made up of ASCII hex chars.
     * @param string
     *            The string to validate.
     * @return If it has only ASCII hex characters.
     */
    public static boolean isOnlyAsciiHex(final String string) {
        // Each UTF-8 byte is checked with TrendUtil.isHexValue; an empty string returns true.
        for (byte b : string.getBytes(TrendUtil.CHARSET_UTF_8)) {
            if (!TrendUtil.isHexValue(b)) {
                return false;
            }
        }
        return true;
    }

    /** A generic exception that can be thrown. */
    protected static class GenericParsingException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Constructor for a GenericParsingException.
         *
         * @param msg
         *            The problem that occurred when trying to parse something.
         */
        public GenericParsingException(final String msg) {
            // Checked exception, so callers of getKeyValuePairs must handle it.
            super(msg);
        }
    }
    
    /**
     * Checks if the ResponseMessage is an overview comms response by testing
     * that the T1 is 'w', T2 is '0' and T3 is '0'. The highest order bit is
     * masked off before comparing.
     * 
     * @param response The response message to check.
     * @return If the message is for overview comms.
     */
    public static boolean isOverviewComms(final ResponseMessage response) {
        // Masking bit 7 lets tags with the high bit set still match; 0xF7 & 0x7f is 119.
        return ((response.getT1() & 0x7f) == 119)
                && ((response.getT2() & 0x7f) == 48)
                && ((response.getT3() & 0x7f) == 48);
    }

    /**
     * Checks if the RequestMessage is an overview comms request by testing
     * that the T1 is 'w', T2 is '0' and T3 is '0'. The highest order bit is
     * masked off before comparing.
     * 
     * @param request The request message to check.
     * @return If the message is for overview comms.
     */
    public static boolean isOverviewComms(final RequestMessage request) {
        // Same test as the response overload, applied to a request's tags.
        return ((request.getT1() & 0x7f) == 119)
                && ((request.getT2() & 0x7f) == 48)
                && ((request.getT3() & 0x7f) == 48);
    }
}
