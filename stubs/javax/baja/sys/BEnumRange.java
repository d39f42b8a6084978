// Stand-in for the host API class javax.baja.sys.BEnumRange: the ordinals and tags an enum may take, either those of a frozen enum class or a list made at run time.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;

public final class BEnumRange extends BSimple implements BIDataValue
{
  public static final BEnumRange NULL = new BEnumRange(null, new int[0], new String[0], null, true);
  public static final BEnumRange DEFAULT = NULL;

  /** The frozen enum class, or null for a range made at run time. */
  private final Class<?> frozenClass;
  private final int[] ordinals;
  private final String[] tags;
  /** The instances of a frozen class, in step with ordinals. */
  private final BFrozenEnum[] values;
  private final boolean complete;

  private BEnumRange(Class<?> frozenClass, int[] ordinals, String[] tags, BFrozenEnum[] values, boolean complete)
  {
    this.frozenClass = frozenClass;
    this.ordinals = ordinals;
    this.tags = tags;
    this.values = values;
    this.complete = complete;
  }

  public static BEnumRange make(int[] ordinals, String[] tags)
  {
    if (ordinals.length != tags.length) throw new IllegalArgumentException("ordinals and tags differ in length");
    return new BEnumRange(null, ordinals.clone(), tags.clone(), null, true);
  }

  /** The range of a frozen enum class: its public static final instances, tagged with their field names, first field first. */
  static BEnumRange makeFrozen(Class<?> cls)
  {
    List<BFrozenEnum> found = new ArrayList<>();
    List<String> names = new ArrayList<>();
    boolean complete = true;
    for (Field f : cls.getDeclaredFields())
    {
      int m = f.getModifiers();
      if (f.getType() != cls || !Modifier.isPublic(m) || !Modifier.isStatic(m) || !Modifier.isFinal(m)) continue;
      try
      {
        BFrozenEnum e = (BFrozenEnum)f.get(null);
        if (e == null) complete = false;
        else if (found.stream().noneMatch(x -> x.getOrdinal() == e.getOrdinal()))
        {
          found.add(e);
          names.add(f.getName());
        }
      }
      catch (IllegalAccessException e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    int[] ords = found.stream().mapToInt(BFrozenEnum::getOrdinal).toArray();
    return new BEnumRange(cls, ords, names.toArray(new String[0]), found.toArray(new BFrozenEnum[0]), complete);
  }

  boolean isComplete() { return complete; }

  public boolean isNull() { return frozenClass == null && ordinals.length == 0; }

  private int indexOf(int ordinal)
  {
    for (int i = 0; i < ordinals.length; i++) if (ordinals[i] == ordinal) return i;
    return -1;
  }

  private int indexOf(String tag)
  {
    for (int i = 0; i < tags.length; i++) if (tags[i].equals(tag)) return i;
    return -1;
  }

  /**
   * The enum of an ordinal: the frozen instance, or a dynamic enum on this range. An ordinal not
   * in the range throws InvalidEnumException, unless allowUnknown asks for a dynamic enum of it.
   */
  public BEnum get(int ordinal, boolean allowUnknown)
  {
    int i = indexOf(ordinal);
    if (i >= 0) return values != null ? values[i] : BDynamicEnum.make(ordinal, this);
    if (allowUnknown) return BDynamicEnum.make(ordinal, this);
    throw new InvalidEnumException("ordinal " + ordinal + " not in " + this);
  }

  /** The enum of a tag; a tag not in the range throws InvalidEnumException. */
  public BEnum get(String tag)
  {
    int i = indexOf(tag);
    if (i < 0) throw new InvalidEnumException("tag " + tag + " not in " + this);
    return get(ordinals[i], false);
  }

  public boolean isTag(String tag) { return indexOf(tag) >= 0; }

  /** Whether the ordinal is one of a frozen enum class's range. */
  public boolean isFrozenOrdinal(int ordinal) { return frozenClass != null && indexOf(ordinal) >= 0; }

  /** Whether the ordinal is one of a range made at run time. */
  public boolean isDynamicOrdinal(int ordinal) { return frozenClass == null && indexOf(ordinal) >= 0; }

  /** The tag of an ordinal, or the ordinal in decimal when the range has no tag for it. */
  public String getTag(int ordinal)
  {
    int i = indexOf(ordinal);
    return i >= 0 ? tags[i] : Integer.toString(ordinal);
  }

  /** The tag of an ordinal with its slot path escapes undone. */
  public String getDisplayTag(int ordinal, Context cx) { return SlotPath.unescape(getTag(ordinal)); }

  /** A frozen range as its class name; a dynamic one as "ordinal=tag" pairs joined by commas. */
  @Override
  public String encodeToString()
  {
    if (frozenClass != null) return frozenClass.getName();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ordinals.length; i++)
    {
      if (i > 0) sb.append(',');
      sb.append(ordinals[i]).append('=').append(tags[i]);
    }
    return sb.toString();
  }

  @Override
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try
    {
      if (s.isEmpty()) return NULL;
      if (s.indexOf('=') < 0) return ((BFrozenEnum)Sys.loadType(Class.forName(s)).getInstance()).getRange();
      String[] pairs = s.split(",");
      int[] ords = new int[pairs.length];
      String[] tgs = new String[pairs.length];
      for (int i = 0; i < pairs.length; i++)
      {
        int eq = pairs[i].indexOf('=');
        ords[i] = Integer.parseInt(pairs[i].substring(0, eq));
        tgs[i] = pairs[i].substring(eq + 1);
      }
      return make(ords, tgs);
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      throw new java.io.IOException("not an enum range: " + s);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof BEnumRange)) return false;
    BEnumRange r = (BEnumRange)o;
    return r.frozenClass == frozenClass && Arrays.equals(r.ordinals, ordinals) && Arrays.equals(r.tags, tags);
  }

  @Override
  public int hashCode() { return Arrays.hashCode(ordinals) * 31 + Arrays.hashCode(tags); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumRange.class);
}
