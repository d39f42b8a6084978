// Stand-in for the host API enum javax.baja.rpc.TransportType: the transports an RPC call can come over.
package javax.baja.rpc;

public enum TransportType
{
  box,
  fox
}
