/*
 * Implements every CommsParserTokenHandler callback as an empty method, so a subclass overrides
 * only the events it needs and every other event is silently ignored. In TextCommsScanner,
 * onStartMessage is the first call of each scan and onEndMessage the last, and onEndMessage runs
 * even when scanning throws. Start and end callbacks for structured elements, arrays, conditions
 * and indirect sets carry no depth, so a subclass that needs nesting must count those pairs
 * itself. Values arrive through onParameterValue straight after onParameterOperator, or between
 * onStartArray and onEndArray.
 */
package com.honeywell.trend.driver.comm.support;

/**
 * TextCommsTokenHandlerBase is intended as a convenience for clients to extend
 * in order to override only the methods they are most interested in.
 *
 */
public abstract class TextCommsTokenHandlerBase implements CommsParserTokenHandler {

    /**
     * Holds no state of its own. A subclass instance reused across messages can clear its own
     * fields in onStartMessage, because each scan calls that first.
     */
    protected TextCommsTokenHandlerBase() {
    }

    /**
      * @see CommsParserTokenHandler#onStartMessage()
     */
    @Override
    public void onStartMessage() {
    }

    /**
      * @see CommsParserTokenHandler#onSystemTua(String)
     */
    @Override
    public void onSystemTua(String tua) {
    }

    /**
      * @see CommsParserTokenHandler#onLanAddress(short)
     */
    @Override
    public void onLanAddress(short address) {
    }

    /**
      * @see CommsParserTokenHandler#onDeviceAddress(short)
     */
    @Override
    public void onDeviceAddress(short address) {
    }

    /**
      * @see CommsParserTokenHandler#onEncodedPin(String)
     */
    @Override
    public void onEncodedPin(String encodedPin) {
    }

    /**
      * @see CommsParserTokenHandler#onDeviceAttribute(String)
     */
    @Override
    public void onDeviceAttribute(String name) {
    }

    /**
      * @see CommsParserTokenHandler#onListOperation(ListOperationType)
     */
    @Override
    public void onListOperation(ListOperationType operationType) {
    }

    /**
      * @see CommsParserTokenHandler#onParameterPrecisionSpecifier(int)
     */
    @Override
    public void onParameterPrecisionSpecifier(int precision) {
    }

    /**
      * @see CommsParserTokenHandler#onStartStructuredElement()
     */
    @Override
    public void onStartStructuredElement() {
    }

    /**
      * @see CommsParserTokenHandler#onModuleAttribute(String)
     */
    @Override
    public void onModuleAttribute(String name) {
    }

    /**
      * @see CommsParserTokenHandler#onModule(String,int,int,int)
     */
    @Override
    public void onModule(String name, int startInstance, int endInstance, int itemIndex) {
    }

    /**
      * @see CommsParserTokenHandler#onParameter(String,int,int,int,ParameterType)
     */
    @Override
    public void onParameter(String name, int startInstance, int endInstance, int itemIndex, ParameterType paramType) {
    }

    /**
      * @see CommsParserTokenHandler#onParameterOperator(ParameterOperatorType)
     */
    @Override
    public void onParameterOperator(ParameterOperatorType op) {
    }

    /**
      * @see CommsParserTokenHandler#onParameterValue(ParameterValue)
     */
    @Override
    public void onParameterValue(ParameterValue paramval) {
    }

    /**
      * @see CommsParserTokenHandler#onMissingElement()
     */
    @Override
    public void onMissingElement() {
    }

    /**
      * @see CommsParserTokenHandler#onEndStructuredElement()
     */
    @Override
    public void onEndStructuredElement() {
    }

    /**
      * @see CommsParserTokenHandler#onArrayElementSeperator()
     */
    @Override
    public void onArrayElementSeperator() {
    }

    /**
      * @see CommsParserTokenHandler#onStartArray()
     */
    @Override
    public void onStartArray() {
    }

    /**
      * @see CommsParserTokenHandler#onEndArray()
     */
    @Override
    public void onEndArray() {
    }

    /**
      * @see CommsParserTokenHandler#onStartCondition()
     */
    @Override
    public void onStartCondition() {
    }

    /**
      * @see CommsParserTokenHandler#onConditionalLogicOperator(LogicalOperatorType)
     */
    @Override
    public void onConditionalLogicOperator(LogicalOperatorType op) {
    }

    /**
      * @see CommsParserTokenHandler#onEndCondition()
     */
    @Override
    public void onEndCondition() {
    }

    /**
      * @see CommsParserTokenHandler#onStartIndirectParameterSet()
     */
    @Override
    public void onStartIndirectParameterSet() {
    }

    /**
      * @see CommsParserTokenHandler#onEndIndirectParameterSet()
     */
    @Override
    public void onEndIndirectParameterSet() {
    }

    /**
      * @see CommsParserTokenHandler#onEndMessage()
     */
    @Override
    public void onEndMessage() {
    }
}
