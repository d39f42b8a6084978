// Stand-in for the host API interface javax.baja.sys.BIService: a component that the station
// offers as a service of the types it names, found by Sys.getService.
package javax.baja.sys;

public interface BIService extends BInterface
{
  Type[] getServiceTypes();

  void serviceStarted() throws Exception;

  void serviceStopped() throws Exception;
}
