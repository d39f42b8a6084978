/*
 * Wraps a reply to a LAN map request and turns its key/value text into three values: the address
 * map string and the good and bad message counts. isValidResponse parses the frame into the
 * inherited responseKeyValues map and checks the message class, keys and field formats.
 * extractDataFields reuses that map when it is already filled, and otherwise parses the frame
 * itself, before setting the fields. The address and counter getters read only those fields, so
 * extractDataFields must run first; until then they report no map and -1.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

import static com.honeywell.trend.driver.comm.linklayer.messaging.NetworkInterrogationMessageCodes.ADDRESS_SET_LENGTH_EXPECTED;
import static com.honeywell.trend.driver.comm.linklayer.messaging.NetworkInterrogationMessageCodes.ADDRESS_SET_MAX_ENTRY;
import static com.honeywell.trend.driver.comm.linklayer.messaging.NetworkInterrogationMessageCodes.ADDRESS_SET_MIN_ENTRY;
import static com.honeywell.trend.driver.comm.linklayer.messaging.NetworkInterrogationMessageCodes.NI_MSG_CODE_NB;
import static com.honeywell.trend.driver.comm.linklayer.messaging.NetworkInterrogationMessageCodes.NI_MSG_CODE_NG;
import static com.honeywell.trend.driver.comm.linklayer.messaging.NetworkInterrogationMessageCodes.NI_MSG_CODE_NS;

/**
 * This provides the indirection for the frame data received from the trend exchange.
 * 
 */
public class LocalLanMapResponse
  extends NetworkInterrogationResponse
  implements IValidatableResponse
{


  
  /* [Constructors] */
  /**
   * Wraps the actual underlying frame data.
   */
  public LocalLanMapResponse(long receptionStartTime, char frameType, byte[] rawData, int rawDataLength)
  {
    super(receptionStartTime, frameType, rawData, rawDataLength);
  }

  /**
   * Wraps the actual underlying frame data.
   */
  public LocalLanMapResponse(long receptionStartTime, char frameType, byte[] rawData)
  {
    super(receptionStartTime, frameType, rawData);
  }

  /**
   * Wraps an already received response message.
   */
  public LocalLanMapResponse(ResponseMessage prePopulated)
  {
    super(prePopulated);
  }
/* [Internal] */
  
  private static String[] expectedKeys = 
    new String[] { "NS", "NG", "NB" } ;

  /**
   * Holds the NS value only when it is exactly ADDRESS_SET_LENGTH_EXPECTED characters long; null
   * means the value is absent, the wrong length, or not yet extracted.
   */
  private String networkAddressSet = null;
  
  /**
   * Parsed from the NG hex text, so "00FF" gives 255; it stays -1 until extracted, or when the
   * field is absent or cannot be parsed.
   */
  private int goodMessageCount = -1;

  private int badMessageCount = -1;

  /**
   * Parses the key/value fields of the response and checks the message class,
   * the expected keys, the address map length and the hex counters.
   * @param log contains the reporting details interfaces.
   * @return the result of the tests.
   */
  @Override
  public boolean isValidResponse(Logger log, String logPrefix)
  {
    // Every check runs even after one fails, so each problem gets logged; only a parse failure
    // ends the method early.
    boolean result = true;
    
    if(!checkIsReplyMsgClass(log, logPrefix))
      result = false;
    
    try
    {
      // Storing the parsed map here lets extractDataFields skip a second parse, and the base-class
      // check helpers all read this map.
      responseKeyValues = CoreParsingUtils.getKeyValuePairs(getFrameAsString());
    }
    catch (CoreParsingUtils.GenericParsingException gpe)
    {
      log.finest(gpe.getMessage());
      // Without a parsed map the remaining checks have nothing to read, so the response is
      // rejected at once.
      return false;
    }
    
    if (!checkForExpectedKeys(expectedKeys, log, logPrefix))
      result = false;

    // responses may be the wrong length
    if (!checkAddressMap("NS", log, logPrefix))
      result = false ;

    // NG and NB must each be four hex characters when present; a missing one has already been
    // reported by the expected key check.
    if (!checkHexValue("NG", 4, log, logPrefix))
      result = false ;

    if (!checkHexValue("NB", 4, log, logPrefix))
      result = false ;

    return result;
  }

  public void extractDataFields()
  {
    // Parses again only when isValidResponse has not filled the map; if parsing fails here the map
    // stays null and every field falls back to null or -1.
    if(responseKeyValues == null)
      try
      {
        responseKeyValues = CoreParsingUtils.getKeyValuePairs(getFrameAsString());
      }
      catch (CoreParsingUtils.GenericParsingException gpe)
      {
        gpe.printStackTrace();
      }

    String networkValue =
      responseKeyValues != null ? responseKeyValues.get(NI_MSG_CODE_NS) : null ;
    // A map of the wrong length is dropped rather than kept, so later address lookups return false
    // instead of reading a short string.
    networkAddressSet = (networkValue != null) && (networkValue.length() == ADDRESS_SET_LENGTH_EXPECTED) ?
      networkValue :
      null ;   
    
    String goodValue =
      responseKeyValues != null ? responseKeyValues.get(NI_MSG_CODE_NG) : null ;
    // Integer.parseInt with radix 16 throws NumberFormatException on non-hex text, and catching
    // RuntimeException turns that into -1.
    if(goodValue != null)
      try{ goodMessageCount = Integer.parseInt(goodValue, 16); }
      catch(RuntimeException re){ goodMessageCount = -1; }
    else
      goodMessageCount = -1;

    String badValue =
      responseKeyValues != null ? responseKeyValues.get(NI_MSG_CODE_NB) : null ;
    if(badValue != null)
      try{ badMessageCount = Integer.parseInt(badValue, 16); }
      catch(RuntimeException re){ badMessageCount = -1; }
    else
      badMessageCount = -1;
  }


  /**
   * Check the address set to see if the address is in it.
   * @param address to check
   * @return the result
   */
  public final boolean getAddressInLocalNetworkAddressSet(int address)
  {
    // An address outside 0 to 127 is treated as a caller error and throws, while an in-range
    // address with no extracted map returns false.
    if((address >= ADDRESS_SET_MIN_ENTRY) && (address <= ADDRESS_SET_MAX_ENTRY))
      if(networkAddressSet == null)
        return false;
      else
        return isAddressInMap(address, networkAddressSet);
    else
      throw new RuntimeException("Logic error: Address must be between " +
        ADDRESS_SET_MIN_ENTRY + " - " + ADDRESS_SET_MAX_ENTRY + " inclusive");
  }

 /**
   * This method extracts the reported network address
   * set from the message as a collection of Short addresses.
   * @return the addresses present in the map, empty if there is no map
   */
  public Collection<Short> getAvailableAddressesCollection()
  {
    // A new set is built on every call, so changing the returned set does not affect later calls.
    HashSet<Short> addresses = new HashSet<Short>();

    if (networkAddressSet == null)
      return addresses ;
    
    //Address 1 is included on its own
    if (isAddressInMap(1, networkAddressSet))
      addresses.add((short)1);

    //Addresses 2 and 3 are skipped
    for (int i = 4; i <= ADDRESS_SET_MAX_ENTRY; ++i)
      if (isAddressInMap(i, networkAddressSet))
        addresses.add((short)i);
    
    // For example, a map with only addresses 1, 2 and 5 present yields {1, 5}: address 2 is in the
    // skipped range and the loop starts at 4.
    return addresses;
  }

  public final int getGoodMessageCount()
  {
    return goodMessageCount;
  }

  public final int getBadMessageCount()
  {
    return badMessageCount;
  }

}
