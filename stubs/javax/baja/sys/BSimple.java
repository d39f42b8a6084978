// Stand-in for the host API class javax.baja.sys.BSimple: an immutable value with a string encoding.
package javax.baja.sys;

public abstract class BSimple extends BValue
{
  public abstract String encodeToString() throws java.io.IOException;

  /** Decodes a value of this value's type from its encoding. */
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    throw new java.io.IOException("cannot decode " + getType());
  }

  private String encoding()
  {
    try
    {
      return encodeToString();
    }
    catch (java.io.IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BSimple && ((BSimple)o).getType() == getType()
      && encoding().equals(((BSimple)o).encoding());
  }

  @Override
  public int hashCode() { return encoding().hashCode(); }

  @Override
  public String toString() { return encoding(); }
}
