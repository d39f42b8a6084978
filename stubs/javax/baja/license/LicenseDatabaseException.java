// Stand-in for the host API class javax.baja.license.LicenseDatabaseException: the licence
// database could not be read.
package javax.baja.license;

public class LicenseDatabaseException extends LicenseException
{
  public LicenseDatabaseException(String message) { super(message); }
}
