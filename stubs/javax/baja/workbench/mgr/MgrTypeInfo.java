// Stand-in for the host API class javax.baja.workbench.mgr.MgrTypeInfo: a type a manager can make,
// shown by its name (with its module when another offered type has the same name).
package javax.baja.workbench.mgr;

import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;

public final class MgrTypeInfo
{
  private final Type type;
  private boolean duplicate;

  private MgrTypeInfo(Type type) { this.type = type; }

  public static MgrTypeInfo make(Type type) { return new MgrTypeInfo(type); }

  public static MgrTypeInfo[] makeArray(Type... types)
  {
    MgrTypeInfo[] out = new MgrTypeInfo[types.length];
    for (int i = 0; i < types.length; i++) out[i] = make(types[i]);
    return out;
  }

  /** Marks the types whose names are the same, so they are shown with their modules. */
  public static void markDuplicates(MgrTypeInfo[] types)
  {
    for (MgrTypeInfo a : types)
    {
      for (MgrTypeInfo b : types) if (a != b && a.type.getTypeName().equals(b.type.getTypeName())) a.duplicate = true;
    }
  }

  public BImage getIcon() { return BImage.make(((BObject)type.getInstance()).getIcon()); }

  public BComponent newInstance() throws Exception { return (BComponent)type.getInstance(); }

  @Override
  public String toString() { return duplicate ? type.toString() : type.getTypeName(); }
}
