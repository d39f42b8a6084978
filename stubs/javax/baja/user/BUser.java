// Stand-in for the host API class javax.baja.user.BUser: a station user, known by name, with the
// roles named in its "roles" property (comma-separated).
package javax.baja.user;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser extends BComponent
{
  public static final Property roles = newProperty(0, "", null);

  public boolean hasRole(String role)
  {
    return java.util.Arrays.asList(getString(roles).split(",")).contains(role);
  }

  /** The user's name is the name of its slot in the user service. */
  public String getUsername() { return getName(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);
}
