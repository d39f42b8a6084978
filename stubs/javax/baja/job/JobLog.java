// Stand-in for the host API class javax.baja.job.JobLog: the timestamped lines a job logs as it runs.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BAbsTime;

public class JobLog
{
  /** One line of the log. */
  public static final class Item
  {
    private final BAbsTime time = BAbsTime.now();
    private final String type;
    private final String message;

    Item(String type, String message)
    {
      this.type = type;
      this.message = message;
    }

    @Override
    public String toString() { return time + " " + type + " " + message; }
  }

  private final List<Item> items = new ArrayList<>();

  public void start(String msg) { add("start", msg); }

  public void message(String msg) { add("message", msg); }

  public void success(String msg) { add("success", msg); }

  public void failed(String msg) { add("failed", msg); }

  public synchronized List<Item> getItems() { return new ArrayList<>(items); }

  private synchronized void add(String type, String msg) { items.add(new Item(type, msg)); }
}
