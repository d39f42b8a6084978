// Stand-in for the host API class javax.baja.util.ThreadPoolWorker: a worker whose pool of threads
// (at most maxThreads) takes and runs work from its queue at the same time.
package javax.baja.util;

public class ThreadPoolWorker extends Worker
{
  private volatile int maxThreads = 4;

  public ThreadPoolWorker(ITodo todo) { super(todo); }

  /** The number of threads started by the next start. */
  public void setMaxThreads(int n) { maxThreads = Math.max(1, n); }

  @Override
  int threadCount() { return maxThreads; }
}
