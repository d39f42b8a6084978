// Stand-in for the host API class javax.baja.agent.BPxView: a Px view of a component: its icon,
// the Px file it shows, the permissions needed to see it and the media it is made for.
package javax.baja.agent;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BPxView extends BComponent
{
  public static final Property icon = newProperty(0, BIcon.DEFAULT, null);
  public static final Property pxFile = newProperty(0, BOrd.NULL, null);
  public static final Property requiredPermissions = newProperty(0, BPermissions.DEFAULT, null);
  public static final Property media = newProperty(0, BTypeSpec.DEFAULT, null);

  public BPxView() { }

  public BPxView(BIcon icon, BOrd pxFile, BPermissions requiredPermissions, BTypeSpec media)
  {
    set(BPxView.icon, icon);
    set(BPxView.pxFile, pxFile);
    set(BPxView.requiredPermissions, requiredPermissions);
    set(BPxView.media, media);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxView.class);
}
