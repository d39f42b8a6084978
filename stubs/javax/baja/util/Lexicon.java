// Stand-in for the host API class javax.baja.util.Lexicon: a module's localised texts, read from
// the resource "lexicon/<module>.lexicon" (java.util.Properties format, UTF-8).
package javax.baja.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.Sys;

public class Lexicon
{
  private static final Map<String, Lexicon> LEXICONS = new ConcurrentHashMap<>();

  private final Properties texts = new Properties();

  private Lexicon(String module)
  {
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream("lexicon/" + module + ".lexicon"))
    {
      if (in != null) texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new IllegalStateException("cannot read the lexicon of " + module, e);
    }
  }

  public static Lexicon make(String module) { return LEXICONS.computeIfAbsent(module, Lexicon::new); }

  public static Lexicon make(Class<?> cls) { return make(Sys.getModuleForClass(cls).getModuleName()); }

  /** The text of a key, or null if the lexicon has none. */
  public String get(String key) { return texts.getProperty(key); }

  public String get(String key, String def)
  {
    String s = get(key);
    return s == null ? def : s;
  }

  /** The text of a key, or the key itself if the lexicon has none. */
  public String getText(String key)
  {
    String s = get(key);
    return s == null ? key : s;
  }

  /** The text of a key with {0}, {1}... replaced by the arguments. */
  public String getText(String key, Object... args)
  {
    String s = get(key);
    return s == null ? key : MessageFormat.format(s.replace("'", "''"), args);
  }
}
