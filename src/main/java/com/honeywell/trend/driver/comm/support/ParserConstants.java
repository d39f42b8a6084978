/*
 * Collects the single characters and short strings that the text comms parser and ParameterValue's
 * text output use as delimiters, operators and special values. The class only holds constants and
 * cannot be instantiated.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * This is the set of characters used by the parser for Strategy Elements. When new types of data items are
 * defined for the elements then the parser for those items will need to use the characters defined within this class.
 */
public final class ParserConstants {

    //Structural characters around element details
    public static final char STRUCTURED_ELEMENT_OPEN_CHAR = '(';
    public static final char STRUCTURED_ELEMENT_CLOSE_CHAR = ')';

    //Operator characters used within element IDs
    public static final char PARAM_ADDITION_CHAR = '+';
    public static final char PARAM_ASSIGNMENT_CHAR = '=';
    public static final char PARAM_LESS_THAN_COMPARISON_CHAR = '<';
    public static final char PARAM_GREATER_THAN_COMPARISON_CHAR = '>';

    //List seperators when multiple element items are specified
    public static final char ELEMENT_SEPERATOR_CHAR = ',';
    public static final char ELEMENT_RANGE_CHAR = '-';

    //Array and array item specifiers
    public static final char PARAM_ARRAY_OPEN_CHAR = '[';
    /**
     * ParameterValue writes arrays with these: the open bracket, elements joined by the ';'
     * separator, then the close bracket.
     */
    public static final char PARAM_ARRAY_CLOSE_CHAR = ']';
    public static final char PARAM_ARRAY_SEPERATOR_CHAR = ';';
    //The following are the identifiers for data items that can occur within an array
    public static final char PARAM_ITEM_VALUE_CHAR = 'v';
    public static final char PARAM_ITEM_CONNECTION_CHAR = 'c';
    public static final char PARAM_ITEM_ENUMERATION_TEXT_CHAR = 'e';
    public static final char PARAM_ITEM_STATUS_CHAR = 's';

    //Special characters used in device attributes, pins and conditions
    public static final char DEVICE_ATTRIBUTE_END_CHAR = '\\';
    /**
     * Pins end with the same backslash character as device attributes.
     */
    public static final char PIN_END_CHAR = DEVICE_ATTRIBUTE_END_CHAR;
    public static final char OPEN_CONDITION_CHAR = '{';
    public static final char LOGICAL_AND_CONDITION_CHAR = '&';
    public static final char LOGICAL_OR_CONDITION_CHAR = '|';
    public static final char CLOSE_CONDITION_CHAR = '}';
    /**
     * '-' is also ELEMENT_RANGE_CHAR and LIST_OP_MOVE_PREV_CHAR, and the '+' below is shared with
     * PARAM_ADDITION_CHAR and LIST_OP_MOVE_NEXT_CHAR, so several names here stand for one
     * character.
     */
    public static final char NEGATIVE_SIGN_CHAR = '-';
    public static final char POSITIVE_SIGN_CHAR = PARAM_ADDITION_CHAR;
    /**
     * '?' is the same character as WILDCARD_SINGLE_CHAR.
     */
    public static final char MISSING_ELEMENT_CHAR = '?';
    public static final char PRECISION_SPECIFIER_CHAR = '#';
    /**
     * ParameterValue wraps QUOTED_STRING values in this character when writing text.
     */
    public static final char QUOTED_STRING_CHAR = '"';

    //Char used to denote the start of a pinned name.
    public static final char PIN_START_CHAR = 0x1E;

    //List navigation operation characters.
    public static final char LIST_OP_MOVE_FIRST_CHAR = '1';
    public static final char LIST_OP_MOVE_LAST_CHAR = '0';
    public static final char LIST_OP_MOVE_NEXT_CHAR = '+';
    public static final char LIST_OP_MOVE_PREV_CHAR = '-';

    //Wildcards
    public static final char WILDCARD_SINGLE_CHAR = '?';
    public static final char WILDCARD_ALL_CHAR = '*';

    //Indirect parameter sets characters
    public static final char INDIRECT_PARAMETER_SET_OPEN_CHAR = '[';
    /**
     * The same characters as the array brackets above.
     */
    public static final char INDIRECT_PARAMETER_SET_CLOSE_CHAR = ']';

    //Special constants used when converting to and from strings.
    public static final String BINARY_TRUE_STRING = "I";
    /**
     * Text forms of a 1-bit string's true and false values in ParameterValue output.
     */
    public static final String BINARY_FALSE_STRING = "O";
    /**
     * Stored as the payloads of ParameterValue's shared invalid and null instances, so these are
     * the texts those values print.
     */
    public static final String INVALID_PARAMETER_STRING = "inv";
    public static final String NULL_PARAMETER_VALUE_STRING = "nul";
    /**
     * Printed for a DATE_TIME value whose payload is null.
     */
    public static final String NULL_DATE_TIME_STRING = "0000-00-00T00:00:00";
    public static final String START_OF_DAY_TIME_STRING = "00:00";
    public static final String END_OF_DAY_TIME_STRING = "24:00";

    //Strings used when returning visitor info
    public static final String VISITOR_INFO_COUNT_FIELD_STRING = "CT";
    public static final String VISITOR_INFO_ADDRESS_FIELD_STRING = "AD";

    /**
     * Private so the class cannot be instantiated.
     */
    private ParserConstants() {}
}
