// The example station console: it does the host's part. It creates a station (a services folder
// with the job, alarm and history services, and a drivers folder with a BTrendNetwork), starts it
// to steady state, then reads commands, one a line, from standard input, as a user would act in
// the host. Nothing of a job is done here: each command only reaches the project's own actions,
// jobs, RPC methods and ords.
//
//   ls PATH | get PATH | set PATH VALUE | add PATH NAME TYPE | invoke PATH ACTION [ARG [name=value ...]]
//   rpc CLASS.METHOD [ARG ...] [key=value ...] | ord ORD | spy PATH | wait SECONDS | quit
package stationconsole;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.honeywell.trend.driver.core.BTrendNetwork;
import com.honeywell.trend.driver.core.tua.BTuaOrdScheme;
import com.tridium.history.BHistory;

import javax.baja.alarm.BAlarmService;
import javax.baja.history.BHistoryService;
import javax.baja.history.BTrendRecord;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BFolder;

public final class StationConsole
{
  private final BStation station;
  private final PrintStream out;

  public StationConsole(PrintStream out)
  {
    this.out = out;
    // The host registers the ord schemes its modules declare: TrendN4 declares tua (BTuaOrdScheme).
    BOrd.register(BTuaOrdScheme.INSTANCE);
    station = new BStation("station");
    BFolder services = new BFolder();
    services.add("JobService", new BJobService());
    services.add("AlarmService", new BAlarmService());
    services.add("HistoryService", new BHistoryService());
    station.add("Services", services);
    BFolder drivers = new BFolder();
    drivers.add("TrendNetwork", new BTrendNetwork());
    station.add("Drivers", drivers);
  }

  public BStation getStation() { return station; }

  public void start() { station.startStation(); }

  public void stop() { station.stopStation(); }

  public static void main(String[] args) throws Exception
  {
    StationConsole console = new StationConsole(System.out);
    console.start();
    System.out.println("station started");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null)
    {
      if (line.trim().equals("quit")) break;
      console.run(line);
    }
    console.stop();
    System.out.println("station stopped");
    System.exit(0);
  }

  /** Runs one command line; a failure is printed, not thrown. */
  public void run(String line)
  {
    String[] w = line.trim().split("\\s+", 4);
    if (w[0].isEmpty() || w[0].startsWith("#")) return;
    try
    {
      switch (w[0])
      {
        case "ls": ls(resolve(w[1])); break;
        case "get": get(w[1]); break;
        case "set": set(w[1], w.length > 2 ? line.trim().split("\\s+", 3)[2] : ""); break;
        case "add": add(w[1], w[2], w[3]); break;
        case "invoke": invoke(w[1], w[2], w.length > 3 ? w[3] : null); break;
        case "rpc": rpc(words(line.trim())); break;
        case "ord": ord(line.trim().substring(4).trim()); break;
        case "spy": spy(w[1]); break;
        case "wait": Thread.sleep((long)(Double.parseDouble(w[1]) * 1000)); break;
        default: out.println("unknown command: " + w[0]);
      }
    }
    catch (Throwable e)
    {
      Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
      out.println("error: " + t);
    }
  }

  /** A slot path such as /Drivers/TrendNetwork resolved from the station. */
  private BObject resolve(String path)
  {
    return BOrd.make("station:|slot:" + path).get();
  }

  private void ls(BObject obj)
  {
    if (!(obj instanceof BComplex))
    {
      out.println(obj);
      return;
    }
    BComplex c = (BComplex)obj;
    if (c instanceof BComponent) ((BComponent)c).loadSlots();
    for (Slot s : c.getSlotsArray())
    {
      if (s instanceof Property)
      {
        BValue v = c.get((Property)s);
        String text = v instanceof BComplex ? "" : " = " + (v == null ? "null" : v.toString(null));
        out.println(s.getName() + " (" + c.getDisplayName(s, null) + ") : " + (v == null ? "?" : v.getType()) + text);
      }
      else
      {
        out.println(s.getName() + " : action");
      }
    }
  }

  /** Prints a value; a component is leased, as a user's view of it would subscribe it, and printed with its handle ord. */
  private void get(String path)
  {
    BObject obj = resolve(path);
    if (obj instanceof BComponent) ((BComponent)obj).lease();
    out.println(obj instanceof BComponent ? ((BComplex)obj).getSlotPath() + " : " + obj.getType()
      + " " + ((BComponent)obj).getHandleOrd() : obj.toString(null));
  }

  /** Sets a property: a simple value from its text, or a complex one (a point's proxyExt) to a new instance of a type. */
  private void set(String path, String text) throws Exception
  {
    int slash = path.lastIndexOf('/');
    BComplex parent = (BComplex)resolve(slash == 0 ? "/" : path.substring(0, slash));
    Property p = parent.getProperty(path.substring(slash + 1));
    if (p == null) throw new IllegalArgumentException("no property " + path);
    BValue old = parent.get(p);
    parent.set(p, old instanceof BSimple ? (BValue)((BSimple)old).decodeFromString(text) : (BValue)type(text).getInstance());
    out.println(path + " = " + parent.get(p).toString(null));
  }

  private void add(String path, String name, String typeSpec)
  {
    BComponent parent = (BComponent)resolve(path);
    Property p = parent.add(name, (BValue)type(typeSpec).getInstance());
    out.println("added " + parent.get(p).asComponent().getSlotPath());
  }

  /**
   * Invokes an action; ARG is a simple value of the parameter's type, or a type to make, followed
   * by name=value for simple properties to set on it (a job's deviceOrd, as a manager sets it; "\\n"
   * in a value is a newline, as list encodings such as an ord list's use).
   */
  private void invoke(String path, String actionName, String arg) throws Exception
  {
    BComponent c = (BComponent)resolve(path);
    Action a = c.getAction(actionName);
    if (a == null) throw new IllegalArgumentException("no action " + actionName);
    BValue value = null;
    if (arg != null)
    {
      BValue def = a.getParameterDefault();
      String[] words = arg.split("\\s+");
      value = def instanceof BSimple ? (BValue)((BSimple)def).decodeFromString(arg) : (BValue)type(words[0]).getInstance();
      for (int i = 1; i < words.length && !(def instanceof BSimple); i++)
      {
        String[] kv = words[i].split("=", 2);
        Property p = ((BComplex)value).getProperty(kv[0]);
        ((BComplex)value).set(p, (BValue)((BSimple)((BComplex)value).get(p)).decodeFromString(kv[1].replace("\\n", "\n")));
      }
    }
    BValue result = c.invoke(a, value, null);
    out.println(actionName + " -> " + (result == null ? "null" : result.toString(null)));
  }

  /** The console's user: the station's admin, whose context the RPC methods check. */
  private static Context adminContext()
  {
    BUser admin = new BUser();
    admin.setString(BUser.roles, "admin");
    return new BasicContext(admin, null);
  }

  /**
   * Calls a static RPC method of a project class with a map of the key=value arguments (true and
   * false as Booleans, the rest as strings) and the admin's context. An ARG without a key fills the
   * next other parameter (a String ord or handle, a List, a Map). A value written as JSON ([...],
   * {...} or "...") is passed as Lists, Maps, Integers, Booleans and Strings, as the RPC's client
   * sends them.
   */
  private void rpc(String[] w) throws Exception
  {
    int dot = w[1].lastIndexOf('.');
    Type t = type("TrendN4:" + w[1].substring(0, dot).replaceFirst("^B", ""));
    Map<String, Object> args = new LinkedHashMap<>();
    List<Object> positional = new ArrayList<>();
    for (int i = 2; i < w.length; i++)
    {
      if (!w[i].matches("[A-Za-z_]\\w*=.*"))
      {
        positional.add(value(w[i]));
        continue;
      }
      String[] kv = w[i].split("=", 2);
      args.put(kv[0], value(kv[1]));
    }
    for (Method m : t.getTypeClass().getMethods())
    {
      if (!m.getName().equals(w[1].substring(dot + 1))) continue;
      Object[] params = new Object[m.getParameterCount()];
      for (int i = 0, next = 0; i < params.length; i++)
      {
        Class<?> pt = m.getParameterTypes()[i];
        params[i] = pt == Context.class ? adminContext() : next < positional.size() ? positional.get(next++)
          : pt.isAssignableFrom(Map.class) ? args : null;
      }
      out.println(w[1] + " -> " + m.invoke(null, params));
      return;
    }
    throw new IllegalArgumentException("no method " + w[1]);
  }

  /** The command's words: split at spaces outside quotes and brackets (so a JSON value is one word). */
  private static String[] words(String line)
  {
    List<String> out = new ArrayList<>();
    StringBuilder word = new StringBuilder();
    int depth = 0;
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      if (c == '"' && (i == 0 || line.charAt(i - 1) != '\\')) quoted = !quoted;
      else if (!quoted && (c == '[' || c == '{')) depth++;
      else if (!quoted && (c == ']' || c == '}')) depth--;
      if (Character.isWhitespace(c) && !quoted && depth == 0)
      {
        if (word.length() > 0) out.add(word.toString());
        word.setLength(0);
      }
      else word.append(c);
    }
    if (word.length() > 0) out.add(word.toString());
    return out.toArray(new String[0]);
  }

  /** An RPC argument: true/false as a Boolean, JSON ([, {, ") as its value, else the text. */
  private static Object value(String v)
  {
    if (v.equals("true") || v.equals("false")) return Boolean.valueOf(v);
    if (v.isEmpty() || "[{\"".indexOf(v.charAt(0)) < 0) return v;
    int[] pos = { 0 };
    Object o = json(v, pos);
    if (pos[0] != v.length()) throw new IllegalArgumentException("bad JSON at " + pos[0] + ": " + v);
    return o;
  }

  /** A JSON value from s at pos[0]: objects as Maps, arrays as Lists, whole numbers as Integers. */
  private static Object json(String s, int[] pos)
  {
    while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    char c = s.charAt(pos[0]);
    if (c == '{' || c == '[')
    {
      Map<String, Object> map = new LinkedHashMap<>();
      List<Object> list = new ArrayList<>();
      pos[0]++;
      while (true)
      {
        while (Character.isWhitespace(s.charAt(pos[0])) || s.charAt(pos[0]) == ',') pos[0]++;
        if (s.charAt(pos[0]) == (c == '{' ? '}' : ']')) break;
        if (c == '[')
        {
          list.add(json(s, pos));
          continue;
        }
        String key = (String)json(s, pos);
        while (s.charAt(pos[0]) != ':') pos[0]++;
        pos[0]++;
        map.put(key, json(s, pos));
      }
      pos[0]++;
      return c == '{' ? map : list;
    }
    if (c == '"')
    {
      StringBuilder b = new StringBuilder();
      for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++)
        b.append(s.charAt(pos[0]) == '\\' ? s.charAt(++pos[0]) : s.charAt(pos[0]));
      pos[0]++;
      return b.toString();
    }
    int start = pos[0];
    while (pos[0] < s.length() && ",]} ".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
    String t = s.substring(start, pos[0]);
    return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object)Boolean.valueOf(t)
      : t.matches("-?\\d+") ? (Object)Integer.valueOf(t) : (Object)Double.valueOf(t);
  }

  /** Resolves an ord and prints what it names: a job with its log, a history with its records, a component, or a value. */
  private void ord(String ord)
  {
    BObject obj = BOrd.make(ord).get();
    if (obj instanceof BJob)
    {
      BJob job = (BJob)obj;
      out.println(job.getSlotPath() + " " + job.getJobState() + " " + job.getProgress() + "%");
      for (Object item : job.log().getItems()) out.println("  " + item);
    }
    else if (obj instanceof BHistory)
    {
      ls(obj);
      for (BTrendRecord r : ((BHistory)obj).getRecords(null, null)) out.println("  " + r);
    }
    else if (obj instanceof BComplex)
    {
      ls(obj);
    }
    else
    {
      out.println(obj == null ? "null" : obj.toString(null));
    }
  }

  private void spy(String path) throws Exception
  {
    SpyWriter w = new SpyWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    ((BComponent)resolve(path)).spy(w);
    w.flush();
    out.println();
  }

  private static Type type(String spec)
  {
    Type t = Sys.getType(spec);
    if (t == null) throw new IllegalArgumentException("unknown type " + spec);
    return t;
  }
}
