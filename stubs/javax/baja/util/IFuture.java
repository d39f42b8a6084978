// Stand-in for the host API interface javax.baja.util.IFuture: work queued to run later.
package javax.baja.util;

public interface IFuture
{
}
