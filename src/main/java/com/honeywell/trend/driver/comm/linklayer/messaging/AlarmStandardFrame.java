/*
 * Turns a received alarm ResponseMessage into an AlarmFrame by choosing a parser from the message
 * format: freeform text (with special handling for 962/963 retransmissions), fixed-width coded,
 * fixed-column text, critical and attribute-tagged messages. parseAlarmMessage is the only entry
 * point. Each format parser checks fixed byte positions or parameter tags and builds a timestamp,
 * taking missing date parts from the station's arrival time. It looks up state and description
 * through TrendAlarmSpecs, fills the inherited AlarmFrame fields and finally runs
 * SanitiseParsedData to normalise item types. A parser failure gives null internally, which the
 * entry point replaces with an InvalidAlarmFrame, so callers never receive null.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.ParameterValueType;
import com.honeywell.trend.driver.comm.support.StrategyElementParser;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.comm.support.TextCommsProtocolType;
import com.honeywell.trend.driver.comm.support.TextCommsSpecConformanceMode;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmEventCategory;
import com.honeywell.trend.driver.specs.alarms.AlarmSpecification.AlarmStates;
import com.honeywell.trend.driver.specs.alarms.TrendAlarmSpecs;

import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.util.Lexicon;

/**
 * AlarmStandardFrame represents Trend engine-generated alarms, ie. ALL standard or recognised
 * alarm messages as defined in the engine specs and standards.
 */
public class AlarmStandardFrame
  extends AlarmFrame
{
  //-----------------------
  // Fields

  protected Integer priority;
  /**
   * Set only by the critical and text parsers; stays null for the other formats.
   */
  protected String  deviceIdentifier;

  /**
   * Holds the raw "V" parameter value for attribute alarms, or the hex-decoded integer for
   * critical alarms; getAlarmValue converts it to a BString on demand.
   */
  protected Object alarmValue;

  /**
   * ASCII space and carriage-return bytes, compared directly against raw datafield bytes by the
   * layout validators below.
   */
  private static final byte SPACE = 32;
  private static final byte CR    = 13;


  //-----------------------------------------
  // Hidden constructor - use parseAlarmMessage() static factory

  private AlarmStandardFrame(TcAlarmFormats format, String tua, short lan, short os, ResponseMessage alarmMsg) {
    // Instances are created only by the format parsers below, which assign the inherited protected
    // fields directly after construction.
    super(format, tua, lan, os, alarmMsg);
  }


  /**
   * Retrieve item priority level. If non-existent in alarm message, returns empty.
   * @return      Priority or None
   */
  public Optional<Integer> getPriority() {
    // Empty for every format except Attribute, and also for an attribute alarm without an "I" tag.
    return Optional.ofNullable(priority);
  }


  /**
   * Retrieve Engine device ID (from AlarmMessage). If not present, returns null.
   * @return      The device ID
   */
  public String getDeviceIdentifier() {
    return deviceIdentifier;
  }


  //----------------------------------------
  /**
   * Nested special case alarm object for invalid alarm responses. This is returned by {@code parseAlarmMessage}
   * if the format of the supplied AlarmResponse is not recognised.
   */
  public static class InvalidAlarmFrame
    extends AlarmFrame {
    /**
     * Constructor - Instantiate an invalid alarm object from supplied ResponseMessage
     * @param tua               Alarm sender or 'TUA header'
     * @param lan               Cluster source address
     * @param os                Origin station
     * @param msg               ResponseMessage that couldn't be parsed
     */
    public InvalidAlarmFrame(String tua, short lan, short os, ResponseMessage msg) {
      // Format None, code UNKN and state Unknown mark a frame that no parser accepted.
      super(AlarmFrame.TcAlarmFormats.None, tua, lan, os, msg);
      alarmCode = "UNKN";
      state     = AlarmStates.Unknown;
      // The raw frame is kept as the text, with control characters escaped so it can be displayed.
      alarmText = sanitiseDatafield(msg.getFrameAsString());
    }


    /**
     * Any character below 32 becomes its two-digit hex value in angle brackets, so CR (13) becomes
     * "<0D>"; characters from 32 upward are copied unchanged.
     */
    private static String sanitiseDatafield(String datafield) {
      StringBuilder sb = new StringBuilder();
      for (char c : datafield.toCharArray()) {
        if (c >= 32)
          sb.append(c);
        else
          sb.append(String.format("<%02X>", (byte)c));
      }
      return sb.toString();
    }
  }


  //-------------------------------------
  /**
   * Nested special case alarm object for raw-text/freeform alarms. EG. this is returned by
   * {@code parseAlarmMessage} if the format of the alarm is freeform. It is also returned
   * for *962/*963 retransmitted alarms.
   */
  public static class FreeformAlarm
    extends AlarmFrame {
    /**
     * Constructor - Instantiate a general Alarm object from supplied details
     * @param tua               Alarm sender or 'TUA header'
     * @param lan               Cluster source address
     * @param os                Origin station
     * @param msg               ResponseMessage from which alarm was parsed
     */
    public FreeformAlarm(String tua, short lan, short os, ResponseMessage msg) {
      // Plain freeform alarms are always Clear with code FREE and the whole frame as text;
      // parse96xRetransmittedAlarm overwrites these fields after construction.
      super(AlarmFrame.TcAlarmFormats.Freeform, tua, lan, os, msg);
      state     = AlarmStates.Clear;
      alarmCode = "FREE";
      alarmText = msg.getFrameAsString();
    }
  }


  //-----------------------------------------
  // Constructor

  /**
   * Parse and return the supplied {@code ResponseMessage} into an AlarmFrame with
   * fields populated from the supplied alarm specs and parameters. Never returns null, even for invalid alarm data
   * If alarm parsing fails, will return an {@code InvalidAlarmFrame} object.
   *
   * @param format      The alarm format, as per the AlarmFrame.TcAlarmFormats enum
   * @param tua         The 'from TU address', 'sender' or TUA header from received message
   * @param lan         The alarm's cluster sender address. May be overridden by the message contents.
   * @param os          The alarm's origin station, station number or device number. Not known for some formats.
   * @param alarmMsg    The ResponseMessage response to be parsed
   * @param adc         Alarm specs, for alarm code/state lookups, text generation, etc
   * @param utcArrivalMs  The station's UTC arrival timestamp for the alarm.
   *                      Used to populate date fields that are missing from the alarm.
   * @return            The resulting AlarmFrame object
   */
  public static AlarmFrame parseAlarmMessage(TcAlarmFormats format, String tua, short lan, short os,
                                             ResponseMessage alarmMsg,
                                             TrendAlarmSpecs adc, long utcArrivalMs)
  {
    // Remains null when the format is neither Freeform nor any standard format, so such messages
    // fall through to InvalidAlarmFrame.
    AlarmFrame alarm = null;
  try {

    if (format == TcAlarmFormats.Freeform) {
      String datafield = alarmMsg.getFrameAsString();
      // Both headers have the same length, which Tokenise96xRetxDatafield relies on when it strips
      // a fixed number of characters.
      if (datafield.startsWith(RETX_962_ALARM_HEADER) || datafield.startsWith(RETX_963_ALARM_HEADER)) {
        alarm = parse96xRetransmittedAlarm(tua, lan, os, alarmMsg, adc, utcArrivalMs);
      }
      // parse96xRetransmittedAlarm returns null when the retransmitted layout does not match, so
      // such frames still become plain freeform alarms.
      if (alarm == null) {               // If still nothing
        alarm = new FreeformAlarm(tua, lan, os, alarmMsg);
      }
    }
    else if (format.getAnyStandard()) {
      // Can return null for an unsupported format or when the message fails that format's
      // validation.
      alarm = parseStandardAlarm(format, tua, lan, os, alarmMsg, adc, utcArrivalMs);
    }

  } catch (Exception e) {
    // Any parser exception is absorbed here; alarm keeps whatever it held before the throw,
    // normally null.
    e.getMessage();
    // Unexpected. Continue, and an invalid alarm object will be returned
  }

    // Guarantees the non-null result promised to callers.
    if (alarm == null) {
      alarm = new InvalidAlarmFrame(tua, lan, os, alarmMsg);
    }
    // Called with the caller's os argument; station numbers parsed from the message body by the
    // 96x or text parsers reach only the constructor, not this call.
    alarm.setSourceFrom(os);
    return alarm;
  }

  // Static helpers

  public static final String RETX_962_ALARM_HEADER = "||*962*||";
  public static final String RETX_963_ALARM_HEADER = "||*963*||";


  /**
   * Strips the header, then splits the rest on "||", trimming every token except the fifth (the
   * alarm code), which keeps its four-character width. Example: "||*962*||||12|| 3||I06||AB
   * C||1230" yields "", "12", "3", "I06", "AB C", "1230".
   */
  private static String[] Tokenise96xRetxDatafield(String datafield) {
    String Retx96xFieldDelimiter  = "||";

    // Strip the fixed-length 962/963 header
    datafield = datafield.substring(RETX_962_ALARM_HEADER.length());
    List<String> tokens = new LinkedList<String>();
    // A final segment without a delimiter becomes the last token; a trailing delimiter ends the
    // loop without adding an empty token. An empty remainder after the header still yields one
    // empty token, because the body runs once.
    do {
      int delimPos = datafield.indexOf(Retx96xFieldDelimiter);
      if (delimPos > -1) {
        if (tokens.size() == 4) {
          // Size 4 means this segment is the fifth token, the alarm code.
          tokens.add(datafield.substring(0, delimPos));     // Alarm code field is kept untrimmed
        } else {
          tokens.add(datafield.substring(0, delimPos).trim());
        }
        datafield = datafield.substring(delimPos + Retx96xFieldDelimiter.length());
      } else {
        tokens.add(datafield);
        datafield = "";
      }
    } while (datafield.length() > 0);
    return tokens.toArray(new String[0]);
  }


  /**
   * Called after fields have been parsed, but before the object construction completed.
   * Applies any conversions etc
   */
  private void SanitiseParsedData() {
    if (hasItem()) {
      if ((itemChar.charValue() == 'P') && (state != AlarmStates.Event)) {
        state = AlarmStates.Event;
      }
      else if (itemChar.charValue() == 'G') {
        itemChar = 'R';      // R for regulator
        itemNum = Optional.empty();
      }
      else if (itemChar.charValue() == 't') {
        // we need space in the itemNum/Char to store the actual source
        boolean isXNC3 = false;
        short xncAlarmType = -1;
        if (alarmCode.indexOf("CXI") != -1) {
          xncAlarmType = (short) Integer.parseInt(alarmCode.substring(3));
          isXNC3 = true;
        }
        else if (alarmCode.indexOf("XI") != -1) {
          xncAlarmType = (short) Integer.parseInt(alarmCode.substring(2));
          isXNC3 = true;
        }
        if (isXNC3) {
          Lexicon lex = Lexicon.make(this.getClass());
          String scriptinfo = lex.getText("alarm.TclAlarmDescription",
                                          new Object[] {(itemNum.isPresent() ? String.valueOf(itemNum.get()) : "?"),
                                                         String.valueOf(xncAlarmType)});
          extraAlarmDataDictionary.put("SourceItem", scriptinfo);
        }
      }
    }
  }


  /**
   * Expects exactly six tokens: an empty connection field, optional cluster, optional station, an
   * optional three-character item, a four-character code and an optional HHMM time. Any mismatch
   * returns null. The result is a FreeformAlarm, but its fields are filled much as a coded alarm's
   * would be.
   */
  private static FreeformAlarm parse96xRetransmittedAlarm(String tua, short lan, short os,
                                                          ResponseMessage rspMsg,
                                                          TrendAlarmSpecs adc, long utcArrivalMs)
  {
      String[] tokens = Tokenise96xRetxDatafield(rspMsg.getFrameAsString());
      if (tokens.length != 6) {
        return null;
      }

      String connection = tokens[0];     // Must be empty in 96x
      if (connection.length() > 0)
        return null;

      // Empty cluster or station tokens keep the caller's values; a non-numeric one rejects the
      // whole frame.
      if (tokens[1].length() > 0) {
        try {
          lan = (short)Integer.parseInt(tokens[1]);
        } catch (NumberFormatException nfe) {
          return null;
        }
      }
      if (tokens[2].length() > 0) {
        try {
          os = (short)Integer.parseInt(tokens[2]);
        } catch (NumberFormatException nfe) {
          return null;
        }
      }

      // If present, convert from hex and convert to ordinal index, EG. 'I06' -> 7
      char itemchar = '?';
      Optional<Integer> itemindex = Optional.empty();
      if (tokens[3].length() > 0) {
        if (tokens[3].length() != 3) {
          return null;
        }
        itemchar = tokens[3].charAt(0);
        // The two item digits are hex and become a one-based index: "I06" gives 'I' and 7, "I0A"
        // gives 11. Non-hex digits throw out of this method to parseAlarmMessage, which then
        // returns an InvalidAlarmFrame.
        itemindex = Optional.of(Integer.parseInt(tokens[3].substring(1), 16) + 1);
      }

      // The untrimmed code must be exactly four characters, otherwise the method falls through to
      // return null.
      if (tokens[4].length() == 4) {
        String alarmcode = tokens[4];

        // 1 Jan 2000 is the fallback timestamp when the time token is empty or the timestamp
        // cannot be built.
        BAbsTime timestamp = BAbsTime.make(2000, BMonth.january, 1);
        if (tokens[5].length() > 0) {
          if (tokens[5].length() != 4) {
            return null;
          }
         try {
          BAbsTime now = BAbsTime.make(utcArrivalMs);
          // The date comes from the arrival time and the clock time from the token, so "1230"
          // becomes 12:30:00 on the arrival day; seconds are always zero.
          timestamp = BAbsTime.make(
                  now.getYear(),            // Alarm date set to today if time known
                  now.getMonth(),
                  now.getDay(),
                  Integer.parseInt(tokens[5].substring(0, 2)),
                  Integer.parseInt(tokens[5].substring(2, 4)), 0, 0);
         } catch (Exception e) { }
        }

        // The state and the description text both come from the specs, keyed by the four-character
        // code.
        AlarmStates         state       = adc.getAlarmStateFromAlarmCode(alarmcode);
        String              alarmtext   = adc.getAlarmDescriptionResourceKey(alarmcode);

        FreeformAlarm alarm = new FreeformAlarm(tua, lan, os, rspMsg);
        alarm.timeStamp       = timestamp;
        alarm.itemChar        = itemchar;
        alarm.itemNum         = itemindex;
        alarm.alarmCode       = alarmcode;
        alarm.alarmText       = alarmtext;
        alarm.state           = state;
        return alarm;
      }

      return null;      // If still nothing
  }


  /**
   * Dialler messages reuse the coded parser, so their frames are recorded with format Coded,
   * because parseCodedAlarm always constructs with Coded.
   */
  private static AlarmStandardFrame parseStandardAlarm(TcAlarmFormats format,
                                               String tua, short lan, short os,
                                               ResponseMessage almMsg,
                                               TrendAlarmSpecs adc, long utcArrivalMs)
  {
    AlarmStandardFrame alarm = null;
    switch (format) {
      case Coded:       alarm = parseCodedAlarm(tua, lan, os, almMsg, adc, utcArrivalMs); break;
      case Text:        alarm = parseTextAlarm(tua, lan, os, almMsg, adc, utcArrivalMs); break;
      case Critical:    alarm = parseCriticalAlarm(tua, lan, os, almMsg, utcArrivalMs); break;
      case Attribute:   alarm = parseAttributeAlarm(tua, lan, os, almMsg, adc); break;
      case Dialler:     alarm = parseCodedAlarm(tua, lan, os, almMsg, adc, utcArrivalMs); break;
      default:          alarm = null; break; // Not a format that needs parsing or not supported
    }
    return alarm;
  }


  /**
   * Parses the datafield as attribute text comms in STRICT mode and uses only the first module
   * named "v"; if there is no such module, the result is null.
   */
  private static AlarmStandardFrame parseAttributeAlarm(String tua, short lan, short os,
                                                        ResponseMessage alarmMsg, TrendAlarmSpecs adc)
  {
    String datafield = alarmMsg.getFrameAsString();
    AlarmStandardFrame alarm = null;

    StrategyElementParser  parser     = new StrategyElementParser();
    StrategyElementTreeRoot  root       = parser.parseElementTree(datafield,
                                                                      TextCommsProtocolType.ATTRIBUTE_TEXT_COMMS,
                                                                      TextCommsSpecConformanceMode.STRICT);
    ArrayList<ModuleElement> modules = root.modules("v");
    if (modules.size() > 0) {
      alarm = parseAttributeAlarmParameters(tua, lan, os, modules.get(0), adc, alarmMsg);
    }
    return alarm;
  }


  /**
   * Reads the tagged parameters into locals, then checks them as a group before building the
   * frame. Unknown tags are ignored, and a repeated tag overwrites the earlier value.
   */
  private static AlarmStandardFrame parseAttributeAlarmParameters(String tua, short lan, short os,
                                                                  ModuleElement module, TrendAlarmSpecs adc,
                                                                  ResponseMessage alarmMsg)
  {
    AlarmStandardFrame alarm        = null;

    AlarmStates state             = AlarmStates.Unknown;
    String itemchar                           = null;
    String itemlabel                          = null;
    String alarmtext                           = "";
    Optional<Integer> alarmtype   = Optional.empty();
    int alarmgroup              = -1;
    int priority                = -1;
    int itemindex               = -1;
    int hour                    = -1;
    int mins                    = -1;
    int secs                    = -1;
    int   day                     = -1;
    int   month                   = -1;
    int   year                    = -1;
    Object value                  = null;

    try {

      if (module != null) {
        for (ParameterElement param : module.parameters()) {
          switch (param.getElementName()) {
            case "$": itemlabel = ParameterValue.toString(param.getParameterValue()); break; // item label
            case "O":
              // A one-bit value maps true to "I" and false to "O"; quoted or unquoted strings are
              // used as they are. Any other type leaves itemchar null, which rejects the alarm
              // below.
              if (param.getParameterValue().getType() == ParameterValueType.BIT_STRING_1_BIT) {
                boolean val  = ParameterValue.toBoolean(param.getParameterValue());
                itemchar = val ? "I" : "O";
              } else if (param.getParameterValue().getType() == ParameterValueType.UNQUOTED_STRING ||
                       param.getParameterValue().getType() == ParameterValueType.QUOTED_STRING) {
                itemchar = ParameterValue.toString(param.getParameterValue());
              }
              break; // item class
            case "U": itemindex = ParameterValue.toInt(param.getParameterValue()); break; // item index
            case "P": alarmtype = Optional.of(new Integer(ParameterValue.toInt(param.getParameterValue()))); break; // Alarm type code
            // Only 0, 1 and 2 give a known state; any other value leaves Unknown, which rejects
            // the alarm below.
            case "R": {                     // State/error code
              int val = ParameterValue.toInt(param.getParameterValue());
              switch (val) {
                case 0: state = AlarmStates.Clear; break;
                case 1: state = AlarmStates.InAlarm; break;
                case 2: state = AlarmStates.Event; break;
                default: state = AlarmStates.Unknown; break;
              }
              break;
            }
            case "H": hour = ParameterValue.toInt(param.getParameterValue()); break;   // hms
            case "N": mins = ParameterValue.toInt(param.getParameterValue()); break;
            case "S": secs = ParameterValue.toInt(param.getParameterValue()); break;
            case "D": day = ParameterValue.toInt(param.getParameterValue()); break;    // dmy
            case "M": month = ParameterValue.toInt(param.getParameterValue()); break;
            // The year arrives as an offset from 2000, so 24 becomes 2024.
            case "Y": year = 2000 + ParameterValue.toInt(param.getParameterValue()); break;
            case "I": priority = ParameterValue.toInt(param.getParameterValue()); break;
            case "V": value = param.getParameterValue().getValue(); break;              // value in alarm/attm msg
            case "G": alarmgroup = ParameterValue.toInt(param.getParameterValue()); break;  // alarm group
            case "T": alarmtext = ParameterValue.toString(param.getParameterValue()); break;   // alarm description text
            case "L": break;                 // notification level, ignored
          }
        }
      }

      // The P, O and R tags are mandatory. Missing date or time tags leave -1, which fails the
      // date check that follows.
      if ((alarmtype.isPresent() == false) || (itemchar == null) || (state == AlarmStates.Unknown)) {
        return null;
      }

      if (dateTimeValuesAreValid(year, month, day, hour, mins, secs) == false) {
        return null;          // ...otherwise timestamp will be junk
      }

      // The specs derive a code from the item type, the alarm type number and the state.
      String alarmcode = adc.getAttributeAlarmCode(itemchar, alarmtype.get().intValue(), state);
      String newAlarmText = adc.getAlarmDescriptionResourceKey(alarmcode);
      // The looked-up description replaces the message's "T" text only when it differs from the
      // code itself; otherwise the "T" text (or "") is kept.
      if (!newAlarmText.equals(alarmcode) || alarmcode == null) {
        alarmtext = newAlarmText;
      }

      // DateTime has been extracted as dmyhms. Convert to a dateTime object for DateTime field
      BAbsTime timestamp = BAbsTime.make(2000, BMonth.january, 1);
      try {
        // BMonth.make takes a zero-based month, so M=3 gives index 2, which is March.
        timestamp = BAbsTime.make(
                year,
                BMonth.make(month-1),
                day,
                hour,
                mins,
                secs, 0);
      } catch (Exception e) { }

      alarm = new AlarmStandardFrame(TcAlarmFormats.Attribute, tua, lan, os, alarmMsg);
      alarm.timeStamp       = timestamp;
      // Only the first character of the item string is kept.
      alarm.itemChar        = (itemchar == null) ? null : itemchar.charAt(0);
      // Without a "U" tag this stores Optional.of(-1), not empty.
      alarm.itemNum         = Optional.of(itemindex);
      alarm.itemLabel       = itemlabel;
      alarm.alarmCode       = alarmcode;
      alarm.alarmText       = alarmtext;
      alarm.state           = state;
      alarm.alarmValue      = value;
      alarm.priority        = (priority == -1) ? null : priority;
      // Stored as -1 when the message had no "G" tag.
      alarm.extraAlarmDataDictionary.put("AlarmGroup", alarmgroup);

      alarm.SanitiseParsedData();

    } catch (Exception e) {
      // An exception thrown after construction still returns the partly filled alarm; one thrown
      // earlier returns null.
      e.getMessage();
    }

    return alarm;
  }


  /**
   * Accepts only exactly 12 characters: item type at 0, hex item number at 2-3 (made one-based),
   * code at 4-7, hour at 8-9 and minutes at 10-11. Character 1 is not read. For example, "I
   * 06ABCD1230" gives item I7, code ABCD and 12:30 on the arrival date.
   */
  private static AlarmStandardFrame parseCodedAlarm(String tua, short lan, short os,
                                                    ResponseMessage alarmMsg,
                                                    TrendAlarmSpecs adc, long utcArrivalMs)
  {
    try {
      String datafield = alarmMsg.getFrameAsString();

      if (datafield.length() != 12) {
        return null;
      }

      Character itemchar = datafield.charAt(0);
      int itemindex = Integer.parseInt(datafield.substring(2, 4), 16) + 1;
      String alarmcode = datafield.substring(4, 8);

      // Digits and spaces are both allowed, so " 9" trims to 9; an all-space field trims to "" and
      // Integer.valueOf throws, which ends in null.
      if (!isValidCodedAlarmDigitField(datafield, 8, 2) || !isValidCodedAlarmDigitField(datafield, 10, 2)) {
        return null;      // Otherwise the timestamp will be junk
      }

      // Construct datetime from the HH:MM received and the arrival date
      BAbsTime now = BAbsTime.make(utcArrivalMs);
      int year = now.getYear();
      int month = now.getMonth().getMonthOfYear();
      int day = now.getDay();        // Alarm date set to today if time known
      int hour = Integer.valueOf(datafield.substring(8, 10).trim());
      int mins = Integer.valueOf(datafield.substring(10, 12).trim());
      int secs = 0;

      // Rejects out-of-range times such as hour 25 or minute 60 before BAbsTime is built.
      if (dateTimeValuesAreValid(year, month, day, hour, mins, secs) == false) {
        return null;            // otherwise the timestamp will be junk
      }
      BAbsTime timestamp = BAbsTime.make(year, BMonth.make(month-1), day, hour, mins, secs, 0);
      AlarmStates state = adc.getAlarmStateFromAlarmCode(alarmcode);
      String alarmtext = adc.getAlarmDescriptionResourceKey(alarmcode);

      AlarmStandardFrame alarm = new AlarmStandardFrame(TcAlarmFormats.Coded, tua, lan, os, alarmMsg);
      alarm.timeStamp       = timestamp;
      alarm.itemChar        = itemchar;
      alarm.itemNum         = Optional.of(itemindex);
      alarm.alarmCode       = alarmcode;
      alarm.alarmText       = alarmtext;
      alarm.state           = state;

      alarm.SanitiseParsedData();
      return alarm;

    } catch (Exception e) {
      e.getMessage();
    }
    return null;      // Any problems will return silently
  }


  /**
   * Reads fixed columns: state word at 0-6, device label at 8-22, hex value at 24-25, day at
   * 27-28, month at 30-31, hour at 33-34 and minutes at 36-37. The text runs from 39 up to the
   * final bell and CR.
   */
  private static AlarmStandardFrame parseCriticalAlarm(String tua, short lan, short os,
                                                       ResponseMessage alarmMsg, long utcArrivalMs)
  {
    AlarmStandardFrame alarm = null;

    try {
      String datafield = alarmMsg.getFrameAsString();
      if (isValidCriticalAlarmFormat(datafield)) {
        AlarmStates state = AlarmStates.Unknown;
        String alarmcode = null;

        // First get alarm code & device ID label
        String statetext = datafield.substring(0, 7).trim();
        // Any of these words gives InAlarm with code SCRI; every other word is treated as cleared,
        // with code CCRI.
        switch (statetext) {        // If alarm is InAlarm in ANY of multiple languages, set code to SCRI
          case "CURRENT":
          case "TAPAHTU":
          case "NORMAL":
          case "LARM 1":
          case "SKJEDDE":
          case "AKTUEL":
          case "AKTUELL":
          case "PASADO":
          case "COURANT":
          case "ATTIVO":
            state = AlarmStates.InAlarm;
            alarmcode = "SCRI";
            break;
          default:        // Presume that any other text means state has cleared
            state = AlarmStates.Clear;
            alarmcode = "CCRI";
            break;
        }

        String devicelabel = datafield.substring(8, 23).trim();
        Object value = null;

        try {
          // A blank or non-hex value field leaves the value null instead of rejecting the alarm.
          value = Integer.parseInt(datafield.substring(24, 26).trim(), 16);
        } catch (Exception e) {
          value = null;
        }

        // Timestamp - Notes: critical alarm source does NOT have a year field.
        int secs = -1;
        int mins = -1;
        int hour = -1;
        int day = -1;
        int month = -1;
        int year = -1;

        try {
          // The year comes from the arrival time; the message has no seconds, so they are zero.
          year = BAbsTime.make(utcArrivalMs).getYear();   // Date info/timestamp has no year, so get from station's UTC
          month = Integer.parseInt(datafield.substring(30, 32).trim());
          day = Integer.parseInt(datafield.substring(27, 29).trim());
          hour = Integer.parseInt(datafield.substring(33, 35).trim());
          mins = Integer.parseInt(datafield.substring(36, 38).trim());
          secs = 0;
        } catch (NumberFormatException e) {
        }
        // A NumberFormatException above leaves some fields at -1, so the alarm is rejected here.
        if (dateTimeValuesAreValid(year, month, day, hour, mins, secs) == false)
          return null;             // Otherwise the timestamp will be junk

        BAbsTime timestamp = BAbsTime.make(year, BMonth.make(month-1), day, hour, mins, secs, 0);
        // Drops the last two bytes, the bell and CR checked by isValidCriticalAlarmFormat.
        String alarmtext = datafield.substring(39, datafield.length() - 2);

        alarm = new AlarmStandardFrame(TcAlarmFormats.Critical, tua, lan, os, alarmMsg);
        alarm.timeStamp         = timestamp;
        alarm.deviceIdentifier  = devicelabel;
        alarm.alarmCode         = alarmcode;
        alarm.alarmText         = alarmtext;
        alarm.state             = state;
        alarm.alarmValue        = value;

        alarm.SanitiseParsedData();
      } // if (isValidCriticalAlarmFormat(...))
    } catch (Exception e) { }
    return alarm;
  }


  /**
   * When the fixed layout is valid, fields are read from set byte columns. Otherwise the whole
   * frame becomes the text (CR replaced by space) with code UNKN, state Unknown, no item and the
   * arrival time as timestamp. Either way a frame is returned.
   */
  private static AlarmStandardFrame parseTextAlarm(String tua, short lan, short os,
                                                   ResponseMessage alarmMsg,
                                                   TrendAlarmSpecs adc, long utcArrivalMs)
  {
    String modulelabel = null;
    String devicelabel = null;
    Character itemchar = null;
    Optional<Integer> itemindex = Optional.empty();
    TreeMap<String, Object> extrainfo = new TreeMap<>();
    AlarmStates state = AlarmStates.Unknown;
    BAbsTime timestamp = BAbsTime.make(utcArrivalMs);

    byte[] bytes = alarmMsg.getDataFieldBytes();
    String alarmtext, alarmcode;

    if (isValidTextAlarmFormat(bytes)) {
      // Columns: device 0-14, module 16-35, description 37-56, code 82-85; the bytes between them
      // are the separators checked by isValidTextAlarmFormat.
      devicelabel = new String(bytes, 0, 15, StandardCharsets.UTF_8).trim();
      modulelabel = new String(bytes, 16, 20, StandardCharsets.UTF_8).trim();
      alarmtext   = new String(bytes, 37, 20, StandardCharsets.UTF_8).trim();
      // The code is not trimmed, so it keeps four characters for the lookups.
      alarmcode   = new String(bytes, 82, 4, StandardCharsets.UTF_8);

      // Use "UNKN" for blank codes as this is valid lookup val
      if (alarmcode.trim().isEmpty()) {
        alarmcode = "UNKN";
      }

      // Network-state alarms combine the labels into the description, drop the module label, use
      // the arrival time and leave the item unset.
      if (adc.getNormalisedCategoryFromAlarmCode(alarmcode) == AlarmEventCategory.NetworkState) {
        // Network discovery alarms have a different format that needs tweaking
        alarmtext = formatNetworkAlarmDescription(devicelabel, modulelabel, alarmtext);
        modulelabel = null;
        // If byte 73 is 'O', the following two digits hold the origin station
        if (bytes[73] == 'O') {
          if (isValidTextAlarmDigitField(bytes, 74, 2, false)) {
            os = (short)Integer.parseInt(new String(bytes, 74, 2, StandardCharsets.UTF_8));      // Network alarm, so do NOT use spaces
          }
        }
        timestamp = BAbsTime.make(utcArrivalMs);
      }
      else {
        // Date and time fields that are blank (-1) are replaced by the arrival time's parts; a
        // two-digit year is offset from 2000, so "24" becomes 2024.
        BAbsTime now = BAbsTime.make(utcArrivalMs);
        int hour    = convertTextAlarmDigitFieldToInt(bytes, 58,60);
        int mins    = convertTextAlarmDigitFieldToInt(bytes, 61,63);
        int day     = convertTextAlarmDigitFieldToInt(bytes, 64,66);
        int month   = convertTextAlarmDigitFieldToInt(bytes, 67,69);
        int year    = convertTextAlarmDigitFieldToInt(bytes, 70,72);
        int second = 0;                 // WARNING - Leave as 0 and make sure UI Alarm table doesn't show seconds
                                        // otherwise every timestamp appears different!

        year = (year != -1) ? (year + 2000) : now.getYear();
        month = (month != -1) ? month : now.getMonth().getMonthOfYear();
        day = (day != -1) ? day : now.getDay();
        hour = (hour != -1) ? hour : now.getHour();
        mins = (mins != -1) ? mins : now.getMinute();
        timestamp = BAbsTime.make(year, BMonth.make(month-1), day, hour, mins, second, 0);

        String tmp;

        // Byte 77 holds the item type and bytes 78-80 the item number; blank fields leave them
        // unset.
        tmp = new String(bytes, 77, 1, StandardCharsets.UTF_8).trim();
        itemchar = !tmp.isEmpty() ? tmp.charAt(0) : null;

        tmp = new String(bytes, 78, 3).trim();
        if (!tmp.isEmpty()) {
          // TOPS alarms carry the real source inside the module label field instead of the item
          // number.
          if ("***".equals(tmp)) {
            // If the object number field is "***", this means that it is an alarm from TOPS,
            // and the real source object can be extracted from the description field
            try {
              TopsSourceObject outVars = new TopsSourceObject();
              if (parseActualSourceObjectFromTopsSpecialTextAlarm(bytes, outVars) && outVars.obj != null) {
                // The source is stored as object text followed by the instance, e.g. "ABCD" and 12
                // give "ABCD12".
                extrainfo.put("SourceItem",
                        outVars.obj+outVars.instance);
                itemindex = Optional.of(new Integer(outVars.instance));
              }
            } catch (Exception e) {
              itemindex = Optional.empty();
            }
          } else {
            try {
              itemindex = Optional.of(Integer.parseInt(tmp));
            } catch (Throwable t) {
              itemindex = Optional.empty();
            }
          }
        }
      }

      // State comes from the code for both the network and the normal layout.
      state = adc.getAlarmStateFromAlarmCode(alarmcode);

    }
    else {
      alarmtext = alarmMsg.getFrameAsString().replace("\r", " ").trim();
      alarmcode = "UNKN";
    }

    AlarmStandardFrame alarm;
    alarm = new AlarmStandardFrame(TcAlarmFormats.Text, tua, lan, os, alarmMsg);
    alarm.timeStamp = timestamp;
    alarm.itemChar = itemchar;
    alarm.itemNum = itemindex;
    alarm.itemLabel = modulelabel;
    alarm.deviceIdentifier = devicelabel;
    alarm.alarmCode = alarmcode;
    alarm.alarmText = alarmtext;
    alarm.state = state;
    // SanitiseParsedData runs after this and may add its own "SourceItem" entry for 't' items,
    // overwriting the TOPS value.
    alarm.extraAlarmDataDictionary.putAll(extrainfo);

    alarm.SanitiseParsedData();
    return alarm;
  }


  /**
   * Joins the three parts as "device, module: text" with whitespace runs collapsed, e.g. ("DEV
   * A", "MOD", "lost  link") gives "DEV A, MOD: lost link".
   */
  private static String formatNetworkAlarmDescription(String devicelabel, String modulelabel, String alarmtext) {
    StringBuilder sb = new StringBuilder();
    normaliseAlarmTextWhiteSpace(devicelabel, sb);
    sb.append(", ");
    normaliseAlarmTextWhiteSpace(modulelabel, sb);
    sb.append(": ");
    normaliseAlarmTextWhiteSpace(alarmtext, sb);
    return sb.toString();
  }


  /**
   * Appends text to builder, replacing each run of whitespace by one space; leading or trailing
   * runs still leave a single space.
   */
  private static void normaliseAlarmTextWhiteSpace(String text, StringBuilder builder) {
    boolean skipws = false;
    for (int i=0; i<text.length(); i++) {
      char c = text.charAt(i);
      if (!Character.isWhitespace(c)) {
        builder.append(c);
        skipws = false;
      }
      else {
        // combine multiple white-space into one
        if (!skipws) {
          builder.append(' ');
          skipws = true;
        }
      }
    }
  }


  /**
   * Carries the two results of parseActualSourceObjectFromTopsSpecialTextAlarm back to its caller.
   */
  private static class TopsSourceObject {
    private String obj;
    private int instance = -1;
  }


  /**
   * Reads the trimmed module label from bytes 16-35. When bytes 29-35 are all digits, it takes the
   * object from label characters 4-7 and the instance from characters 13-19. It returns false only
   * if an exception is thrown; with no digits it returns true and leaves obj null and instance -1.
   */
  private static boolean parseActualSourceObjectFromTopsSpecialTextAlarm(byte[] datafield, TopsSourceObject outVariables) {
    // Extract the real source object of a TOPS alarm from the module label field
    outVariables.obj = null;
    outVariables.instance = -1;
    try {
      String encodedlabel = new String(datafield, 16, 20, StandardCharsets.UTF_8).trim();
      if (isValidTextAlarmDigitField(datafield, 29, 7, false)) {
        // If alarm text actually has an object number
        outVariables.obj = encodedlabel.substring(4, 8).trim();
        outVariables.instance = Integer.parseInt(encodedlabel.substring(13, 20).trim());
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }


  // Static helpers

  // Validate that the datafield for a text alarm has the expected separators at fixed positions
  private static boolean isValidTextAlarmFormat(byte[] datafield) {
    // Only accept datafields of at least 87 bytes
    if (datafield.length < 87)
      return false;
    // Separators and digit fields sit at fixed offsets, so any shift in the layout rejects the
    // frame.
    if (datafield[15]  !=  32) return false;  // space
    if (datafield[36] !=  32) return false;  // space
    if (datafield[57] !=  32) return false;  // space

    // Time and date digit fields may be blank, which parseTextAlarm later fills from the arrival
    // time.
    if (!isValidTextAlarmDigitField(datafield, 58,2, true)) return false;
    if ((datafield[60] != ((byte)':')) && (datafield[60] != ((byte)SPACE))) return false;

    if (!isValidTextAlarmDigitField(datafield,61,2, true)) return false;
      if  (datafield[63] !=  SPACE) return false;

    if  (!isValidTextAlarmDigitField(datafield,64,2, true)) return false;
    if  ((datafield[66] != ((byte)'/')) && (datafield[66] != ((byte)SPACE))) return false;

    if  (!isValidTextAlarmDigitField(datafield,67,2, true)) return false;
    if  ((datafield[69] != ((byte)'/')) && (datafield[69] != ((byte)SPACE))) return false;

    if  (!isValidTextAlarmDigitField(datafield,70,2, true)) return false;
      if  (datafield[72] !=  CR) return false;

    // Byte 73 is either 'O', which introduces a two-digit origin station for network alarms, or a
    // space.
    if ((datafield[73] != ((byte)'O')) && (datafield[73] != ((byte)SPACE))) return false;
      if  (datafield[81] !=  SPACE) return false;
    // The length check above guarantees index 86 exists; longer frames are accepted.
    if (datafield[86] !=  CR)    return false;
    return true;
  }


  /**
   * With allowspace false, any space rejects the field; other non-digit bytes always reject it.
   */
  private static boolean isValidTextAlarmDigitField(byte[] datafield, int start, int count, boolean allowspace) {
    for (int i=start; i<(start+count); i++) {
      if (datafield[i] == SPACE) {
        if (!allowspace)
          return false;
      }
      else if ((datafield[i] < ((byte) '0')) || (datafield[i] > ((byte) '9')))
        return false;
    }
    return true;
  }


  private static boolean isValidCriticalAlarmFormat(String datafield) {
    // The length check counts characters while the indexes below read encoded bytes.
    byte[] rawBytes = datafield.getBytes();
    if (datafield.length() < 39)
      return false;
    if (rawBytes[7]  != SPACE)     return false;
    if (rawBytes[23] != SPACE)     return false;
    if (rawBytes[26] != SPACE)     return false;
    if (rawBytes[29] != ((byte)'/'))     return false;
    if (rawBytes[32] != SPACE)     return false;
    if (rawBytes[35] != ((byte)':'))     return false;
    if (rawBytes[38] != CR)        return false;
    // The frame must end with bell then CR.
    if (rawBytes[rawBytes.length - 2] != 7) return false;       // 7 = bell
    if (rawBytes[rawBytes.length - 1] != CR) return false;
    return true;
  }


  /**
   * Each byte in the range must be an ASCII digit or a space.
   */
  private static boolean isValidCodedAlarmDigitField(String datafield, int start, int count) {
    byte[] rawBytes = datafield.getBytes();
    for (int i=start; i<(start+count); i++) {
      if ((rawBytes[i] < ((byte)'0')) || (rawBytes[i] > ((byte)'9')))
        if (rawBytes[i] != SPACE)           // if not a space (0x20)
          return false;
    }
    return true;
  }


  /**
   * lastposition is exclusive, so (58,60) reads bytes 58-59; a blank or unparseable field returns
   * -1, which callers treat as missing.
   */
  private static int convertTextAlarmDigitFieldToInt(byte[] datafield, int start, int lastposition) {
    String       s;
    s = new String(datafield, start, lastposition - start).trim();
    if (s.length() > 0) {
      try {
        return Integer.parseInt(s);
      } catch (Throwable e) {
        return -1;
      }
    } else
      return -1;
  }


  // Checks that the given fields form a valid calendar date and time of day
  private static boolean dateTimeValuesAreValid(int year, int month, int day, int hour, int minute, int second)
  {
    // YearMonth supplies the month length, including leap years: day 29 passes for 2024-02 but not
    // for 2023-02. A year YearMonth rejects makes it throw, which returns false.
    if ((month < 1) || (month > 12))
      return false;
    else {
      try {
        if ((day < 1) || (day > YearMonth.of(year, month).lengthOfMonth()))
          return false;
      } catch (Throwable t) { return false; }
    }
    if ((hour < 0) || (hour > 23))  return false;
    if ((minute < 0) || (minute > 59))    return false;
    if ((second < 0) || (second > 59))    return false;
    return true;
  }


  //---------------
  // ENGINE-SPECIFIC ALARM FIELDS - eg. Attribute alarm value

  /**
   * Get the alarm value as a BString, or null if there is no value.
   * Usually this field is present in Attribute messages
   *
   * @return      The alarm value as a string or null if no value field present
   */
  public BString getAlarmValue() {
    // Returns null when no value was parsed; otherwise the value's toString, e.g. an Integer 26
    // from a critical alarm becomes "26".
    if (alarmValue == null)
      return null;
    return BString.make(alarmValue.toString());
  }




  // Critical alarms have the name of the critical alarm stored in the text field
  // So update the key fields to reflect the matching critical alarm slot in the device facets
  public void updateCriticalAlarmFields(BTrendDevice device) {
    // Compares the alarm text with device facets criticalAlarm1 to criticalAlarm4. The first exact
    // match sets item type 'M', the matching number and the text as item label; with no match, the
    // fields are unchanged.
    int FIRST_CRITICAL_ALARM = 1;
    int LAST_CRITICAL_ALARM = 4;
    BTrendDeviceConfiguration config = device.getConfiguration();
    BFacets deviceFacets = config.getDeviceFacets();

    String text = getAlarmText();

    for (int i=FIRST_CRITICAL_ALARM; i<=LAST_CRITICAL_ALARM; i++) {
      // Missing facets come back as null and facets that are not BString are skipped.
      BObject o = deviceFacets.get(String.format("criticalAlarm%d", i), null);
      if ((o instanceof BString) && ((BString)o).getString().equals(text)) {
        itemChar = 'M';
        itemNum = Optional.of(i);
        itemLabel = getAlarmText();
        break;
      }
    }
  }

}
