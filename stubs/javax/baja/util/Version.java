// Stand-in for the host API class javax.baja.util.Version: a dotted version number such as
// "4.10.1.36", whose parts compare as numbers.
package javax.baja.util;

import java.util.Arrays;

public final class Version implements Comparable<Version>
{
  private final int[] parts;

  /** Parses dot-separated numbers; throws NumberFormatException for anything else. */
  public Version(String version)
  {
    parts = Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
  }

  public int major() { return part(0); }

  public int minor() { return part(1); }

  public int build() { return part(2); }

  private int part(int i) { return i < parts.length ? parts[i] : 0; }

  /** Compares part by part, a missing part counting as 0. */
  @Override
  public int compareTo(Version v)
  {
    for (int i = 0; i < Math.max(parts.length, v.parts.length); i++)
    {
      int c = Integer.compare(part(i), v.part(i));
      if (c != 0) return c;
    }
    return 0;
  }

  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int p : parts) s.append(s.length() == 0 ? "" : ".").append(p);
    return s.toString();
  }
}
