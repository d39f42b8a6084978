// Stand-in for the host API class javax.baja.naming.BOrd: an object resolution descriptor, a
// "|"-separated list of scheme:body queries resolved left to right. The schemes served are those
// registered with register(); the plain ones (slot, h, station, local, module, service, file) are
// here, and bql (BqlScheme) and bog (BogScheme). An absolute slot path starts at the root of the
// base's tree (the station, or the root of a decoded bog file).
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.baja.file.BFileSystem;
import javax.baja.file.BModuleFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  private static final Map<String, BOrdScheme> SCHEMES = new ConcurrentHashMap<>();

  static
  {
    register(new Scheme("local", (base, body) -> station()));
    register(new Scheme("station", (base, body) -> station()));
    register(new Scheme("slot", BOrd::resolveSlot));
    register(new Scheme("h", (base, body) -> {
      BComponent c = station().getComponentSpace().findByHandle(body);
      if (c == null) throw new UnresolvedException("h:" + body);
      return c;
    }));
    register(new Scheme("module", (base, body) -> BModuleFile.find(body)));
    // service:alarm:AlarmService; the host's own types are all in module baja here.
    register(new Scheme("service", (base, body) -> {
      Type t = Sys.getType("baja:" + body.substring(body.indexOf(':') + 1));
      if (t == null) throw new UnresolvedException("service:" + body);
      return (BObject)Sys.getService(t);
    }));
    register(new BqlScheme());
    register(new BogScheme());
    register(new Scheme("file", (base, body) -> {
      BObject f = (BObject)BFileSystem.INSTANCE.findFile(new FilePath(body));
      if (f == null) throw new UnresolvedException("file:" + body);
      return f;
    }));
  }

  /** Registers an ord scheme under its id, as the host does for the schemes its modules declare. */
  public static void register(BOrdScheme scheme) { SCHEMES.put(scheme.getId(), scheme); }

  /** A scheme of the host: (base object, body) to the object named. */
  private static final class Scheme extends BOrdScheme
  {
    private final BiFunction<BObject, String, BObject> resolver;

    Scheme(String id, BiFunction<BObject, String, BObject> resolver)
    {
      super(id);
      this.resolver = resolver;
    }

    @Override
    public OrdTarget resolve(OrdTarget base, OrdQuery query)
    {
      return new OrdTarget(base.getOrd(), resolver.apply(base.get(), query.getBody()));
    }

    @Override
    public Type getType() { return BOrd.TYPE; }
  }

  private final String ord;

  private BOrd(String ord) { this.ord = ord; }

  public static BOrd make(String ord) { return ord == null || ord.equals("null") ? NULL : new BOrd(ord.trim()); }

  public static BOrd make(BOrd base, String child) { return base.isNull() ? make(child) : make(base + "|" + child); }

  public static BOrd make(BOrd base, OrdQuery query) { return make(base, query.getScheme() + ":" + query.getBody()); }

  public static BOrd make(BOrd base, BOrd child) { return make(base, child.toString()); }

  public String toDebugString() { return ord; }

  /** This ord without the queries before its session's (station:) ones. */
  public BOrd relativizeToSession()
  {
    int i = ord.indexOf("station:");
    return i <= 0 ? this : make(ord.substring(i));
  }

  public boolean isNull() { return this == NULL || ord.equals("null"); }

  public OrdQuery[] parse()
  {
    List<OrdQuery> out = new ArrayList<>();
    for (String part : ord.split("\\|"))
    {
      int c = part.indexOf(':');
      String scheme = c < 0 ? part : part.substring(0, c);
      BOrdScheme s = SCHEMES.get(scheme);
      if (s == null) throw new UnresolvedException("unknown scheme: " + scheme);
      out.add(s.parse(c < 0 ? "" : part.substring(c + 1)));
    }
    return out.toArray(new OrdQuery[0]);
  }

  public OrdTarget resolve() { return resolve(null); }

  public OrdTarget resolve(BObject base)
  {
    if (isNull()) throw new UnresolvedException("null ord");
    OrdTarget target = new OrdTarget(this, base);
    for (OrdQuery q : parse()) target = SCHEMES.get(q.getScheme()).resolve(target, q);
    return new OrdTarget(this, target.get());
  }

  public BObject get() { return resolve().get(); }

  public BObject get(BObject base) { return resolve(base).get(); }

  private static BComponent station()
  {
    BComponent s = Sys.getStation();
    if (s == null) throw new UnresolvedException("no station");
    return s;
  }

  private static BObject resolveSlot(BObject base, String body)
  {
    BObject obj = !(base instanceof BComplex) ? station() : base;
    while (body.startsWith("/") && obj instanceof BComplex && ((BComplex)obj).getParent() != null) obj = ((BComplex)obj).getParent();
    for (String name : body.split("/"))
    {
      if (name.isEmpty()) continue;
      BValue v = obj instanceof BComplex ? ((BComplex)obj).get(name) : null;
      if (v == null) throw new UnresolvedException("slot:" + body);
      obj = v;
    }
    return obj;
  }

  @Override
  public String encodeToString() { return ord; }

  @Override
  public BObject decodeFromString(String s) { return make(s); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);
}
