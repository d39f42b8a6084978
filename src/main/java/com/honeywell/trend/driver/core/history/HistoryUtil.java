/*
 * Builds three kinds of log request message for a device, converts strings to ASCII bytes and
 * two-digit hex, decodes the character-encoded numbers used in log replies, and derives how often
 * a device log should be collected. Every request factory takes the destination address from the
 * device configuration and passes the message class, two type bytes and the query through
 * unchanged. The decoders are layered: decodeTRN builds on decodeTIN, which builds on decodeTCN.
 * getIntervalForCollection turns the log interval, capacity and threshold into a rounded
 * collection period.
 */
package com.honeywell.trend.driver.core.history;

import com.honeywell.trend.driver.comm.linklayer.MessageFrame;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.messaging.CompactLogRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.FullPrecisionLogRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.HighPrecisionCompactLogRequest;
import com.honeywell.trend.driver.core.BTrendDevice;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import javax.baja.nre.util.ByteArrayUtil;

/**
 * Common Utility Class for handling History Requests and Reponse creations and conversion.
 */
public class HistoryUtil {

  private HistoryUtil() {
  }

  /**
   * Constructs the Compact Log Request.
   */
  public static CompactLogRequest createCompactLogRequest(BTrendDevice device, String query, byte msgClass, byte t1, byte t2) {
    CompactLogRequest req = new CompactLogRequest(
        '7',
        device.getConfiguration().getDeviceAddress(),
        msgClass, t1, t2, query);
    return req;
  }

  /**
   * Creates the Full-Precision Log request.
   */
  public static RequestMessage createFullPrecisionLogRequest(BTrendDevice device, String query, byte msgClass, byte t1, byte t2) {
    RequestMessage req = new FullPrecisionLogRequest(
        '7',
        device.getConfiguration().getDeviceAddress(),
        msgClass, t1, t2, query);
    return req;
  }

  /**
   * Creates the High-Precision Compact Log Request msg.
   */
  public static RequestMessage createHighPrecisionCompactLogRequest(BTrendDevice device, String query, byte msgClass,
                                                                    byte t2, byte t3) {
    // The byte parameters are named t2 and t3 here, but they fill the same constructor positions
    // as t1 and t2 in the other two factories.
    RequestMessage req = new HighPrecisionCompactLogRequest('7', device.getConfiguration().getDeviceAddress(),
        msgClass, t2, t3, query);
    return req;
  }

  /**
   * Conversion of String to ASCII encoded bytes for sending over wire, falling back to the
   * default charset if ASCII is unsupported.
   */
  public static byte[] convertStringToBytes(String input) {
    try {

      // The ASCII charset name comes from MessageFrame. Characters outside ASCII are replaced by
      // the encoder rather than raising an error.
      return input.getBytes(MessageFrame.CHARSET_ASCII);

    } catch (UnsupportedEncodingException uee) {

      return input.getBytes(Charset.defaultCharset());

    }
  }

  /**
   * Length of the ASCII encoded bytes of the string, falling back to the default charset if
   * ASCII is unsupported.
   */
  public static int getBytesLength(String input) {
    try {

      // Encodes the whole string the same way as convertStringToBytes, so the length always
      // matches the bytes that method would send.
      return input.getBytes(MessageFrame.CHARSET_ASCII).length;

    } catch (UnsupportedEncodingException uee) {

      return input.getBytes(Charset.defaultCharset()).length;

    }
  }

  /**
   * Converts an input number to dual-character hex format, Example: 15 becomes 0F
   */
  public static char[] createHexDualChars(int num) {
    // The byte cast keeps only the low eight bits of num, so 255 gives FF and 256 gives 00.
    String s = ByteArrayUtil.toHexString(new byte[]
        {(byte) num});
    // Pads a one-digit result to two characters. Upper-casing then yields, for example, 0F for 15
    // whatever case ByteArrayUtil returns.
    if (s.length() == 1) {
      s = "0" + s;
    }
    return s.toUpperCase().toCharArray();
  }

  /**
   * TCN encoding, offset by 27.
   */
  public static byte encodeTCN(int num) {
    // Round-trips with decodeTCN only while num + 27 fits in 0 to 127. For example, 5 encodes to
    // 32 and decodes back to 5, but 101 wraps to -128.
    return (byte) (num + 27);
  }

  /**
   * TCN decoding.
   */
  public static int decodeTCN(byte tcn) {
    // The byte is sign-extended before the subtraction, so byte values above 127 decode to
    // negative numbers.
    return tcn - 27;
  }

  /**
   * TIN decoding of two TCNs.
   */
  public static int decodeTIN(byte first, byte second) {
    int hundreds = decodeTCN(first);
    int units = decodeTCN(second);
    // Worked example: TCN bytes 30 and 72 decode to 3 and 45, giving 3 * 100 + 45 = 345. A high
    // part of zero or below is not scaled.
    if (hundreds > 0) {
      hundreds *= 100;
    }
    return hundreds + units;
  }

  /**
   * TRN decoding of three TCNs
   */
  public static double decodeTRN(byte first, byte second, byte third) {
    int tin = decodeTIN(first, second);
    // Unlike the first two bytes, the third is read as raw bits rather than TCN-decoded. Bit 0x20
    // sets the mantissa sign, bit 0x10 the exponent sign, and the low four bits give an exponent
    // of 0 to 15.
    int mantissaSign = 1, flags = (third & 0x20);
    if (flags == 0x20) {
      mantissaSign = -1;
    }
    int exponentSign = 1;
    flags = (third & 0x10);
    if (flags == 0x10) {
      exponentSign = -1;
    }
    double exponent = (third & 0x0f);

    tin *= mantissaSign;
    double value = tin;
    // Worked example: bytes 28 and 52 give a TIN of 125. A third byte of 0x12 has a negative
    // exponent sign and an exponent of 2, so the result is 125 * 10^-2 = 1.25.
    value *= Math.pow(10.0, (exponent * exponentSign));
    return value;
  }

  private static long getIntervalForCollectionUnadjusted(Duration interval, int capacity, int thresholdPercent) {
    final double MAX_PERCENTAGE = 100.0;
    // Takes whole seconds only, so any fractional part of the interval is ignored.
    long periodInSeconds = interval.get(ChronoUnit.SECONDS);
    // Seconds the log can hold before it is full, scaled below by the threshold percentage. For
    // example, a 15-minute interval, capacity 1000 and 80% give 900 * 1000 * 0.8 = 720000 s.
    long maxLoggingPeriod = capacity * periodInSeconds;
    double multiplier = thresholdPercent / MAX_PERCENTAGE;
    return (long) (maxLoggingPeriod * multiplier);
  }

  /**
   * This method is used to derive and align the optimal collection interval from the log interval,
   * capacity and threshold.
   * <p>
   * The result is at least 5m and at most 1w, and is rounded down to a multiple of 5m, 15m, 30m, 1h or 6h
   * depending on its size.
   * <p>
   */
  public static Duration getIntervalForCollection(Duration interval, int capacity, int thresholdPercent) {
    long collectionPeriodInSeconds = getIntervalForCollectionUnadjusted(interval, capacity, thresholdPercent);
    // Trace: 720000 s is more than one day but not more than one week, so it is cut to a multiple
    // of 6 h: 720000 - 720000 % 21600 = 712800 s (198 h). A result of zero or below becomes the
    // 5-minute minimum.
    if (collectionPeriodInSeconds <= FIVE_MINUTE_PERIOD_SECONDS) {
      collectionPeriodInSeconds = FIVE_MINUTE_PERIOD_SECONDS;

    } else if (collectionPeriodInSeconds <= FIFTEEN_MINUTE_PERIOD_SECONDS) {
      collectionPeriodInSeconds -= (collectionPeriodInSeconds % FIVE_MINUTE_PERIOD_SECONDS);

    } else if (collectionPeriodInSeconds <= ONE_HOUR_PERIOD_SECONDS) {
      collectionPeriodInSeconds -= (collectionPeriodInSeconds % FIFTEEN_MINUTE_PERIOD_SECONDS);

    } else if (collectionPeriodInSeconds <= SIX_HOUR_PERIOD_SECONDS) {
      collectionPeriodInSeconds -= (collectionPeriodInSeconds % THIRTY_MINUTE_PERIOD_SECONDS);

    } else if (collectionPeriodInSeconds <= ONE_DAY_PERIOD_SECONDS) {
      collectionPeriodInSeconds -= (collectionPeriodInSeconds % ONE_HOUR_PERIOD_SECONDS);
    } else if (collectionPeriodInSeconds <= ONE_WEEK_PERIOD_SECONDS) {
      collectionPeriodInSeconds -= (collectionPeriodInSeconds % SIX_HOUR_PERIOD_SECONDS);
    } else {
      collectionPeriodInSeconds = ONE_WEEK_PERIOD_SECONDS;
    }
    return Duration.ofSeconds(collectionPeriodInSeconds);
  }

  /**
   * Bucket limits and rounding steps in seconds used by getIntervalForCollection. Only static
   * methods read them, so declaring them after those methods does not matter.
   */
  private static final long FIVE_MINUTE_PERIOD_SECONDS = Duration.ofMinutes(5).get(ChronoUnit.SECONDS);
  private static final long FIFTEEN_MINUTE_PERIOD_SECONDS = Duration.ofMinutes(15).get(ChronoUnit.SECONDS);
  private static final long THIRTY_MINUTE_PERIOD_SECONDS = Duration.ofMinutes(30).get(ChronoUnit.SECONDS);
  private static final long ONE_HOUR_PERIOD_SECONDS = Duration.ofHours(1).get(ChronoUnit.SECONDS);
  private static final long SIX_HOUR_PERIOD_SECONDS = Duration.ofHours(6).get(ChronoUnit.SECONDS);
  private static final long ONE_DAY_PERIOD_SECONDS = Duration.ofHours(24).get(ChronoUnit.SECONDS);
  private static final long ONE_WEEK_PERIOD_SECONDS = Duration.ofDays(7).get(ChronoUnit.SECONDS);
}
