/*
 * Base for network interrogation replies. A subclass parses the frame text into responseKeyValues
 * and then calls these helpers; each logs any problem at FINEST and returns false rather than
 * throwing. A field that is absent passes the hex and digit checks, so presence is tested
 * separately by checkForExpectedKeys; checkAddressMap instead fails on an absent field. Every
 * field helper reads responseKeyValues directly, so the map must be set before they run.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static com.honeywell.trend.driver.comm.linklayer.messaging.NetworkInterrogationMessageCodes.ADDRESS_SET_LENGTH_EXPECTED;

/**
 * <pre>
 * Base wrapper for network interrogation responses. Holds the parsed
 * key/value fields of the response and provides the common field checks
 * used by the validating subclasses.
 * </pre>  
 */
public class NetworkInterrogationResponse
  extends ResponseMessage
{

  /* [Constructors] */
  /**
   * Wraps the actual underlying frame data.
   */
  protected NetworkInterrogationResponse(long receptionStartTime, char frameType, byte[] rawData, int rawDataLength)
  {
    super(receptionStartTime, frameType, rawData, rawDataLength);
  }

  /**
   * Wraps the actual underlying frame data.
   */
  protected NetworkInterrogationResponse(long receptionStartTime, char frameType, byte[] rawData)
  {
    super(receptionStartTime, frameType, rawData);
  }

  /**
   * Wraps an already received response message.
   */
  protected NetworkInterrogationResponse(ResponseMessage prePopulated)
  {
    super(prePopulated);
  }

  /**
   * tests to see if the address is present in the address map.
   * @param address to test
   * @param mapString the address map set
   * @return does or doesn't exist in the map set
   */
  protected boolean isAddressInMap(int address, String mapString)
  {
    // Delegates to CoreParsingUtils, so the local and remote map responses share one lookup into
    // the map string.
    return CoreParsingUtils.isAddressInMap(address, mapString);
  }

  protected boolean checkHexValue(String field, int lengthReq, Logger log, String logPrefix)
  {
    boolean result = true;
    String value = responseKeyValues.get(field);

    if (value == null)
      return result;

    // Length and character set are checked independently, so a value that is both the wrong length
    // and not hex logs two lines and still returns false once.
    if (value.length() != lengthReq)
    {
      if (log.isLoggable(Level.FINEST))
        log.finest(logPrefix + "\"" + field + "\" is not " + lengthReq + " characters long - " + value);
      result = false;
    }

    if (!CoreParsingUtils.isOnlyAsciiHex(value))
    {
      if (log.isLoggable(Level.FINEST))
        log.finest(logPrefix + "\"" + field + "\" is not only ASCII Hex - " + value);
      result = false;
    }

    return result;
  }

  /**
   * Same as checkHexValue but allows only decimal digits; for example, with a length of 4, "0042"
   * passes while "004A" fails.
   */
  protected boolean checkDigitValue(String field, int lengthReq, Logger log, String logPrefix)
  {
    boolean result = true;
    String value = responseKeyValues.get(field);

    if (value == null)
      return result;

    if (value.length() != lengthReq)
    {
      if (log.isLoggable(Level.FINEST))
        log.finest(logPrefix + "\"" + field + "\" is not " + lengthReq + " characters long - " + value);
      result = false;
    }

    if (!CoreParsingUtils.isOnlyAsciiNumbers(value))
    {
      if (log.isLoggable(Level.FINEST))
        log.finest(logPrefix + "\"" + field + "\" is not only ASCII digits - " + value);
      result = false;
    }

    return result;
  }

  protected boolean checkAddressMap(String field, Logger log, String logPrefix)
  {
    String asValue = responseKeyValues.get(field);

    if (asValue != null)
    {
      // Only the length is checked here; for example, a 30-character map logs "is 30 not 32
      // characters long" and returns false.
      if (asValue.length() == ADDRESS_SET_LENGTH_EXPECTED)
        return true;
      else
        //address map is wrong length
        if (log.isLoggable(Level.FINEST))
          log.finest(logPrefix + "\"" + field + "\" is " +
            asValue.length() + " not " +
            ADDRESS_SET_LENGTH_EXPECTED + " characters long");
    }

    return false;
  }

  protected boolean checkForExpectedKeys(String[] expectedKeys, Logger log, String logPrefix)
  {
    boolean result = true;

    // responses may be missing fields we expect
    for (String eKey : expectedKeys)
      if (!responseKeyValues.containsKey(eKey))
      {
        if (log.isLoggable(Level.FINEST))
          log.finest(logPrefix + "Expected field \"" + eKey + "\" is missing");
        result = false;
      }
      
    return result;
  }
  
  protected boolean checkIsReplyMsgClass(Logger log, String logPrefix)
  {
    // The class code comes from the base ResponseMessage, and any value other than 12 is rejected.
    if(getClsCode() != 12)
    {
      if(log.isLoggable(Level.FINEST))
        log.finest(logPrefix + "Message class does not show as a REPLY");
      
      return false;
    }
    
    return true;
  }
  
  public String getKeyValuesString()
  {
    // Returns an empty string rather than "{}" when nothing has been parsed yet, so the two cases
    // can be told apart in logs.
    if(responseKeyValues == null)
      return "";
    
    // TreeMap ordering sorts the pairs by key, giving a string shaped like
    // {"NB"="0001","NG"="00FF","NS"="..."}.
    return "{" +
      responseKeyValues.entrySet().stream()
        .map(entry -> "\"" + entry.getKey() + "\"=\"" + entry.getValue() + "\"")
          .collect(Collectors.joining(",")) +
    "}";
  }
  
  /**
   * Stays null until a subclass parses the frame; it is shared so that extractDataFields can reuse
   * what isValidResponse parsed.
   */
  protected TreeMap<String, String> responseKeyValues = null ;
}
