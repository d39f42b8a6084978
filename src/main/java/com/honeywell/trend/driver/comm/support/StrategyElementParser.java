/*
 * Turns a text comms message into a tree of strategy elements by running a scanner over the string
 * and collecting the result from a token handler. The scanner pushes the tokens it reads into the
 * handler, which builds the tree, so each parse is a scan followed by reading the handler's root.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * Main entry point for parsing the attribute style or structured text style strings. The StrategyElementParser uses a
 * TokenHandler and a TextCommsScanner to tokenize the string.
 */
public class StrategyElementParser {

    /**
     * Handler for constructing the tokens as they are read by the scanner.
     */
    private final TokenHandler handler;

    /**
     * Reader to produce the tokens.
     */
    private final TextCommsScanner scanner;

    /**
     * Initialise a strategy element parser with its token handler and scanner.
     */
    public StrategyElementParser() {
        // The handler is built first, with a reference back to this parser, because the scanner
        // needs it at construction; the same pair serves every parse on this instance.
        handler = new TokenHandler(this);
        scanner = new TextCommsScanner(handler);
    }

    /**
     * Entry method to transform a string into a parse tree of strategy elements.
     *
     * @param message The string holding the strategy elements
     * @param protocol The type of the protocol for the given message
     * @return The parse tree, which can be walked to interpret the strategy elements.
     * @param mode The text comms specification conformance mode.
     */
    public StrategyElementTreeRoot parseElementTree(String message, TextCommsProtocolType protocol,
                                                    TextCommsSpecConformanceMode mode) {
        // The scan must finish before the root is read, since the handler builds the tree from the
        // tokens it receives during the scan.
        scanner.scanTokens(message, protocol, mode);
        return handler.getRoot();
    }

    /**
     * Entry method to transform a string into a parse tree of strategy elements.
     * <p>
     * A protocol string of "t" selects structured text comms; any other value selects attribute text comms.
     *
     * @param message The string holding the strategy elements
     * @param protocol The protocol string for the given message
     * @return The parse tree, which can be walked to interpret the strategy elements.
     * @param mode The text comms specification conformance mode.
     */
    public StrategyElementTreeRoot parseElementTree(String message, String protocol,
                                                    TextCommsSpecConformanceMode mode) {
        // Case-sensitive: only "t" selects structured text comms, while "T", an empty string or
        // null all select attribute text comms, since equals on the literal returns false for
        // null.
        return "t".equals(protocol) ?
                parseElementTree(message, TextCommsProtocolType.STRUCTURED_TEXT_COMMS, mode) :
                parseElementTree(message, TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS, mode);
    }
}
