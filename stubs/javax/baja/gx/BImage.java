// Stand-in for the host API class javax.baja.gx.BImage: an image, here the icon it is made from.
// Nothing is drawn.
package javax.baja.gx;

import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BImage extends BSimple
{
  public static final BImage DEFAULT = new BImage(BIcon.DEFAULT);

  private final BIcon icon;

  private BImage(BIcon icon) { this.icon = icon; }

  public static BImage make(BIcon icon) { return new BImage(icon == null ? BIcon.DEFAULT : icon); }

  @Override
  public String encodeToString() { return icon.encodeToString(); }

  @Override
  public BObject decodeFromString(String s) { return make((BIcon)BIcon.DEFAULT.decodeFromString(s)); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImage.class);
}
