// Stand-in for the host's licence manager (what Sys.getLicenseManager() returns): looks features
// up in the station's licence. This machine has no licence, so every look-up is refused.
package javax.baja.license;

public final class LicenseManager
{
  /** Always throws: no licence file is installed, so no feature is licensed. */
  public Feature getFeature(String vendor, String feature) throws FeatureNotLicensedException
  {
    throw new FeatureNotLicensedException(vendor + ":" + feature);
  }
}
