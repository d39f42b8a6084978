// Stand-in for the host API class javax.baja.nre.util.ByteArrayUtil: byte array helpers (hex text,
// copy, compare).
package javax.baja.nre.util;

import java.util.Arrays;

public final class ByteArrayUtil
{
  private ByteArrayUtil() { }

  /** Each byte as two lower case hex digits, without separators. */
  public static String toHexString(byte[] b) { return toHexString(b, 0, b.length); }

  /** The len bytes from off, each as two lower case hex digits, without separators. */
  public static String toHexString(byte[] b, int off, int len)
  {
    StringBuilder sb = new StringBuilder(len * 2);
    for (int i = off; i < off + len; i++) sb.append(TextUtil.byteToHexString(b[i]));
    return sb.toString();
  }

  /** The bytes of a text of hex digit pairs (either case), as made by toHexString. */
  public static byte[] hexStringToBytes(String s)
  {
    if (s.length() % 2 != 0) throw new NumberFormatException("odd number of hex digits: " + s);
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) throw new NumberFormatException("not a hex digit pair at " + 2 * i + ": " + s);
      b[i] = (byte)((hi << 4) | lo);
    }
    return b;
  }

  public static byte[] clone(byte[] b) { return b.clone(); }

  /** True when both arrays have the same length and the same bytes. */
  public static boolean equals(byte[] a, byte[] b) { return Arrays.equals(a, b); }
}
