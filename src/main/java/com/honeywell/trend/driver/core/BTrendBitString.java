/*
 * Represents a Niagara bit string of up to eight named bits whose ordinals are the bit values
 * themselves (1, 2, 4 … 128) rather than positions. The length fixes a mask of that many low bits,
 * which decides which ordinals and tags count as valid. The eight tags bit1 to bit8 are registered
 * once in a shared Support table. An optional parameter specification id selects per-parameter
 * display tags from the lexicon, and values convert to a ParameterValue for TEXTComms text.
 * Instances are immutable and round-trip through binary and string encodings that store the bits,
 * length and id.
 */
package com.honeywell.trend.driver.core;

import com.honeywell.trend.driver.comm.support.ParameterValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

@NiagaraType
public final class BTrendBitString extends BBitString {

  /**
   * The bits that are set.
   *
   * Bits can be set depending on the {@link ParameterValue} received for a given parameter.
   */
  private final int bits;

  /**
   * The mask used to prevent bits being set higher than the bit length.
   */
  private final int mask;

  /**
   * The number of bits in the bit string.
   */
  private final int length;

  /**
   * The parameter specification ID associated with this bit string, or -1 if none.
   */
  private final int paramSpecId;

  public static final int BIT_ONE = 1;

  public static final int BIT_TWO = 2;

  public static final int BIT_THREE = 4;

  public static final int BIT_FOUR = 8;

  public static final int BIT_FIVE = 16;

  public static final int BIT_SIX = 32;

  public static final int BIT_SEVEN = 64;

  public static final int BIT_EIGHT = 128;

  /**
   * DEFAULT must stay declared before support, since static fields initialize in textual order and
   * Support is built from it.
   */
  public static final BTrendBitString DEFAULT = make(0, 8);

  /**
   * The translation logic of static field tags -> display tags.
   */
  private static final Lexicon lexicon = Lexicon.make(BTrendBitString.class);

  /**
   * Holds the tag/ordinal maps.
   */
  private static final Support support = new Support(DEFAULT);

  /**
   * Registers each power-of-two ordinal with its tag, so tagToOrdinal("bit5") gives 16.
   */
  static
  {
    support.add(BIT_ONE, "bit1");
    support.add(BIT_TWO, "bit2");
    support.add(BIT_THREE, "bit3");
    support.add(BIT_FOUR, "bit4");
    support.add(BIT_FIVE, "bit5");
    support.add(BIT_SIX, "bit6");
    support.add(BIT_SEVEN, "bit7");
    support.add(BIT_EIGHT, "bit8");
  }

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BTrendBitString.class);

  private BTrendBitString(int bits, int mask, int length, int paramSpecId)
  {
    this.bits = bits;
    this.mask = mask;
    this.length = length;
    this.paramSpecId = paramSpecId;
  }

  /**
   * Create a trend BBitString instance.
   * @param bits the bits that are set
   * @param length the number of bits in the bit string
   * @return a trend BBitString instance
   */
  public static BTrendBitString make(int bits, int length)
  {
    return new BTrendBitString(bits, getMaskForLength(length), length, -1);
  }

  public static BTrendBitString make(int bits, int length, int paramSpecId)
  {
    return new BTrendBitString(bits, getMaskForLength(length), length, paramSpecId);
  }

  public int getLength()
  {
    return length;
  }

  /**
   * Sets the low length bits: length 3 gives 0b111 = 7, and length 0 gives 0, which makes every
   * ordinal invalid.
   */
  private static int getMaskForLength(int length)
  {
    int i = 0;
    int mask = 0;
    int setBit = 1;

    for (; i < length; i++)
    {
      mask = mask | setBit;
      setBit = setBit << 1;
    }

    return mask;
  }

  @Override
  public boolean getBit(int ordinal)
  {
    // Tests the given bit value, not a position, and does not consult the mask: getBit(4) is true
    // when bits is 5.
    return (bits & ordinal) != 0;
  }

  @Override
  public boolean getBit(String tag)
  {
    return getBit(tagToOrdinal(tag));
  }

  @Override
  public int[] getOrdinals()
  {
    // For length 3 the result is {1, 2, 4}.
    int[] ordinals = new int[length];

    for (int i = 0; i < length; i++)
    {
      // Use a left-bit shift to convert the 1st, 2nd, 3rd linear positions of the
      // bits in the bit string into powers of 2
      ordinals[i] = 1 << i;
    }

    return ordinals;
  }

  @Override
  public boolean isOrdinal(int val)
  {
    // Needs an ordinal that is both registered and inside the mask: with length 4, 8 passes but 16
    // fails, and 3 fails because it is not registered.
    return support.isOrdinal(val) && (val & mask) > 0; // Record as true as long as the ordinal is actually there
  }

  @Override
  public String getTag(int val)
  {
    return support.getTag(val);
  }

  @Override
  public String getDisplayTag(int val, Context cx)
  {
    // Lexicon keys use the 1-based bit position, so ordinal 16 looks up
    // VirtualParameter.bits.<id>.5; without an id, the key contains -1.
    int bitPosition = ordinalToBitNumber(val);

    // Try to find a user defined tag for the bit such as "VirtualParameter.bits.<paramSpecId>.<bit>"
    String tagToDisplay = lexicon.get(String.format("VirtualParameter.bits.%d.%d", getParamSpecId(), bitPosition));

    // Use a default tag if no translation was defined
    if (tagToDisplay == null)
    {
      tagToDisplay = getDefaultDisplayTagForBit(bitPosition);
    }

    return tagToDisplay;
  }

  @Override
  public BBitString getInstance(int[] vals)
  {
    // Collects the values that overlap the mask: with length 3, {1, 4, 8} gives bits 5 because 8 &
    // 7 is 0. The result carries no paramSpecId.
    int newBits = 0;

    for (int val : vals)
    {
      if ((val & mask) > 0) // Only instantiate with the actual bits set
      {
        newBits |= val;
      }
    }

    return BTrendBitString.make(newBits, length);
  }

  @Override
  public boolean isTag(String tag)
  {
    if (support.isTag(tag))
    {
      int ordinal = support.tagToOrdinal(tag);
      // A known tag still fails if its bit lies past the length, as with bit5 on a length-4
      // string.
      return (ordinal & mask) > 0;
    }

    // Invalid tag
    return false;
  }

  @Override
  public int tagToOrdinal(String tag)
  {
    return support.tagToOrdinal(tag);
  }

  @Override
  public boolean isEmpty()
  {
    // Checks the raw bits, independent of the mask.
    return bits == 0;
  }

  @Override
  public String getEmptyTag()
  {
    return "none";
  }

  public boolean hasParamSpecId()
  {
    return this.paramSpecId != -1;
  }

  public int getParamSpecId()
  {
    return this.paramSpecId;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof BTrendBitString)
    {
      BTrendBitString other = (BTrendBitString)obj;
      // Equality uses bits and mask only, so two strings that differ only in paramSpecId compare
      // equal.
      return other.bits == this.bits
              && other.mask == this.mask;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(super.hashCode(), bits, mask, length);
  }

  /**
   * Convert this to a string suitable for display.
   * @param cx ; the context
   * @return the text representation
   */
  public String toString(Context cx)
  {
    // Throws IllegalArgumentException for lengths outside 2 to 8, through makeBitStringParamValue.
    return this.toParameterValue().toTextCommsString();
  }

  public ParameterValue toParameterValue()
  {
    return makeBitStringParamValue(this.bits, this.length);
  }

  private static ParameterValue makeBitStringParamValue(int bits, int length)
  {
    switch (length)
    {
    case 2:
      return ParameterValue.makeBitString2(bits);
    case 3:
      return ParameterValue.makeBitString3(bits);
    case 4:
      return ParameterValue.makeBitString4(bits);
    case 5:
      return ParameterValue.makeBitString5(bits);
    case 6:
      return ParameterValue.makeBitString6(bits);
    case 7:
      return ParameterValue.makeBitString7(bits);
    case 8:
      return ParameterValue.makeBitString8(bits);
    default:
      throw new IllegalArgumentException(String.format("Unsupported bit string length: %d", length));
    }
  }

  /*-------------------------------------------------------------------------
   * Binary and remote encoding
   *-------------------------------------------------------------------------*/

  @Override
  public void encode(DataOutput out) throws IOException
  {
    // The field order here must match decode; the mask is not written because make recomputes it
    // from the length.
    out.writeInt(bits);
    out.writeInt(length);
    out.writeInt(paramSpecId);
  }

  @Override
  public BObject decode(DataInput in) throws IOException
  {
    int newBits = in.readInt();
    int newLength = in.readInt();
    int newParamSpecId = in.readInt();
    return BTrendBitString.make(newBits, newLength, newParamSpecId);
  }

  @Override
  public String encodeToString() throws IOException
  {
    // Bits are written in hex and the rest in decimal: bits 26 with length 8 and no id give
    // 1a|8|-1.
    return String.format("%s|%d|%d",
            Integer.toHexString(bits),
            length, paramSpecId);
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      String[] properties = s.split("\\|");
      return BTrendBitString.make(Integer.parseInt(properties[0], 16),
              Integer.parseInt(properties[1]),
              Integer.parseInt(properties[2]));
    }
    catch (Exception e)
    {
      // Any parse error or missing field, such as an ArrayIndexOutOfBoundsException for fewer than
      // three parts, is reported as this IOException.
      throw new IOException("Could not decode bit string from: " + s);
    }
  }

  /*-------------------------------------------------------------------------
   * Localisation utilities
   *-------------------------------------------------------------------------*/

  /**
   * Return the default display text for a bit.
   * @param bitPosition ; the tag number of the bit within the bit string
   * @return the bit display string
   */
  private static String getDefaultDisplayTagForBit(int bitPosition)
  {
    return lexicon.getText("VirtualParameter.bits.default", new Object[] {bitPosition});
  }

  /**
   * Convert the given bit value to a bit position within the bit string.
   * For example, a bit value of "16" would correspond to the 5th bit in the bit string.
   * @param bit ; the bit value
   * @return the bit string position
   */
  private static int ordinalToBitNumber(int bit)
  {
    // Starts at position 1 with the test value at 2, then counts up while the doubled value still
    // fits, which gives the position of the highest set bit: 16 gives 5, 12 gives 4, and 0 or 1
    // give 1.
    int pos = 1;
    int setBit = 1;

    setBit = setBit << 1;

    while ((setBit) <= bit)
    {
      pos++;
      setBit = setBit << 1;
    }

    return pos;
  }


}
