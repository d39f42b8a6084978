// Stand-in for the host API class javax.baja.license.FeatureNotLicensedException: the licence
// grants no such feature.
package javax.baja.license;

public class FeatureNotLicensedException extends LicenseException
{
  public FeatureNotLicensedException(String message) { super(message); }
}
