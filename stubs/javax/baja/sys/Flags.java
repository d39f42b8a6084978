// Stand-in for the host API class javax.baja.sys.Flags: slot flag bits.
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY = 0x1;
  public static final int TRANSIENT = 0x2;
  public static final int HIDDEN = 0x4;
  public static final int SUMMARY = 0x8;
  public static final int ASYNC = 0x10;
  public static final int CONFIRM_REQUIRED = 0x80;
  public static final int OPERATOR = 0x100;

  private Flags() { }
}
