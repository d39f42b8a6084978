// Stand-in for the host API class javax.baja.util.Worker: a thread that takes work from its queue
// and runs it, one item at a time, until stopped.
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Worker
{
  /** A source of work for a worker. */
  public interface ITodo
  {
    /** The next work, waiting up to timeout milliseconds; null if none came. */
    Runnable todo(int timeout) throws InterruptedException;
  }

  private final ITodo todo;
  private final List<Thread> threads = new ArrayList<>();
  private volatile int timeout = 1000;
  private volatile boolean running;

  public Worker(ITodo todo) { this.todo = todo; }

  /** How long a thread waits for work before it looks again whether it should stop. */
  public void setTimeout(int millis) { timeout = millis; }

  public synchronized void start(String name)
  {
    if (running) return;
    running = true;
    int n = threadCount();
    for (int i = 0; i < n; i++)
    {
      Thread t = new Thread(this::loop, n == 1 ? name : name + "-" + i);
      t.setDaemon(true);
      threads.add(t);
      t.start();
    }
  }

  public synchronized void stop()
  {
    running = false;
    for (Thread t : threads) t.interrupt();
    threads.clear();
  }

  /** The number of threads that take work at once. */
  int threadCount() { return 1; }

  private void loop()
  {
    while (running)
    {
      try
      {
        Runnable r = todo.todo(timeout);
        if (r != null) r.run();
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (RuntimeException e)
      {
        Logger.getLogger("sys.worker").log(Level.WARNING, Thread.currentThread().getName() + " work failed", e);
      }
    }
  }
}
