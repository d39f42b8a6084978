/*
 * Collects the byte values used to build and read TREND frames: start and end markers, the 8-bit
 * escape character and bit masks, message class codes, special addresses, continuation markers,
 * frame length limits and log record type letters.
 */
package com.honeywell.trend.driver.comm.linklayer;

// Short-cut for the many TREND frame byte constants used to make the logic below.
public interface ITrendFrameConstants
{
    // The *P versions here are where Bit7 set; i.e. 8-bit mode start- and end-of-frame bytes.
    public static final int STX = 0x02;
    /**
     * Each P value is its plain counterpart with MSBitByteMask added, so STX 0x02 | 0x80 = 0x82
     * gives STXEP, and ETX 0x03 | 0x80 = 0x83 gives ETXP.
     */
    public static final int STXEP = 0x82;
    public static final int ETXP = 0x83;
    public static final int ETX = 0x03;
    public static final int EIGHT_BIT_LITERALISATION_CHAR = 0x5C; //Backslash character.
    /**
     * Together the two masks split a byte into its top bit and its low seven bits; for example,
     * 0x83 & 0x7F = 0x03.
     */
    public static final int MSBitByteMask = 0x80;
    public static final int LSB7BitsByteMask = 0x7F;
    // MsgTypes
    public static final byte MSG_CLS_BEL = 7;
    public static final byte MSG_CLS_EOT = 4;
    public static final byte MSG_CLS_ACK = 6;
    public static final byte MSG_CLS_ENQ = 5;
    public static final byte MSG_CLS_FF = 12;
    public static final byte MSG_CLS_CR = 13;
    // MsgTypes (internal)
    public static final byte MSG_CLS_SOH = 0x0E;
    public static final byte MSG_CLS_NAK = 0x15;
    public static final byte MSG_CLS_SYN = 0x16;
    // Source address(es)
    public static final byte LOCAL_LAN = 0;
    // Destination address(es)
    public static final byte LOCAL_INC = 10;
    /**
     * INC_ADDRESS and EXTENDED_FRAME_MARKER both equal 126, so the byte value alone does not tell
     * them apart.
     */
    public static final byte INC_ADDRESS = 126;
    public static final byte EXTENDED_FRAME_MARKER = 126;
    public static final byte VISITOR_DESTINATION_ADDRESS = 127;
    // CONTINUATION_FRAME_MESSAGE types.
    public static final byte CONTINUATION_FRAME_SOH = 0x01;
    public static final byte CONTINUATION_FRAME_EOT = 0x04;
    // Lengths
    public static final int MIN_LEGAL_FRAME_LENGTH = 10;
    public static final int MAX_FRAME_LENGTH = 102;
    // Log record types
    public static final char COMPACT_LOG_TYPE = 'y';
    public static final char FULL_PRECISION_LOG_TYPE = 'B'; //for logs etc
    public static final char HIGH_PRECISION_COMPACT_LOG_TYPE = 's';
}
