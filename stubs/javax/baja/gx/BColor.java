// Stand-in for the host API class javax.baja.gx.BColor: a colour, as red, green and blue.
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BColor extends BSimple
{
  public static final BColor white = new BColor(0xffffff);
  public static final BColor lightGrey = new BColor(0xd3d3d3);

  private final int rgb;

  private BColor(int rgb) { this.rgb = rgb; }

  @Override
  public String encodeToString() { return String.format("#%06x", rgb); }

  @Override
  public BObject decodeFromString(String s) { return new BColor(Integer.parseInt(s.substring(1), 16)); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColor.class);
}
