// Stand-in for the host API enum javax.baja.nre.platform.RuntimeProfile: the part of a module
// that runs in a given runtime; rt is the station runtime.
package javax.baja.nre.platform;

public enum RuntimeProfile
{
  rt
}
