// Stand-in for the host API class javax.baja.gx.BBrush: how an area is filled, here a solid colour.
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BBrush extends BSimple
{
  private final BColor color;

  private BBrush(BColor color) { this.color = color; }

  public static BBrush makeSolid(BColor color) { return new BBrush(color); }

  @Override
  public String encodeToString() { return color.encodeToString(); }

  @Override
  public BObject decodeFromString(String s) { return new BBrush((BColor)color.decodeFromString(s)); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrush.class);
}
