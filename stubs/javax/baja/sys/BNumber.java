// Stand-in for the host API class javax.baja.sys.BNumber: a simple numeric value readable as an int or a double.
package javax.baja.sys;

import javax.baja.data.BIDataValue;

public abstract class BNumber extends BSimple implements BINumeric, BIDataValue
{
  public abstract int getInt();

  public abstract double getDouble();

  @Override
  public double getNumeric() { return getDouble(); }
}
