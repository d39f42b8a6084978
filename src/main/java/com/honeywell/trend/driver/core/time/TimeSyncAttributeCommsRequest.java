/*
 * Text request that carries a clock-setting command to one controller. The constructor stores the
 * device config, time zone, PIN and logger. The datafield is built later, in
 * updatePredispatchFraming, so the time sent is read just before the frame goes out. The datafield
 * holds the PIN, a T command with hour, minute, day, month and two-digit year, and extra
 * parameters chosen from the device type and firmware major version decoded from the identity.
 * Those extras are C for seconds, W for day of week and U for UTC offset. The new bytes are
 * spliced in before the frame's final byte, and the superclass then wraps the frame for
 * transmission.
 */
package com.honeywell.trend.driver.core.time;

import com.honeywell.trend.driver.comm.linklayer.IUplinkNode;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.TextCommsRequest;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * The time sync request. This ensures the correct time attributes of the 
 * message are included when sent.
 * 
 */
public class TimeSyncAttributeCommsRequest extends TextCommsRequest {

  /**
   * Create a time synchronisation attribute comms request.
   * 
   * @param config The configuration of the device which is to be updated.
   * @param tz     The controller operating time zone.
   * @param pin    The controller PIN.
   * @param logger The controller logger.
   */
  public TimeSyncAttributeCommsRequest(
          BTrendDeviceConfiguration config,
          TimeZone tz, String pin,
          TrendContextualisedLogger logger) {
    // The datafield starts empty. The real text is inserted only at dispatch time.
    super('7', config.getDeviceAddress(), (byte) 4, "");
    this.config = config;
    this.tz = tz;
    this.pin = pin;
    this.logger = logger;
  }
  
  @Override
  public void updatePredispatchFraming(IUplinkNode cnc) {
    // When the message is ready to send, generate the time sync text data, so
    // that the time sent is taken as close as possible to the dispatch time.
    final String datafield = generateWriteDatafield();
    
    // Insert the datafield
    final byte[] originalFrame = this.frameData;
    // For example, with dataLength 6 and a 24-byte datafield, the new frame is 30 bytes. Bytes 0–4
    // are copied, the datafield fills 5–28, and the old final byte goes to 29.
    final byte[] datafieldBytes = datafield.getBytes(StandardCharsets.UTF_8);
    // Output size will be the total size of the parameters and the additional data size
    final byte[] modifiedFrame = new byte[this.dataLength + datafieldBytes.length];
    // First, copy in the current content but without the final byte
    System.arraycopy(originalFrame, 0, modifiedFrame, 0, this.dataLength - 1);
    // Insert the datafield
    System.arraycopy(datafieldBytes, 0, modifiedFrame, this.dataLength - 1, datafieldBytes.length);
    // Append the final byte of the original frame
    modifiedFrame[modifiedFrame.length - 1] = originalFrame[originalFrame.length - 1];
    // Both the frame and its length are replaced before super runs, so the superclass frames the
    // expanded content.
    this.frameData = modifiedFrame;
    this.dataLength = modifiedFrame.length;
    // The data has been inserted. Call super to wrap this for transmission
    super.updatePredispatchFraming(cnc);
  }
  
  /**
   * Generate the write datafield when the request is about to be dispatched.
   * @return The datafield text.
   */
  private String generateWriteDatafield() {
    // All local values below come from the controller's zone, not the station's.
    final ZoneId id = tz.toZoneId();

    final LocalTime time = time(id);
    final LocalDate date = date(id);

    //  - [Pin]T(H=[Hour],N=[Minute],D=[Day],M=[Month],Y=[Year])
    // The datafield is built per dispatch, so each message has a dynamic size.
    if (logger.isLoggable(Level.INFO)) {
      DateTimeFormatter df = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
      DateTimeFormatter tf = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
      logger.info(String.format("Generating new time sync messsage for controller. Local date = %s. Local time = %s. Controller time zone = '%s'.",
              date.format(df), time.format(tf), id));
    }
    // The numbers are written as unpadded decimals, so 09:05 gives H=9,N=5. The year has 2000
    // subtracted. The bracket stays open until the extra parameters are appended.
    String datafield = String.format("%sT(H=%d,N=%d,D=%d,M=%d,Y=%d", 
            pin, 
            time.getHour(), 
            time.getMinute(),
            date.getDayOfMonth(), 
            date.getMonthValue(),
            date.getYear() - YEAR_2K
    );
    // Each extra parameter already starts with a comma, so it follows Y directly.
    datafield += getDeviceSpecificParameters(date, time, id);
    datafield += ')';
    return datafield;
  }
  
  /**
   * Get the parameters which depend on the device type and firmware version.
   * @return The additional parameters, each preceded by a comma.
   */
  private String getDeviceSpecificParameters(LocalDate date, LocalTime time, ZoneId zone) {
    final StringBuilder sb = new StringBuilder();
    final BTrendDeviceIdentity identity = config.getIdentification();
    // The identity keeps these bytes hex-encoded, and they are turned back into ASCII text before
    // the device type and version are parsed.
    final String wcomms = new String(
            ByteArrayUtil.hexStringToBytes(identity.getHexEncodedWComms()),
            StandardCharsets.US_ASCII
    );
    // If the device type cannot be read, no extra parameters are added and only the base command
    // is sent.
    final Character deviceType = OverviewCommsResponse.getDeviceType(wcomms);
    final int majorVersion = OverviewCommsResponse.getFirmwareVersionMajor(wcomms);
    if (deviceType != null) {
      // Extras are always added in the order C, then W, then U. For example, type 'q' at major
      // version 2 gets all three.
      if (hasSecondsParameter(deviceType, majorVersion)) {
        sb.append(String.format(",C=%d", time.getSecond()));
      }
      if (hasDayOfWeekParameter(deviceType)) {
        // The day of week uses the ISO numbering, 1 for Monday through 7 for Sunday.
        sb.append(String.format(",W=%d", date.getDayOfWeek().getValue()));
      }
      if (deviceType == 'q') {
        addIq3And4Parameters(zone, sb, majorVersion);
      }
    }
    return sb.toString();
  }
  
  /**
   * Whether the device type accepts the day of week parameter.
   */
  private static boolean hasDayOfWeekParameter(char deviceType) {
    // The two device types listed here get no W parameter. Every other readable type does.
    return (deviceType != '<') // IQECO
            && (deviceType != ';');
  }
  
  /**
   * Whether the device accepts the seconds parameter:
   *   - IQ3 and IQ4 device type
   *   - IQECO v2.xx and later
   */
  private static boolean hasSecondsParameter(char deviceType, int majorVersion) {
    // Type 'q' always sends seconds. Type '<' sends them only from major version 2.
    return (deviceType == 'q') 
            || (deviceType == '<' && majorVersion >= IQECO_VERSION_2_FW_MAJOR);
  }
  
  /**
   * Add params for IQ3 and 4.
   */
  private void addIq3And4Parameters(ZoneId zone, StringBuilder sb, int majorVersion) {
    // Firmware version 2.xx and later takes the offset to UTC in minutes
    if (majorVersion >= IQ3_VERSION_2_FW_MAJOR) {
      // The offset is taken at the current instant in the zone, so daylight saving in force now is
      // included.
      final ZonedDateTime now = ZonedDateTime.now(zone);
      // Offsets can be negative
      final Duration offset = Duration.ofSeconds(now.getOffset().getTotalSeconds());
      if (logger.isLoggable(Level.FINE)) {
        // For example, an offset of -05:00 is -18000 s, which is logged and sent as U=-300.
        logger.fine(String.format("Will set UTC offset parameter in controller for zone '%s'. Offset = %d minutes.", zone, offset.toMinutes()));
      }
      sb.append(String.format(",U=%d", offset.toMinutes()));
    }
  }
  
  /**
   * The major version number where the firmware supported the UTC offset parameter.
   */
  private static final int IQ3_VERSION_2_FW_MAJOR = 2;
  
  /**
   * The major version number where the firmware supported second granularity.
   */
  private static final int IQECO_VERSION_2_FW_MAJOR = 2;
  
  /**
   * Get the current local date in the given zone. Overridable.
   * @param id The zone.
   * @return The current date.
   */
  protected LocalDate date(ZoneId id) {
    // Create a local date in the time zone without the need to include the
    // time
    return LocalDate.now(id);
  }
  
  /**
   * Get the current local time in the given zone. Overridable.
   * @param id The zone.
   * @return The current time.
   */
  protected LocalTime time(ZoneId id) {
    // Create a local time in the time zone. The daylight saving time and other
    // adjustments should be applied by this time.
    return LocalTime.now(id);
  }
  
  private final BTrendDeviceConfiguration config;
  private final TimeZone tz;
  private final String pin;
  private final TrendContextualisedLogger logger;
  
  /**
   * The year is sent as its offset from 2000.
   */
  private static final int YEAR_2K = 2000; // e.g. 2018 is sent as 18
}
