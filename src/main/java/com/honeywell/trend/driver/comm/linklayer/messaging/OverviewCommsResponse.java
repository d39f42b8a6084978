/*
 * Reads an overview reply as a US-ASCII string of the frame's data field and picks single
 * characters out of it by fixed position. These give the device type, sub type, software issue
 * digits and device-dependent information, plus, on a full reply, the text alarm and SYN flags,
 * type set and repoll period. extractDataFields builds that string once, and isValidResponse calls
 * it. Either one must run before the instance getters return anything but null or defaults. Static
 * overloads take the string directly, so text already held elsewhere can be decoded without a
 * response object.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This provides the indirection for the frame data received from the trend exchange.
 * 
 */
public class OverviewCommsResponse
  extends ResponseMessage
  implements IValidatableResponse
{

  /* [Constructors] */
  /**
   * Wraps the actual underlying frame data.
   */
  public OverviewCommsResponse(long receptionStartTime, char frameType, byte[] rawData, int rawDataLength)
  {
    super(receptionStartTime, frameType, rawData, rawDataLength);
  }

  /**
   * Wraps the actual underlying frame data.
   */
  public OverviewCommsResponse(long receptionStartTime, char frameType, byte[] rawData)
  {
    super(receptionStartTime, frameType, rawData);
  }

  /**
   * Wraps an already received response message.
   */
  public OverviewCommsResponse(ResponseMessage prePopulated)
  {
    super(prePopulated);
  }
/* [Internal] */
  private String wcomms;

  /**
   * A reply of 8 to 15 characters, or longer than 16, passes validation on the length check alone;
   * the field checks need exactly 16.
   */
  private static final int MINIMUM_REPLY_LENGTH = 0x8;
  
  private static final int FULL_REPLY_LENGTH = 0x10;
  
  public static final int DEVICE_TYPE_POSITION = 0;
    
  public static final int DEVICE_SUB_TYPE_POSITION = 2;

  public static final int DEVICE_DEPENDENT_INFORMATION_POSITION = 8;
  
  public static final int VCNC_MODE_POSITION = 4;

  /**
   * Position of the major software issue digit; the two minor digits follow it.
   */
  public static final int SOFTWARE_ISSUE_NUMBER_MAJOR_POSITION = 5;
    
  /**
   * The minor digits are actually read at MAJOR plus one and MINOR plus one, which are positions 6
   * and 7; this constant serves only as an offset base.
   */
  public static final int SOFTWARE_ISSUE_NUMBER_MINOR_POSITION = 6;
  
  private static final int TEXT_ALARM_FLAG_POSITION = 9;
  
  private static final int SYN_MSG_FLAG_POSITION = 10;
  
  private static final int REPOLL_PERIOD_POSITION = 13;
  
  /**
   * <pre>
   * Responses shorter than 8 characters are rejected. The flag, type set and
   * repoll period fields are only checked on a full 16 character response.
   * </pre>
   * @param log contains the reporting details interfaces.
   * @return the result of the tests.
   */
  @Override
  public boolean isValidResponse(Logger log, String logPrefix)
  {
    boolean result = true;
    
    //try and snap the data
    extractDataFields();
    
    //is it shorter than minimum?
    if(wcomms.length() < MINIMUM_REPLY_LENGTH)
    {
      if(log.isLoggable(Level.FINEST))
        log.finest(logPrefix + "Raw response data length is not expected length - read " +
           wcomms.length() + " characters")
            ;
      return false;
    }
    
    // Uses exact equality, so a 17-character reply skips every field check just as a 12-character
    // one does.
    boolean fullResponse = wcomms.length() == FULL_REPLY_LENGTH;
    //these pull from the response data itself.
    if(fullResponse)
    {
      
      //Text Alarm Flag
      switch(wcomms.charAt(TEXT_ALARM_FLAG_POSITION))
      {
       case '0':
       case '1':
         break;
        default:
          if(log.isLoggable(Level.FINEST))
            log.finest(logPrefix + "Text Alarm Flag is not as expected - read '" +
              wcomms.charAt(TEXT_ALARM_FLAG_POSITION) + "'")
                ;
          result = false;
      }
      
      //SYN Msg Flag
      switch(wcomms.charAt(SYN_MSG_FLAG_POSITION))
      {
        case '0':
        case '1':
          break;
        default:
          if(log.isLoggable(Level.FINEST))
            log.finest(logPrefix + "SYN message Flag is not as expected - read '" +
               wcomms.charAt(SYN_MSG_FLAG_POSITION) + "'")
               ;
          result = false;
      }
      
      //both Type Set characters must carry the 0x20 marker bit
      if((wcomms.charAt(11) &
         wcomms.charAt(12) &
         0x20) != 0x20)
      {
        // Reached when the AND of both characters with 0x20 is zero: for example, "AB" (0x41,
        // 0x42) fails, while "ab" (0x61, 0x62) passes.
        if(log.isLoggable(Level.FINEST))
          log.finest(logPrefix + "Type Set missing marker bit " +
            "\"" + wcomms.substring(11, 13) + "\"")
            ;
        result = false;
      }
      
      //Repoll Period
      switch(wcomms.charAt(REPOLL_PERIOD_POSITION))
      {
        // Only '0' to '2' pass, although getRepollPeriodMilliseconds maps any other character to
        // 60 seconds.
        case '0':
        case '1':
        case '2':
          break;
        default:
          if(log.isLoggable(Level.FINEST))
            log.finest(logPrefix + "Repoll Period is not as expected - read '" +
              wcomms.charAt(REPOLL_PERIOD_POSITION) + "'" )
              ;
          result = false;
      }
    }//full response
    
    return result;
  }

  public void extractDataFields()
  {
    // Built at most once; later calls return without reading the data field again.
    if(wcomms == null)
      wcomms = new String(this.getDataFieldBytes(), StandardCharsets.US_ASCII);
  }
  
  public Boolean getTextAlarmFlag()
  {
    // Returns null rather than false when the reply is too short or the character is neither '0'
    // nor '1', so callers can tell unknown from off.
    if((wcomms != null) && (wcomms.length() > TEXT_ALARM_FLAG_POSITION))
      switch (wcomms.charAt(TEXT_ALARM_FLAG_POSITION))
      {
         case '0': return Boolean.FALSE;
         case '1': return Boolean.TRUE;
         default : return null;
      }
    else
      return null;
  }

  public Boolean getSYNMessageFlag()
  {
    if((wcomms != null) && (wcomms.length() > SYN_MSG_FLAG_POSITION))
      switch (wcomms.charAt(SYN_MSG_FLAG_POSITION))
      {
        case '0': return Boolean.FALSE;
        case '1': return Boolean.TRUE;
        default : return null;
      }
    else
      return null;
  }
  
  public Integer getRepollPeriodCode()
  {
    if((wcomms != null) && (wcomms.length() > REPOLL_PERIOD_POSITION))
      return new Integer(Character.digit(wcomms.charAt(REPOLL_PERIOD_POSITION), 10));
    else
      return null;
  }
  
  /**
   * <pre>
   * '0' gives 0 ms, '1' gives 15 seconds, anything else 60 seconds.
   * </pre>
   */
  public Long getRepollPeriodMilliseconds()
  {
    // For example, '2' gives 60000 ms, and a character outside '0' to '2' also gives 60000, while
    // a reply of 13 characters or fewer gives null.
    if((wcomms != null) && (wcomms.length() > REPOLL_PERIOD_POSITION))
      switch(wcomms.charAt(REPOLL_PERIOD_POSITION))
      {
        case '0': return new Long(0);
        case '1': return new Long(15*1000);

        case '2': return new Long(60*1000);
        default: return new Long(60*1000);
      }
    else
      return null;
  }
  
  public Character getDeviceType()
  {
    return getDeviceType(wcomms);
  }
  
  public static Character getDeviceType(String wcomms)
  {
    // Any first character is accepted as the type; only a null or empty string gives null.
    if((wcomms != null) && (!wcomms.isEmpty()) )
      return new Character(wcomms.charAt(DEVICE_TYPE_POSITION));
    else
      return null;
  }
  
  public Character getDeviceSubType()
  {
    return getDeviceSubType(wcomms);
  }
  
  public static Character getDeviceSubType(String wcomms)
  {
    if((wcomms != null) && (wcomms.length() > DEVICE_SUB_TYPE_POSITION))
    {
      char c = wcomms.charAt(DEVICE_SUB_TYPE_POSITION);
      
      // A sub type character that is not a digit gives null, so callers only ever see digits.
      return Character.isDigit(c) ? Character.valueOf(c) : null;
    }
    else
      return null;
  }

  public Character getDeviceDependantInformation()
  {
    return getDeviceDependantInformation(wcomms);
  }
  
  public static Character getDeviceDependantInformation(String wcomms)
  {
    if((wcomms != null) && (wcomms.length() > DEVICE_DEPENDENT_INFORMATION_POSITION))
    {
      char c = wcomms.charAt(DEVICE_DEPENDENT_INFORMATION_POSITION);
      
      return isDeviceDependantInfoCharacterDefined(c) ?
        Character.valueOf(c) : null;
    }
    else
      return null;
  }
  
  /**
   * For example, a '0' at position 8 gives null from getDeviceDependantInformation, while a '5'
   * gives '5'.
   */
  private static boolean isDeviceDependantInfoCharacterDefined(char c)
  {
    //NUL, '0' and space mean no information
    switch(c)
    {
      case '\0': return false;
      case '0': return false;
      case ' ': return false;
      
      default: return true;
     }
  }

  //Software issue number as major + minor / 100
  public double getSoftwareIssueNumber()
  {
    return getSoftwareIssueNumber(wcomms);
  }

  //Software issue number as major + minor / 100
  public static double getSoftwareIssueNumber(String wcomms)
  {
    int maj;
    int min;
    double val = 0.0;
    
    maj = getFirmwareVersionMajor(wcomms);
    min = getFirmwareVersionMinor(wcomms);
    
    // Worked example: a major digit '2' with minor digits '0' and '5' gives 2 + 0.05 = 2.05, while
    // an unknown major gives 0.0 even when minor digits exist.
    if(maj > -1)
    {
      val = maj;
      if(min > -1)
        val += (0.01 * min);
    }
    
    return val;
  }

  //Major Version
  public int getFirmwareVersionMajor()
  {
    return getFirmwareVersionMajor(wcomms);
  }

  //Major Version
  public static int getFirmwareVersionMajor(String wcomms)
  {
    // Requires a non-null string, so the instance form needs extractDataFields to have run first.
    if((wcomms.length() > SOFTWARE_ISSUE_NUMBER_MAJOR_POSITION) &&
       Character.isDigit(wcomms.charAt(SOFTWARE_ISSUE_NUMBER_MAJOR_POSITION)))
      return Character.digit(wcomms.charAt(SOFTWARE_ISSUE_NUMBER_MAJOR_POSITION), 10);
    else
      return -1;
  }

  //Minor Version
  public int getFirmwareVersionMinor()
  {
    return getFirmwareVersionMinor(wcomms);
  }
  
  //Minor Version
  public static int getFirmwareVersionMinor(String wcomms)
  {
    char c1;
    char c2;
    int val = -1;
    
    // Needs at least 8 characters so that position 7 exists; shorter strings give -1.
    if(wcomms.length() > SOFTWARE_ISSUE_NUMBER_MINOR_POSITION + 1)
    {
      int minor = 0;
      
      c1 = wcomms.charAt(SOFTWARE_ISSUE_NUMBER_MAJOR_POSITION + 1);
      c2 = wcomms.charAt(SOFTWARE_ISSUE_NUMBER_MINOR_POSITION + 1);
  
      // A non-digit first minor character gives 0 rather than -1, and a non-digit second one
      // leaves only the tens: '3' then 'x' gives 30.
      if(Character.isDigit(c1))
      {
        minor = (c1 - '0') * 10;
        
        if(Character.isDigit(c2))
          minor += c2 - '0';
      }
        
      val = minor;
    }
    
    return val;
  }
  
  public static int getFirmwareVersionForSpecQuery(String wcomms)
  {
    int major = getFirmwareVersionMajor(wcomms);
    int minor = getFirmwareVersionMinor(wcomms);
    
    // For example, major 2 with minor 5 gives 205, while an unknown major gives 0 whatever the
    // minor is.
    if(major > -1)
      if(minor > -1)
        return (major * 100) + minor;
      else
        return major * 100;
    else
      //e.g. not known or not applicable
      return 0;
  }

  public int getFirmwareVersionForSpecQuery()
  {
    return getFirmwareVersionForSpecQuery(wcomms);
  }
}
