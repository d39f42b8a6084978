// Stand-in for the host API class javax.baja.util.BTypeSpec: an immutable "module:Type" name of a
// type, resolved to the loaded Type to make instances of it.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("", "", null);
  public static final BTypeSpec DEFAULT = NULL;

  private final String moduleName;
  private final String typeName;
  private final Type type;

  private BTypeSpec(String moduleName, String typeName, Type type)
  {
    this.moduleName = moduleName;
    this.typeName = typeName;
    this.type = type;
  }

  public static BTypeSpec make(String moduleName, String typeName) { return new BTypeSpec(moduleName, typeName, null); }

  /** From "module:Type". */
  public static BTypeSpec make(String spec)
  {
    int i = spec.indexOf(':');
    if (i <= 0 || i == spec.length() - 1) throw new IllegalArgumentException("not module:Type: " + spec);
    return make(spec.substring(0, i), spec.substring(i + 1));
  }

  public static BTypeSpec make(Type type) { return new BTypeSpec(type.getModule().getModuleName(), type.getTypeName(), type); }

  /** The type named, among the types loaded; throws if there is none. */
  public Type getResolvedType()
  {
    if (type != null) return type;
    Type t = Sys.getType(encodeToString());
    if (t == null) throw new IllegalStateException("unknown type " + encodeToString());
    return t;
  }

  public BObject getInstance() { return getResolvedType().getInstance(); }

  @Override
  public String encodeToString() { return this == NULL ? "null" : moduleName + ":" + typeName; }

  @Override
  public BObject decodeFromString(String s) { return s.equals("null") ? NULL : make(s); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);
}
