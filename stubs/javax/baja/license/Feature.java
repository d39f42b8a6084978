// Stand-in for the host API class javax.baja.license.Feature: a licensed feature and its
// attributes. This stand-in has no licence file, so no Feature is ever made (the constructor is
// private and nothing calls it) and check() refuses.
package javax.baja.license;

import java.util.Collections;
import java.util.Map;

public final class Feature
{
  private final String vendor;
  private final String name;
  private final Map<String, String> attributes;

  private Feature(String vendor, String name, Map<String, String> attributes)
  {
    this.vendor = vendor;
    this.name = name;
    this.attributes = Collections.unmodifiableMap(attributes);
  }

  /** The attribute's value, or null when the feature has no such attribute. */
  public String get(String attribute) { return attributes.get(attribute); }

  /** Throws: no licence grants this feature here. */
  public void check() throws FeatureNotLicensedException
  {
    throw new FeatureNotLicensedException(vendor + ":" + name);
  }
}
