// Stand-in for the host API interface javax.baja.sys.Cursor: walks a sequence of values.
package javax.baja.sys;

public interface Cursor<T> extends AutoCloseable
{
  boolean next();

  T get();

  default Context getContext() { return null; }

  @Override
  void close();
}
