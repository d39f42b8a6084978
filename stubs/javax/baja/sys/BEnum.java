// Stand-in for the host API class javax.baja.sys.BEnum: an immutable enumeration value, an ordinal with its tag in a range.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public abstract class BEnum extends BSimple implements BIDataValue
{
  public abstract int getOrdinal();

  public abstract BEnumRange getRange();

  public String getTag() { return getRange().getTag(getOrdinal()); }

  public String getDisplayTag(Context cx) { return getRange().getDisplayTag(getOrdinal(), cx); }
}
