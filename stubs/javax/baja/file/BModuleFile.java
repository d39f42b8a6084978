// Stand-in for a file of a module (javax.baja.file), named by a "module://<module>/<path>" ord: a
// resource shipped on the classpath at <path>.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModuleFile extends BObject implements BIFile
{
  private final String resource;

  private BModuleFile(String resource) { this.resource = resource; }

  /** The file named by the body of a module ord, "//module/path". */
  public static BModuleFile find(String body)
  {
    String b = body.startsWith("//") ? body.substring(2) : body;
    int slash = b.indexOf('/');
    String resource = slash < 0 ? "" : b.substring(slash + 1);
    if (BModuleFile.class.getClassLoader().getResource(resource) == null) throw new UnresolvedException("module:" + body);
    return new BModuleFile(resource);
  }

  @Override
  public FilePath getFilePath() { return new FilePath("module", resource); }

  @Override
  public InputStream getInputStream() throws IOException
  {
    InputStream in = BModuleFile.class.getClassLoader().getResourceAsStream(resource);
    if (in == null) throw new IOException("no resource " + resource);
    return in;
  }

  @Override
  public OutputStream getOutputStream() throws IOException { throw new IOException("module files are read-only"); }

  @Override
  public boolean delete() { return false; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleFile.class);
}
