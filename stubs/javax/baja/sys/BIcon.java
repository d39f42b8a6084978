// Stand-in for the host API class javax.baja.sys.BIcon: an immutable icon, the ords of one or more images drawn one over the other.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BIcon extends BSimple
{
  public static final BIcon DEFAULT = std("object.png");

  /** The image ords, the base image first. */
  private final List<String> images;

  private BIcon(List<String> images) { this.images = images; }

  public static BIcon make(String imageOrd) { return new BIcon(List.of(imageOrd)); }

  /** The base icon with the images of the overlay drawn over it. */
  public static BIcon make(BIcon base, BIcon overlay)
  {
    List<String> all = new ArrayList<>(base.images);
    all.addAll(overlay.images);
    return new BIcon(List.copyOf(all));
  }

  /** An icon of the host's standard 16 pixel set. */
  public static BIcon std(String name) { return make("module://icons/x16/" + name); }

  /** The image ords, one a line. */
  @Override
  public String encodeToString() { return String.join("\n", images); }

  @Override
  public BObject decodeFromString(String s) { return new BIcon(Arrays.asList(s.split("\n"))); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);
}
