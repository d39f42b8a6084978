package com.honeywell.trend.driver.comm.linklayer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.messaging.CoreBuildingUtils;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

/** Frame layout, parity, 8-bit escaping, message type hashes and multi-frame replies. */
class LinkLayerFramingTest
{
  private static byte[] hex(String spaced)
  {
    return HexFormat.of().parseHex(spaced.replace(" ", ""));
  }

  private static byte[] frame(int lan, int device, String t123, byte[] data)
  {
    return CoreBuildingUtils.make7bitSingleFrame(new TrendDeviceAddress((short)lan, (short)device),
        t123.charAt(0), t123.charAt(1), t123.charAt(2), (byte)5, data);
  }

  @Test
  void sevenBitFrameCarriesOddParityFromDestinationToEtx()
  {
    byte[] w00 = frame(0, 0, "w00", CoreBuildingUtils.EMPTY_BYTE_ARRAY);
    FrameUtils.addOddParity(w00, 1, w00.length - 1);
    assertArrayEquals(hex("02 80 80 F7 B0 B0 85 B0 B0 83"), w00);

    // A device on another LAN goes to 7E with the device in X1 and the LAN in X2.
    assertArrayEquals(hex("02 7E 00 77 30 30 05 0C 03 4E 53 03"), frame(3, 12, "w00", "NS".getBytes()));

    // Data bytes with bit 7 set cannot go out in 7-bit mode.
    byte[] data = {0x41, (byte)0xE9, 0x42};
    assertTrue(FrameUtils.transformEightBitBytes(data, 0, 2));
    assertArrayEquals(new byte[] {0x41, '?', 0x42}, data);
  }

  @Test
  void eightBitFrameEscapesFramingBytesInsideTheFrameOnly()
  {
    byte[] framed = hex("82 00 00 77 30 30 05 30 30 02 03 5C 82 83 41 83");
    assertArrayEquals(hex("82 00 00 77 30 30 05 30 30 5C 02 5C 03 5C 5C 5C 82 5C 83 41 83"),
        FrameUtils.addEightBitLiteralisation(framed, 1, framed.length - 2));
  }

  @Test
  void messageTypeHashChecksHeadersAndIgnoresParity()
  {
    // Header bytes still carrying 7-bit parity (w00 as F7 B0 B0) give the same id part.
    assertEquals(0x773030, TransactionId.calculateMessageTypeHash((byte)0xF7, (byte)0xB0, (byte)0xB0));
    assertEquals(0x793146, TransactionId.calculateMessageTypeHash((byte)'y', (byte)'1', (byte)'F'));
    assertThrows(IllegalArgumentException.class,
        () -> TransactionId.calculateMessageTypeHash((byte)'y', (byte)'1', (byte)'g'));
    // V headers are identified by T1 alone.
    assertEquals(0x560000, TransactionId.calculateMessageTypeHash((byte)'V', (byte)'A', (byte)'1'));
  }

  /** A class-12 reply part: data, then the marker (1 more, 4 last), 0x1B + part number, ETX. */
  private static ResponseMessage part(String data, int marker, int number)
  {
    byte[] f = hex("02 00 00 79 31 46 0C 30 30" + HexFormat.of().formatHex(data.getBytes())
        + String.format("%02X%02X03", marker, 0x1B + number));
    ResponseMessage rm = new ResponseMessage(0, MessageFrame.FRAME_TYPE_7_BIT, f);
    rm.setTransactionId(42);
    return rm;
  }

  @Test
  void continuationPartsAreJoinedInPartOrderOnceAllArrived()
  {
    ContinuationFrameManager cfm =
        new ContinuationFrameManager(new TrendContextualisedLogger("[test]", Logger.getLogger("test")));
    assertFalse(cfm.processNewTrendFrame(part("DEF", 4, 1)));
    assertTrue(cfm.processNewTrendFrame(part("ABC", 1, 0)));

    ResponseMessage whole = cfm.getFullyBuiltResponseMessage(42);
    assertEquals("ABCDEF", whole.getFrameAsString());
    assertEquals(0, cfm.getContinuationFrameSegmentsInProcess());
    // A plain reply is not held back.
    assertFalse(cfm.processNewTrendFrame(
        new ResponseMessage(0, MessageFrame.FRAME_TYPE_7_BIT, hex("02 00 00 79 31 46 0C 30 30 41 03"))));
  }

  @Test
  void highNumberedPartArrivingFirstIsHeldUntilTheRestArrive()
  {
    ContinuationFrameManager cfm =
        new ContinuationFrameManager(new TrendContextualisedLogger("[test]", Logger.getLogger("test")));
    assertFalse(cfm.processNewTrendFrame(part("XYZ", 1, 60)));
    assertEquals(1, cfm.getContinuationFrameSegmentsInProcess());
  }
}
