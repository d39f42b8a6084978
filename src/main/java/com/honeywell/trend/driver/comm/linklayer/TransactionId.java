/*
 * Packs and unpacks the 64-bit ids that name a comms transaction. encode puts a 16-bit site id at
 * bits 40 to 55, a 7-bit LAN address at 32 to 38, a 7-bit device address at 24 to 30 and a 24-bit
 * sequence at bits 0 to 23. The getters undo this with matching shifts and masks.
 * calculateMessageTypeHash checks a three-character header and turns it into that sequence field,
 * so getT1 to getT3 give back the header characters from ids built that way. NONE, zero, marks the
 * absence of an id.
 */
package com.honeywell.trend.driver.comm.linklayer;

public final class TransactionId {

  // ordered by System Id + LAN, OS then sequence

  public static final long NONE = 0x00L;

  private TransactionId() {
    // not used
  }

  /**
   * Example: site 5, LAN 3, device 10 and sequence 0x423132 give 0x0000_0503_0A42_3132. The fields
   * never overlap because each one is masked before it is shifted.
   */
  public static long encode(final int localSiteId,
                            final short lanAddr,
                            final short deviceAddr,
                            final int sequence) {

    long transactionId = (((long) localSiteId & 0xFFFF) << 40);

    // Values out of range wrap silently: LAN 200 is stored as 72 (200 & 0x7F), and a short of -1
    // is stored as 127.
    transactionId |= (((long) lanAddr & 0x7FL) << 32);    // masked to 7 bits
    transactionId |= (((long) deviceAddr & 0x7FL) << 24); // masked to 7 bits
    transactionId |= ((long) sequence & 0xFFFFFF);        // masked to 6 nibbles

    return transactionId;
  }

  /**
   * Calculates a hash specifying the message type. This is generated from the first three letters of the message type.
   * These must be either paired to a valid Trend message header or a number.
   *
   * @param t1          The ascii character value of the first letter in the message header.
   * @param t2          The ascii character value of the second letter in the message header.
   * @param t3          The ascii character value of the third letter in the message header.
   *
   * @return A lookup ID built from the header characters.
   * @throws IllegalArgumentException If the header is not valid for its message type.
   */
  public static int calculateMessageTypeHash(final byte t1, final byte t2, final byte t3) {
    // Each known leading character limits which second and third characters are allowed, and an
    // IllegalArgumentException is thrown otherwise. A leading character with no case passes
    // through default with no check. Most accepted headers fall through to the three-byte value at
    // the end.
    switch (t1) {
        // V payload
      case 86: // V
        switch (t2) {
          case 68: // D
            if (t3 != 85) {
              throw new IllegalArgumentException(
                  String.format("Unexpected VD? payload [%c%c]", (char) t2, (char) t3));
            }
          case 87: // W
            if (t3 != 88) {
              throw new IllegalArgumentException(
                  String.format("Unexpected VW? payload [%c%c]", (char) t2, (char) t3));
            }
            break;

          default:
            break;
        }

        // A V header returns only t1 << 16, leaving out t2 and t3. "VA1" and "V3F" both give
        // 0x560000.
        if (isHexValue(t2) && isHexValue(t3)) {
          return t1 << 16;
        } else {
          throw new IllegalArgumentException(
                  String.format("Unexpected V payload [%c%c]", (char)t2, (char)t3));
        }

        // Time Sync
      case 68: // D
        // A D header is accepted only as "DFF" or "D00".
        if ((t2 == 70 && t3 == 70) || (t2 == 48 && t3 == 48))
        {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected Time Sync Comm's header [%c%c]", (char)t2, (char)t3));
        }

        // Time Profile
      case 48: { // 0
        // This branch returns directly. Second characters 0, 1, 2, 7, 8, 9, A or E are allowed,
        // each with a third character of 0, 1 or F. "01F" gives 0x30314E... rather, 0x303146.
        switch (t2)
        {
          case 48: // 0
          case 49: // 1
          case 50: // 2
          case 55: // 7
          case 56: // 8
          case 57: // 9
          case 65: // A
          case 69: // E
              switch (t3) {
                case 48:
                case 49:
                case 70:
                  return ((t1 & 127) << 16) | ((t2 & 127) << 8) | (t3 & 127);

                default:
                  throw new IllegalArgumentException(
                      String.format("Unexpected Time Profile Comm's header [%c%c]", (char) t2, (char) t3));
              }
          default:
            throw new IllegalArgumentException(
                String.format("Unexpected Time Profile Comm's header [%c%c]", (char) t2, (char) t3));
        }
      }

        // Coded Alarms
      case 70: // F
        // An F header is accepted with 'a' as the second character and any third, or with two hex
        // digits.
        if (t2 == 97 || (isHexValue(t2) && isHexValue(t3))) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected Coded Alarm Comm's [%c%c]", (char)t2, (char)t3));
        }

        // Re-transmitted Alarms
      case 101: // e
        if (isHexValue(t2) && isHexValue(t3)) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected Re-transmitted Alarm Comm's [%c%c]", (char)t2, (char)t3));
        }

        // Summary
      case 49: // 1
      case 53: // 5
      case 55: // 7
      case 76: // L
        if (isHexValue(t2) && isHexValue(t3)) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected Summary Comm's [%c%c]", (char)t2, (char)t3));
        }

        // Random
      case 122: // z
        if (!(isHexValue(t2) && isHexValue(t3))) {
          throw new IllegalArgumentException(
              String.format("Unexpected Random Comm's [%c%c]", (char) t2, (char) t3));
        }
        break;

        // Log Channel
      case 120: // x
        if (t2 == 48 && t3 == 48) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected Log Channel Comm's [%c%c]", (char)t2, (char)t3));
        }

        // Compact Log
      case 121: // y
        if (isHexValue(t2) && isHexValue(t3)) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected Compact Log Comm's [%c%c]", (char)t2, (char)t3));
        }

        // Text pass through
      case 84: // T
        // && binds tighter than ||, so this accepts exactly "TXT" or "T00".
        if (t2 == 88 && t3 == 84 || t2 == 48 && t3 == 48) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected Text Transfer Comm's [%c%c]", (char)t2, (char)t3));
        }

        // Full Precision
      case 66: // B
        if (isHexValue(t2) && isHexValue(t3)) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected Full Precision Comm's [%c%c]", (char)t2, (char)t3));
        }

        // High Precision Log
      case 115: // s
        if (isHexValue(t2) && isHexValue(t3)) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected High Precision Log Comm's [%c%c]", (char)t2, (char)t3));
        }

      case 83: // S
        if (t2 == 48 && t3 == 48) {
          break;
        } else {
          throw new IllegalArgumentException(
              String.format("Unexpected V payload [%c%c]", (char)t2, (char)t3));
        }

      default:
        break;
    }

    // Each character is masked to 7 bits and given its own byte. "B12" gives (66 << 16) | (49 <<
    // 8) | 50 = 0x423132.
    return ((t1 & 127) << 16) | ((t2 & 127) << 8) | (t3 & 127);
  }

  /**
   * Confirms whether a byte is a valid ASCII hexadecimal value (0-9 or uppercase A-F)
   *
   * @param suspectedAsciiHexChar The byte to evaluate.
   * @return True if valid hexadecimal; otherwise, false.
   */
  private static boolean isHexValue(final byte suspectedAsciiHexChar) {
    // Only the characters 0 to 9 and upper-case A to F count; lower-case a to f return false.
    return (suspectedAsciiHexChar >= 48 && suspectedAsciiHexChar <= 57) ||     // 0-9
           (suspectedAsciiHexChar >= 65 && suspectedAsciiHexChar <= 70);       // A-F
  }

  /**
   * For the id 0x0000_0503_0A42_3132 this returns "site = 5 lan = 3 os = 10 t123 = B12".
   */
  public static String toDebugString(final long transactionId) {

    if (transactionId == TransactionId.NONE) {
      return "[none]";
    }

    StringBuilder sb = new StringBuilder();

    sb.append("site = ");
    sb.append(getSiteId(transactionId));

    sb.append(" lan = ");
    sb.append(getLanAddress(transactionId));

    sb.append(" os = ");
    sb.append(getDeviceAddress(transactionId));

    sb.append(" t123 = ");

    sb.append((char) getT1(transactionId));
    sb.append((char) getT2(transactionId));
    sb.append((char) getT3(transactionId));

    return sb.toString();
  }

  public static int getSiteId(final long transactionId) {
    // Each getter shifts and masks with the same width that encode used, so values masked on the
    // way in come back masked. Bit 23 of the sequence is never read back.
    return (int) ((transactionId >> 40) & 0xFFFF);
  }

  public static short getLanAddress(final long transactionId) {
    return (short) ((transactionId >> 32) & 0x7F);
  }

  public static short getDeviceAddress(final long transactionId) {
    return (short) ((transactionId >> 24) & 0x7F);
  }

  public static byte getT1(final long transactionId) {
    return (byte) ((transactionId >> 16) & 0x7F);
  }

  public static byte getT2(final long transactionId) {
    return (byte) ((transactionId >> 8) & 0x7F);
  }

  public static byte getT3(final long transactionId) {
    return (byte) (transactionId & 0x7F);
  }

  /**
   * Gives the same three header characters as toDebugString, without the labels or the NONE check.
   */
  public static String getT123Chars(final long transactionId) {
    StringBuilder sb = new StringBuilder();

    sb.append((char) getT1(transactionId));
    sb.append((char) getT2(transactionId));
    sb.append((char) getT3(transactionId));

    return sb.toString();
  }
}
