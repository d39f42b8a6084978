package com.honeywell.trend.driver.comm.support;

/**
 * A callback class passed into a parser instance to handle the processing of tokens from the input stream. This class
 * will be passed in by clients that wish to make use of the parse call to process an input message. The handle allows
 * the parser to generate notification of token events into a list of actionable methods. Arguments to these medthods are
 * validated prior to callback and known to be correct items. No parsing should occur in the call back handlers.
 * <p>
 * Notifications from the parser have specifit ordering, patterns, and semantics. Handlers should know the
 * sequence of calls and optimize the logic paths based on the expected sequence of informations.
 */
public interface CommsParserTokenHandler
{
  /**
   * The parser has initialized and started processing a commnunication message.
   */
  void onStartMessage();

  /**
   * The parser has encountered a system tua and returns the text value of the string.
   */
  void onSystemTua(String systemTua);

  /**
   * The parser has encountered a lan address and returns its value.
   */
  void onLanAddress(short lanAddress);

  /**
   * The parser has encountered a device address and returns the value of the address.
   */
  void onDeviceAddress(short deviceAddress);

  /**
   * The parser encountered a pin value and returns the text value of the pin. Care should be taken with the storage and
   * handling of this value since it could contain security information.
   */
  void onEncodedPin(String encodedPin);

  /**
   * The parser encountered a device level attribute and returns the text value for that attribute.
   */
  void onDeviceAttribute(String attributeName);

  /**
   * The parser encountered a list operation type and returns the type of list operation encountered.
   */
  void onListOperation(ListOperationType operationType);

  /**
   * The parser has encountered a parameter precision specifier with digits after the '/' character in the name. The
   * value represents the number of digits of precision to use on floating point values of the parameter.
   */
  void onParameterPrecisionSpecifier(int precisionDigits);

  /**
   * The parser has encountered a set of elements contained within a parameter, module, or directly with the request
   * specifier. The group is delimited by brackets and contains a class of objects like modules or parameters. This
   * group can contain all the elements of a request that are different from the operation and tua at the front.
   */
  void onStartStructuredElement();

  /**
   * The parser encountered a module attribute and returns the text value for that attribute.
   */
  void onModuleAttribute(String attributeName);

  /**
   * Return the module name, index and item index found and the count of child elements for that module.
   */
  void onModule(String name, int index, int itemIndex, int structuredCount);

  /**
   * The parser has encountered a parameter and returns the parameter name, index, item index, and level. Type
   * information about the parameter is encoded into the parameterType parameter type in order to simplify the number
   * and types of methods needed in the call back list.
   */
  void onParameter(String name, int index, int itemIndex, int level, ParameterType parameterType);

  /**
   * The parser encountered a parameter operator and passes the identified type code.
   */
  void onParameterOperator(ParameterOperatorType parameterOperatorCode);

  /**
   * The parser encountered a numeric, string, boolean, indirect set, or missing value associated with a parameter. The
   * containing parameter type could not be inferred by the parser, so the parser itself will return a parameter value
   * encapsulation object of the correct type containing the value(s) requested.
   */
  void onParameterValue(ParameterValue value);

  /**
   * The parser encountered an empty structured elements group which indicates a missing parameter when the corresponding
   * type is implied. When a missing parameter is used in a value list or set, this method allows the use of non-standard
   * parameter structures to represent the empty parameter placeholder.
   */
  void onMissingElement();

  /**
   * The parser encountered an end of structured elements group.
   */
  void onEndStructuredElement();

 /**
   * The parser encountered the beginning of an array of parameter values delimited by the square braces.
   */
  void onStartArray();

  /**
   * The parser encountered a comma value separating multiple numeric or string values within an array.
   */
  void onArrayElementSeperator();

  /**
   * The parser encountered the closing brace of an array construct.
   */
  void onEndArray();

  /**
   * The parser has encountered a conditional logic operator and passes the proper operator code.
   */
  void onConditionalLogicOperator(LogicalOperatorType operatorType);

  /**
   * The parser has encountered the start of a condition.
   */
  void onStartCondition();

  /**
   * The parser has reached the end of the condition specifiers.
   */
  void onEndCondition();

  /**
   * The parser encountered a difficult case to handle in the grammar where an indirect parameter set occured. These
   * parameter sets are collections of normal parameters contained within an indirect storage area indicator.
   */
  void onStartIndirectParameterSet();

  /**
   * The parser encountered the end of an indirect parameter default set.
   */
  void onEndIndirectParameterSet();

  /**
   * The parser has reached the end of the message.
   */
  void onEndMessage();
}
