// Stand-in for the host API class javax.baja.naming.SlotPath: a path of slot names, and the
// escaping that makes any text a legal slot name ('$' and two or four hex digits).
package javax.baja.naming;

/**
 * Holds a scheme and slot names, prints them as scheme:/a/b and compares by that text; escape
 * turns each character other than letters, underscore and non-leading digits into '$' plus two hex
 * digits, or '$u' plus four, which unescape reverses.
 */
public class SlotPath
{
  private final String scheme;
  private final String[] names;

  public SlotPath(String scheme, String[] names)
  {
    this.scheme = scheme;
    this.names = names.clone();
  }

  public String getBody() { return "/" + String.join("/", names); }

  public String toDisplayString() { return unescape(getBody()); }

  @Override
  public String toString() { return scheme + ":" + getBody(); }

  @Override
  public boolean equals(Object o) { return o instanceof SlotPath && o.toString().equals(toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }

  private static boolean legal(char c, boolean first)
  {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || (!first && c >= '0' && c <= '9');
  }

  public static String escape(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (legal(c, i == 0)) sb.append(c);
      else if (c < 0x100) sb.append('$').append(String.format("%02x", (int)c));
      else sb.append("$u").append(String.format("%04x", (int)c));
    }
    return sb.toString();
  }

  public static String unescape(String s)
  {
    if (s == null || s.indexOf('$') < 0) return s;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      try
      {
        if (c == '$' && i + 5 < s.length() && s.charAt(i + 1) == 'u')
        {
          sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
          i += 5;
          continue;
        }
        if (c == '$' && i + 2 < s.length())
        {
          sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        }
      }
      catch (NumberFormatException e)
      {
        // not an escape: keep the '$'
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
