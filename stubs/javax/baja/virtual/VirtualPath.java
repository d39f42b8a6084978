// Stand-in for the host API class javax.baja.virtual.VirtualPath: the path of a virtual component
// in its gateway's space, as written in a "virtual:" ord: slot names joined by "/".
package javax.baja.virtual;

import javax.baja.naming.SlotPath;

public final class VirtualPath
{
  private VirtualPath() { }

  /** The slot name that a name in a virtual path stands for: the name as written (escaped or not),
   *  escaped as a slot name. */
  public static String toSlotPathName(String virtualPathName)
  {
    return SlotPath.escape(SlotPath.unescape(virtualPathName));
  }
}
