// Stand-in for the host API class javax.baja.sys.BBitString: an immutable set of named bits; subclasses say which ordinals and tags their bits have.
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BBitString extends BSimple
{
  public abstract boolean getBit(int ordinal);

  public abstract boolean getBit(String tag);

  public abstract int[] getOrdinals();

  public abstract boolean isOrdinal(int ordinal);

  public abstract String getTag(int ordinal);

  public abstract String getDisplayTag(int ordinal, Context cx);

  /** A bit string of the same kind with the given ordinals set. */
  public abstract BBitString getInstance(int[] ordinals);

  public abstract boolean isTag(String tag);

  public abstract int tagToOrdinal(String tag);

  public abstract boolean isEmpty();

  /** The tag shown when no bit is set. */
  public abstract String getEmptyTag();

  /** Writes this value in binary form (by default its string encoding). */
  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  /** Reads a value written by encode. */
  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  /** The ordinal and tag tables of a bit string class. */
  public static class Support
  {
    private final BBitString prototype;
    private final Map<Integer, String> tags = new LinkedHashMap<>();
    private final Map<String, Integer> ordinals = new LinkedHashMap<>();

    public Support(BBitString prototype) { this.prototype = prototype; }

    public void add(int ordinal, String tag)
    {
      tags.put(ordinal, tag);
      ordinals.put(tag, ordinal);
    }

    public boolean isOrdinal(int ordinal) { return tags.containsKey(ordinal); }

    public boolean isTag(String tag) { return ordinals.containsKey(tag); }

    public String getTag(int ordinal)
    {
      String tag = tags.get(ordinal);
      if (tag == null) throw new InvalidEnumException("ordinal " + ordinal + " not in " + prototype.getType());
      return tag;
    }

    public int tagToOrdinal(String tag)
    {
      Integer ordinal = ordinals.get(tag);
      if (ordinal == null) throw new InvalidEnumException("tag " + tag + " not in " + prototype.getType());
      return ordinal;
    }
  }
}
