/*
 * Scans a comms text message one character at a time, collecting element characters in a shared
 * ParseBuffer and reporting each piece to the CommsParserTokenHandler through callbacks.
 * scanTokens resets state, then processNextChar dispatches on punctuation. Separators and brackets
 * flush the buffer through processBufferedElementChars, which reports a module at depth 0 outside
 * a condition and a parameter otherwise. Operators hand off to parseParameterValue, which reads
 * and classifies the value that follows. Read position, depth, the condition flag, protocol and
 * mode are instance fields, so one instance must not scan two messages at the same time.
 */
package com.honeywell.trend.driver.comm.support;

import java.time.LocalDateTime;

/**
 * TextCommsScanner parses a message consisting of text-formatted system
 * parameters and parameter values. It provides a rich set of callback methods
 * for inspecting message elements at a high level of detail.
 */
public class TextCommsScanner extends AbstractStrategyCommsScanner {

    /**
     * Passes the handler to the base class; every callback below goes to whatever tokenHandler()
     * returns.
     */
    public TextCommsScanner(CommsParserTokenHandler tokenHandler) {
        super(tokenHandler);
    }

    /**
     * Parses a string containing a message in the comms text format. Callback
     * methods implemented by the token handler will be invoked as elements of
     * the message are encountered.
     *
     * @param message the message containing a formatted text string.
     * @param protocol indicates which protocol is used.
     * @param mode indicates which mode for parsing text strings to
     * Module/Parameter.
     */
    public void scanTokens(String message, TextCommsProtocolType protocol,
            TextCommsSpecConformanceMode mode) {
        // The null check sits outside the try, so a null message throws without any onStartMessage
        // or onEndMessage callback.
        if (message == null) {
            throw new IllegalArgumentException("message");
        }
        try {
            // Clears depth, the condition flag and any buffer contents left over from an earlier
            // scan, including one that threw partway through an element.
            reset();
            this.protocol = protocol;
            this.specConformanceMode = mode;

            tokenHandler().onStartMessage();
            srcMessageChars = message.toCharArray();
            srcMessageReadPos = 0;

            // Leading spaces are skipped here because removeTrailingWhitespace only trims the end
            // of an element.
            consumeWhiteSpace();
            while (hasChar()) {
                processNextChar();
            }
            // Flushes the last element, which has no separator after it; in "A1" the module A1 is
            // reported only at this point.
            if (!buffer.isEmpty()) {
                processBufferedElementChars();
                clearBuffer();
            }
            srcMessageChars = null;
        } finally {
            // Runs even when scanning throws, so the handler always sees the end of a message once
            // scanning has started.
            tokenHandler().onEndMessage();
        }
    }

    private void reset() {
        depth = 0;
        inConditionalExpr = false;
        clearBuffer();
    }

    private boolean hasChar() {
        return srcMessageReadPos < srcMessageChars.length;
    }

    /**
     * Has no bounds check, so callers must test hasChar first; reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private char peekChar() {
        return srcMessageChars[srcMessageReadPos];
    }

    /**
     * Returns the current character and advances the read position; the same hasChar precondition
     * applies as for peekChar.
     */
    private char takeChar() {
        return srcMessageChars[srcMessageReadPos++];
    }

    private void clearBuffer() {
        buffer.reset();
    }

    /**
     * Advances past every character that isWhiteSpace accepts and stops at the end of the message.
     */
    private void consumeWhiteSpace() {
        while ((srcMessageReadPos < srcMessageChars.length)
                && isWhiteSpace(srcMessageChars[srcMessageReadPos])) {
            srcMessageReadPos++;
        }
    }

    //--------------------------------------------------------------------------
    //  Main scanning logic
    //--------------------------------------------------------------------------

    private void processNextChar() {
        // The position has already moved past c, so any peekChar in the cases below sees the
        // character after c.
        char c = takeChar();

        switch (c) {
            case '\0': // Null characters are ignored.
                break;
            // parseEncodedPin reads the PIN characters that follow this marker.
            case '\u001e': // Start of an encoded PIN.
                parseEncodedPin();
                break;
            case '#': //Special handling is required of the # separator indicating precision. E.g. "#1(" or "#2{"
                // For "#2(" the digit is taken and the next character is '(', so the pending
                // element is flushed and precision 2 is reported. The '(' is left unread, so the
                // next loop pass opens the structured element.
                if (hasChar() && isDigit(peekChar())) {
                    char pc = takeChar();
                    char nc = hasChar() ? peekChar() : '\0';
                    if ((nc == '(') || (nc == '{')) {
                        processBufferedElementChars();
                        parsePrecisionSpecifier(pc);
                        break;
                    }
                    buffer.offer(c);
                    buffer.offer(pc);
                    break;
                }
                // When no precision pattern matches, '#' is kept as ordinary element text.
                buffer.offer(c);
                break;
            case '(':
                // The name before '(' is flushed while depth is still 0, so in "S1(" S1 is
                // reported as a module and the names inside the parentheses as parameters.
                processBufferedElementChars();
                tokenHandler().onStartStructuredElement();
                ++depth;
                break;
            case ')':
                processBufferedElementChars();
                // The element just before ')' is flushed at the inner depth, and only then does
                // depth drop and the end callback fire.
                --depth;
                tokenHandler().onEndStructuredElement();
                consumeWhiteSpace();
                break;
            case '<':
            case '>':
            case '=':
                // '=' is always an assignment, but '<' and '>' are comparisons only inside a {...}
                // condition and are element text elsewhere. The value is read at once, so its
                // characters never come back through this switch.
                if (inConditionalExpr || (c == '=')) {
                    processBufferedElementChars();
                    ParameterOperatorType op = (c == '=') ? ParameterOperatorType.ASSIGNMENT
                            : ((c == '<') ? ParameterOperatorType.LESS_THAN : ParameterOperatorType.GREATER_THAN);
                    tokenHandler().onParameterOperator(op);
                    parseParameterValue();
                    break;
                }
                buffer.offer(c);
                break;
            case '{':
                // Reads the character after '{' to decide between a list operation such as "{+}"
                // and the start of a condition.
                parseConditionalExprOrListOp();
                break;
            case '}':
                // The last value of the condition has already stopped at this '}', because
                // isEndOfParameterValue treats '}' as a terminator.
                if (inConditionalExpr) {
                    tokenHandler().onEndCondition();
                    inConditionalExpr = false;
                    break;
                }
                buffer.offer(c);
                break;
            case '&':
            case '|':
                // '&' and '|' are logic operators only inside a condition; outside one they stay
                // in the buffer, where parseDeviceAttribute can split on them.
                if (inConditionalExpr) {
                    parseLogicalOperator(c);
                    break;
                }
                buffer.offer(c);
                break;
            case '[':
                // Brackets do not change depth, so a top-level element inside an indirect
                // parameter set is still reported as a module.
                processBufferedElementChars();
                tokenHandler().onStartIndirectParameterSet();
                break;
            case ']':
                processBufferedElementChars();
                tokenHandler().onEndIndirectParameterSet();
                break;
            case ',':
                processElementSeparatorChar(c);
                break;
            case '\\':
                // The buffered characters before the backslash are treated as device attributes,
                // so "X&Y\" reports X, then AND, then Y.
                parseDeviceAttribute();
                break;
            case '?':
                // In "(?)" under the structured protocol, a missing element is reported and the
                // ')' is then handled on the next pass as usual.
                if ((protocol == TextCommsProtocolType.STRUCTURED_TEXT_COMMS) && buffer.isEmpty() && (peekChar() == ')')) {
                    tokenHandler().onMissingElement();
                    break;
                }
                buffer.offer(c);
                break;
            default: // just assume this is the start of an item name
                buffer.offer(c);
                break;
        }
    }

    /**
     * A comma may either indicate the end of the current element or be a
     * separator between fields in a PIN number. Based on the state of the
     * parser, the implementation determines which of these cases the comma
     * represents. A comma in a PIN is added to the parse buffer, while a comma
     * indicating the end of the current element flushes the contents of the
     * parse buffer.
     *
     * @param c the comma character
     */
    private void processElementSeparatorChar(char c) {
        // At the top level, when the buffer starts with 'Z' and a digit follows,
        // the comma is part of the current element in the buffer.
        // Otherwise, this comma is an element separator.
        if ((depth == 0)
                && !buffer.isEmpty()
                && (buffer.get(0) == 'Z')
                && isDigit(peekChar())) {

            // For the top-level input "Z1,2" the comma is appended, which leaves "Z1,2" as one
            // element.
            buffer.offer(c);
        } else {
            // Otherwise the comma ends the element, and spaces after it are skipped before the
            // next name begins.
            processBufferedElementChars();
            consumeWhiteSpace();
        }
    }

    /**
     * Appends the characters after the marker to the shared buffer, and reports them only if at
     * least 6 were collected.
     */
    private void parseEncodedPin() {
        // Structured Text: encoded characters up to a '\' separator, which is consumed.
        // Non-Structured Text: 6 encoded characters, followed by an optional '\' separator.
        while (hasChar()) {
            buffer.offer(takeChar());
            if (protocol == TextCommsProtocolType.STRUCTURED_TEXT_COMMS) {
                if (hasChar() && (peekChar() == '\\')) {
                    takeChar();
                    break;
                }
            } else {
                if (buffer.size() == 6) {
                    if (hasChar() && (peekChar() == '\\')) {
                        takeChar();
                    }
                    break;
                }
            }
        }
        // A PIN cut short by the end of the message (fewer than 6 characters) gets no callback and
        // is discarded.
        if (buffer.size() >= 6) {
            tokenHandler().onEncodedPin(new String(buffer.array, 0, buffer.count));
        }
        clearBuffer();
    }

    /**
     * The character after '{' is consumed here in both branches. In "{A>5}" the 'A' becomes the
     * first buffered character of the condition.
     */
    private void parseConditionalExprOrListOp() {
        char c = takeChar();
        if (((c == '1') || (c == '0') || (c == '+') || (c == '-')) && (peekChar() == '}')) {
            // The flush happens while inConditionalExpr is still false, so a pending top-level
            // element is reported as a module, not a parameter.
            processBufferedElementChars();
            parseListOp(c);
            clearBuffer();
        } else {
            // This flush also comes before the flag is set, so pending text is reported as a
            // module before onStartCondition.
            processBufferedElementChars();
            inConditionalExpr = true;
            tokenHandler().onStartCondition();
            buffer.offer(c);
        }
    }

    /**
     * Only '&' and '|' are passed in, so the NONE default is never reported from the shown
     * callers.
     */
    private void parseLogicalOperator(char c) {
        LogicalOperatorType op = LogicalOperatorType.NONE;
        switch (c) {
            case '&':
                op = LogicalOperatorType.LOGICAL_AND;
                break;
            case '|':
                op = LogicalOperatorType.LOGICAL_OR;
                break;
        }
        tokenHandler().onConditionalLogicOperator(op);
    }

    private void parseListOp(char opChar) {
        // Consumes the '}' that parseConditionalExprOrListOp has already peeked.
        takeChar(); // consume '}'
        ListOperationType opType = ListOperationType.NO_OPERATION;
        switch (opChar) {
            case '+':
                opType = ListOperationType.MOVE_NEXT;
                break;
            case '-':
                opType = ListOperationType.MOVE_PREVIOUS;
                break;
            case '0':
                opType = ListOperationType.MOVE_LAST;
                break;
            case '1':
                opType = ListOperationType.MOVE_FIRST;
                break;
        }
        tokenHandler().onListOperation(opType);
    }

    /**
     * Splits the buffer at each '&' or '|' and reports the parts in order with the operator
     * between them. An empty buffer still produces one onDeviceAttribute call.
     */
    private void parseDeviceAttribute() {
        StringBuilder sb = new StringBuilder();
        char c;
        int pos = 0;
        while (pos < buffer.size()) {
            switch (c = buffer.get(pos)) {
                case '&':
                    tokenHandler().onDeviceAttribute(sb.toString());
                    tokenHandler().onConditionalLogicOperator(LogicalOperatorType.LOGICAL_AND);
                    sb.setLength(0);
                    break;
                case '|':
                    tokenHandler().onDeviceAttribute(sb.toString());
                    tokenHandler().onConditionalLogicOperator(LogicalOperatorType.LOGICAL_OR);
                    sb.setLength(0);
                    break;
                default:
                    sb.append(c);
                    break;
            }
            ++pos;
        }
        tokenHandler().onDeviceAttribute(sb.toString());
        clearBuffer();
    }

    private void parsePrecisionSpecifier(char c) {
        if (!isDigit(c)) {
            throw new IllegalArgumentException("Cannot convert '" + c + "' to a precision");
        }
        // Maps '0'..'9' to 0..9; for example, '2' minus '0' gives precision 2.
        int precision = c - '0';
        tokenHandler().onParameterPrecisionSpecifier(precision);
    }

    private static final int MINIMUM_PIN_FIELD_LENGTH = 6;
    /**
     * Sets both the starting capacity of ParseBuffer and the step by which it grows.
     */
    private static final int DEFAULT_BUFFER_ALLOC_SIZE = 128;

    /**
     * Parse an item value from the source string. Item values (after an
     * assignment or comparison operator) are quoted strings, arrays, or plain
     * values terminated by separator characters, logical operators, or
     * terminators for arrays and conditional expressions.
     */
    private void parseParameterValue() {
        // Skips spaces after the operator, so in "A= 5" the value read is "5".
        consumeWhiteSpace();
        if (hasChar() && (peekChar() == '"')) {
            takeChar(); // consume '"'
            parseQuotedString();
        } else if (hasChar() && (peekChar() == '[')) {
            takeChar();// consume '['
            parseArray();
        } else {
            // Spaces do not end a value, so "12 30" is read as one value and can match the
            // time-of-day pattern.
            while (hasChar() && !isEndOfParameterValue(peekChar())) {
                buffer.offer(takeChar());
            }
            if (!buffer.isEmpty()) {
                // Order matters: pattern matching runs first, then the "inv"/"nul" constants, and
                // any remaining text becomes an unquoted string, so "abc" ends as an unquoted
                // string.
                ParameterValue paramval = tryMatchParameterValueToPattern();
                if (null == paramval) {
                    paramval = tryParseConstant();
                }
                if (null == paramval) {
                    paramval = ParameterValue.makeUnquotedString(buffer.str());
                }
                clearBuffer();
                tokenHandler().onParameterValue(paramval);
            } else {
                // An empty value, as in "A=,", still reports an empty unquoted string, so every
                // operator is followed by a value callback.
                tokenHandler().onParameterValue(ParameterValue.makeUnquotedString(""));
            }
        }
    }

    /**
     * Worked cases: "1.5" and "1e3" become doubles, "-7" becomes a long, "1.2.3" stays text, and
     * "12:30" and "12 30" become times of day. "12:30:00" stays text because its length is outside
     * 4 to 5. A long that fails to parse, such as "1-2", returns null, so the caller treats it as
     * a constant or as text.
     */
    private ParameterValue tryMatchParameterValueToPattern() {
        ParameterValue paramval = null;
        if (buffer.matchesNumericPattern()) {
            if (buffer.matchesDoubleValuePattern()) {
                try {
                    double d = Double.parseDouble(buffer.str());
                    paramval = ParameterValue.makeDouble(d);
                } catch (Exception e) {
                    paramval = ParameterValue.makeUnquotedString(buffer.str());
                }
            } else if (buffer.dotCount > 0) {
                // Dots that do not form a double value are kept as text.
                paramval = ParameterValue.makeUnquotedString(buffer.str());
            } else if ((buffer.colonCount <= 0) && !buffer.sawWhiteSpace) {
                try {
                    long l = Long.parseLong(buffer.str());
                    paramval = ParameterValue.makeLong(l);
                } catch (Exception ignored) {
                }
            } else if (buffer.matchesTimeOfDayPattern()) {
                int ssm = ParamValueHelper.timeStringToSecondsSinceMidnight(buffer.str());
                paramval = ParameterValue.makeTimeOfDayFromSeconds(ssm);
            } else {
                // Colons or white space that do not form a time of day are kept as text.
                paramval = ParameterValue.makeUnquotedString(buffer.str());
            }
        } else if (buffer.matchesBitStringValuePattern()) {
            // Reached only for characters made of I, O and wildcards with no digits, signs, colons
            // or e.
            paramval = parseBitStringValue(buffer.array, 0, buffer.count);
        } else if (buffer.matchesDateTimeValuePattern()) {
            LocalDateTime date = ParamValueHelper.stringToDateTime(buffer.str());
            paramval = ParameterValue.makeDateTime(date);
        }
        return paramval;
    }

    /**
     * Matches exactly "inv" or "nul", case-sensitively; any other length or spelling returns null.
     */
    private ParameterValue tryParseConstant() {
        if (buffer.size() == 3) {
            if ((buffer.get(0) == 'i') && (buffer.get(1) == 'n') && (buffer.get(2) == 'v')) {
                return ParameterValue.makeInvalid();
            } else if ((buffer.get(0) == 'n') && (buffer.get(1) == 'u') && (buffer.get(2) == 'l')) {
                return ParameterValue.makeNull();
            }
        }
        return null;
    }

    /**
     * Reports the buffered element as a module (at the top level) or as a
     * parameter (inside a structured element or condition), then clears the
     * buffer.
     */
    private void processBufferedElementChars() {
        // Trailing spaces are trimmed only when the element has more than one character, so a
        // single " " is kept.
        if (!buffer.isEmpty()) {
            if (buffer.size() > 1) {
                buffer.removeTrailingWhitespace(); // will not remove single character tokens
            }

            // This is where module and parameter are told apart: top level outside a condition
            // gives a module, and everything else gives a parameter.
            if ((depth == 0) && !inConditionalExpr) {
                ParsedModuleSpecifierChars mod = parseModuleSpecifierChars(buffer.array, 0,
                        buffer.count, specConformanceMode);

                // When the specifier does not parse (null), nothing is reported, but the buffer is
                // still cleared, so the element is dropped.
                if (mod != null) {
                    if (mod.isAttribute()) {
                        tokenHandler().onModuleAttribute(buffer.str());
                    } else {
                        tokenHandler().onModule(mod.getName(), mod.getIndex(), mod.getEndRange(), mod.getItemIndex());
                    }
                }
            } else {
                ParsedParameterSpecifierChars param = parseParameterSpecifierChars(buffer.array, 0,
                        buffer.count, specConformanceMode);

                if (param != null) {
                    ParameterType pt = parseParameterType(param.getItem(), specConformanceMode);
                    // The reported name joins name and item, while the type comes from the item
                    // alone.
                    tokenHandler().onParameter(param.getName() + param.getItem(), param.getIndex(), param.getEndRange(),
                            param.getItemIndex(), pt);
                }
            }
            clearBuffer();
        }
    }

    /**
     * Maps a single character parameter item to a ParameterType. If the
     * conformance mode is lenient, or the item is not a single known
     * character, then DEFAULT is returned.
     *
     * @return the parameter type for the item
     */
    public static ParameterType parseParameterType(String item,
            TextCommsSpecConformanceMode mode) {

        // In LENIENT mode, and for any item that is not exactly one known character, the result
        // stays DEFAULT; in STRICT mode "s" gives STATUS, while "x" or "sv" give DEFAULT.
        ParameterType pt = ParameterType.DEFAULT;
        if (mode == TextCommsSpecConformanceMode.STRICT && item.length() == 1) {
            switch (item.charAt(0)) {
                case 's':
                    pt = ParameterType.STATUS;
                    break;
                case 'e':
                    pt = ParameterType.ENUM_TEXT;
                    break;
                case 'c':
                    pt = ParameterType.CONNECTION;
                    break;
                case 'v':
                    pt = ParameterType.VALUE;
                    break;
            }
        }
        return pt;
    }

    /**
     * Identifies the end of a parameter value in a comms string.
     *
     * @param c character to check
     * @return true if character terminates a parameter value.
     */
    private static boolean isEndOfParameterValue(char c) {
        // Spaces, '=' and quotes do not end a value. ';' is included so that array elements
        // separate, and ',' so that elements at the same level separate.
        switch (c) {
            case ')':
            case '}':
            case '&':
            case '|':
            case ']':
            case ';':
            case ',':
                return true;
        }
        return false;
    }

    /**
     * Parse all the characters up until the close quote character.
     */
    private void parseQuotedString() {
        // There is no escape handling, so the value ends at the next '"'; if that quote never
        // comes, the rest of the message becomes the value.
        while (hasChar()) {
            char chr = takeChar();
            if (chr == '"') {
                break;
            }
            buffer.offer(chr);
        }
        // Reported even when the string is empty, so "" yields an empty quoted string.
        tokenHandler().onParameterValue(ParameterValue.makeQuotedString(buffer.str()));
        clearBuffer();
    }

    /**
     * Reads the contents of an array until a closing bracket is found.
     */
    private void parseArray() {
        // "[1;2]" gives onStartArray, value 1, onArrayElementSeperator, value 2 and then
        // onEndArray, because each value stops at ';' or ']'.
        tokenHandler().onStartArray();
        if (peekChar() == ']') { // check for empty array
            takeChar();
        } else {
            while (hasChar()) {
                char chr = peekChar();
                if (chr == ']') {
                    takeChar();
                    break;
                }
                if (chr == ';') {
                    takeChar();
                    tokenHandler().onArrayElementSeperator();
                    continue;
                }
                // A nested array recurses and consumes its own ']', so the outer loop carries on
                // after it.
                if (chr == '[') {// nested array
                    takeChar(); // consume '['
                    parseArray();
                    continue;
                }
                // Commas between array values are skipped without any callback.
                if (chr == ',') {
                    takeChar(); // consume ','
                    continue;
                }
                // Other value terminators cannot start a value, so they are skipped as well.
                if ((chr == ')') || (chr == '}') || (chr == '&') || (chr == '|')) {
                    takeChar();
                    continue;
                }
                parseParameterValue();
            }
        }
        // Also reached when the message ends before ']', so onStartArray is always matched by
        // onEndArray.
        tokenHandler().onEndArray();
    }

    private static ParameterValue parseBitStringValue(char[] bitstring, int start, int length) {
        if (length == 1) {
            // A single character gives true only for 'I'; 'O', '?' and '*' all give false.
            return ParameterValue.makeBoolean(bitstring[0] == 'I');
        }
        int bits = 0;
        int bitmask = 0;

        // Walks from the rightmost character, which gets bit value 1, doubling the bit value for
        // each step to the left. For "IO?" the mask is 1 and the bits are 4, so the result is
        // makeMaskedBitString3(4, 1). '*' and 'O' set neither bits nor mask.
        for (int i = start + length - 1, b = 1; i >= start; --i, b <<= 1) {
            switch (bitstring[i]) {
                case '?':
                    bitmask |= b;
                    break;
                case 'I':
                    bits |= b;
                    break;
            }
        }
        switch (length) {
            case 2:
                return bitmask == 0 ? ParameterValue.makeBitString2(bits) : ParameterValue.makeMaskedBitString2(bits, bitmask);
            case 3:
                return bitmask == 0 ? ParameterValue.makeBitString3(bits) : ParameterValue.makeMaskedBitString3(bits, bitmask);
            case 4:
                return bitmask == 0 ? ParameterValue.makeBitString4(bits) : ParameterValue.makeMaskedBitString4(bits, bitmask);
            case 5:
                return bitmask == 0 ? ParameterValue.makeBitString5(bits) : ParameterValue.makeMaskedBitString5(bits, bitmask);
            case 6:
                return bitmask == 0 ? ParameterValue.makeBitString6(bits) : ParameterValue.makeMaskedBitString6(bits, bitmask);
            case 7:
                return bitmask == 0 ? ParameterValue.makeBitString7(bits) : ParameterValue.makeMaskedBitString7(bits, bitmask);
            case 8:
                return bitmask == 0 ? ParameterValue.makeBitString8(bits) : ParameterValue.makeMaskedBitString8(bits, bitmask);
        }
        // Lengths above 8 have no bit string form, so they are returned as unquoted text.
        return ParameterValue.makeUnquotedString(new String(bitstring, start, length));
    }

    //--------------------------------------------------------------------------
    //  Parse buffer
    //--------------------------------------------------------------------------
    private final static class ParseBuffer {

        /**
         * Grows the array by DEFAULT_BUFFER_ALLOC_SIZE when it is full. It also updates the
         * pattern flags for each character, so the value can be classified later without scanning
         * the buffer again.
         */
        private void offer(char c) {
            if (count >= array.length) {
                char[] newBuffer = new char[array.length + DEFAULT_BUFFER_ALLOC_SIZE];
                System.arraycopy(array, 0, newBuffer, 0, array.length);
                array = newBuffer;
            }
            array[count] = c;
            ++count;
            updatePatternFields(c);
        }

        /**
         * Flags and counters only build up; they are cleared only by reset, which clearBuffer
         * calls.
         */
        private void updatePatternFields(char c) {
            switch (c) {
                case 'I':
                    sawI = true;
                    break;
                case 'O':
                    sawO = true;
                    break;
                case '.':
                    ++dotCount;
                    break;
                case '+':
                case '-':
                    ++signCount;
                    break;
                case ':':
                    ++colonCount;
                    break;
                case '?':
                case '*':
                    sawWildcard = true;
                    break;
                case ' ':
                    sawWhiteSpace = true;
                    break;
                // Both cases of e count as exponent markers and do not set sawOther, so "e" alone
                // matches no numeric pattern because it has no digit.
                case 'e':
                case 'E':
                    ++eCount;
                    break;
                default:
                    if (isDigit(c)) {
                        sawDigit = true;
                    } else {
                        sawOther = true;
                    }
                    break;
            }
        }

        /**
         * True for digits mixed only with '.', signs, ':', spaces and e/E.
         */
        private boolean matchesNumericPattern() {
            return sawDigit && !sawI && !sawO && !sawWildcard && !sawOther;
        }

        private boolean matchesBitStringValuePattern() {
            return (sawI || sawO || sawWildcard) && !sawDigit && !sawOther && (colonCount == 0)
                    && (eCount == 0) && (signCount == 0);
        }

        private boolean matchesDateTimeValuePattern() {
            return sawDigit && (colonCount == 2) && !sawI && !sawO
                    && isDateTimeFormatPattern(array, 0, count);
        }

        /**
         * Accepts one dot with at most one sign ("-1.5"), or one exponent with at most one dot and
         * two signs ("1.5e-3", "-1e+5").
         */
        private boolean matchesDoubleValuePattern() {
            return ((dotCount == 1) && (eCount == 0) && ((signCount == 0) || (signCount == 1)))
                    || (((dotCount == 0) || (dotCount == 1)) && (eCount == 1) && (signCount >= 0) && (signCount <= 2));
        }

        /**
         * Accepts 4 or 5 characters with one or two colons ("9:30", "12:30"), or with spaces and
         * no colon ("12 30").
         */
        private boolean matchesTimeOfDayPattern() {
            return (count >= 4) && (count <= 5)
                    && (((colonCount >= 1) && (colonCount <= 2)) || ((colonCount == 0) && sawWhiteSpace));
        }

        private String str() {
            return new String(array, 0, count);
        }

        private void reset() {
            count = 0;
            sawO = sawI = sawDigit = sawWhiteSpace = sawWildcard = sawOther = false;
            signCount = eCount = colonCount = dotCount = 0;
        }

        /**
         * Removes spaces only, not other white space, and leaves the pattern flags and counters
         * unchanged.
         */
        private void removeTrailingWhitespace() {
            int pos = count - 1;
            while ((pos >= 0) && (array[pos] == ' ')) {
                --count;
                --pos;
            }
        }

        private int size() {
            return count;
        }

        private boolean isEmpty() {
            return count == 0;
        }

        private char get(int i) {
            return array[i];
        }

        private char[] array = new char[DEFAULT_BUFFER_ALLOC_SIZE];
        /**
         * Number of valid characters; after reset, array slots past count still hold old data that
         * get() can read.
         */
        private int count;
        private boolean sawDigit;
        private boolean sawI;
        private boolean sawO;
        private boolean sawOther;
        private boolean sawWildcard;
        private boolean sawWhiteSpace;
        private int dotCount;
        private int colonCount;
        private int eCount;
        private int signCount;
    };
    /**
     * Shared by every parse method; each step that reports a token clears it, so it holds at most
     * one pending element.
     */
    private final ParseBuffer buffer = new ParseBuffer();
    private char[] srcMessageChars;
    private int srcMessageReadPos;
    private int depth;                  // Hierarchical depth of the current element
    private boolean inConditionalExpr;  // Indicates current element is a part of a conditional expression
    /**
     * Affects only the missing-element '?' rule and how encoded PINs end.
     */
    private TextCommsProtocolType protocol;
    /**
     * Passed to module and parameter specifier parsing and to parseParameterType.
     */
    private TextCommsSpecConformanceMode specConformanceMode;
}  // TextCommsScanner
