// Stand-in for the host API class javax.baja.license.LicenseException: a licence check that failed.
package javax.baja.license;

public class LicenseException extends RuntimeException
{
  public LicenseException(String message) { super(message); }
}
