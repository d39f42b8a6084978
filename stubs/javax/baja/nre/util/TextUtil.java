// Stand-in for the host API class javax.baja.nre.util.TextUtil: small text helpers (zero padding,
// replacing, hex digits, friendly names).
package javax.baja.nre.util;

public final class TextUtil
{
  private TextUtil() { }

  /** s with leading zeros added up to width characters; s itself when it is already that long. */
  public static String padZeros(String s, int width)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = s.length(); i < width; i++) sb.append('0');
    return sb.append(s).toString();
  }

  /** s with every occurrence of from replaced by to. */
  public static String replace(String s, String from, String to) { return s.replace(from, to); }

  /** The low eight bits of b as two lower case hex digits. */
  public static String byteToHexString(int b)
  {
    return new String(new char[] { Character.forDigit((b >> 4) & 0xF, 16), Character.forDigit(b & 0xF, 16) });
  }

  /** Each byte as two lower case hex digits, without separators. */
  public static String bytesToHexString(byte[] b) { return ByteArrayUtil.toHexString(b); }

  /**
   * A programmatic name made readable: the first letter upper case and a space before each word
   * that starts with an upper case letter, e.g. "defaultAlarmClass" gives "Default Alarm Class"
   * and "BAlarmFilter" gives "B Alarm Filter".
   */
  public static String toFriendly(String s)
  {
    StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (i == 0)
      {
        sb.append(Character.toUpperCase(c));
        continue;
      }
      char prev = s.charAt(i - 1);
      boolean nextLower = i + 1 < s.length() && Character.isLowerCase(s.charAt(i + 1));
      if (Character.isUpperCase(c) && (!Character.isUpperCase(prev) || nextLower) && prev != ' ') sb.append(' ');
      sb.append(c);
    }
    return sb.toString();
  }
}
