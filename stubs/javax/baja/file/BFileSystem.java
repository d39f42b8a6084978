// Stand-in for the host API class javax.baja.file.BFileSystem: the station's files, kept in the
// folder named by the system property "baja.station.home" (default: ./station). "~shared/x" is
// <home>/shared/x; "^x" (the station home) is <home>/x.
package javax.baja.file;

import java.io.File;
import java.io.IOException;

import javax.baja.sys.Context;

public class BFileSystem
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  private BFileSystem() { }

  public File pathToLocalFile(FilePath path)
  {
    String body = path.getBody();
    if (body.startsWith("~") || body.startsWith("^")) body = body.substring(1);
    return new File(System.getProperty("baja.station.home", "station"), body);
  }

  /** The file at a path, or null if there is none. */
  public BIFile findFile(FilePath path)
  {
    File f = pathToLocalFile(path);
    return f.isFile() ? new BLocalFile(path, f) : null;
  }

  public BIFile makeFile(FilePath path) throws IOException
  {
    File f = pathToLocalFile(path);
    f.getParentFile().mkdirs();
    if (!f.exists() && !f.createNewFile()) throw new IOException("cannot create " + f);
    return new BLocalFile(path, f);
  }

  public BDirectory makeDir(FilePath path) throws IOException { return makeDir(path, null); }

  public BDirectory makeDir(FilePath path, Context cx) throws IOException
  {
    File f = pathToLocalFile(path);
    if (!f.isDirectory() && !f.mkdirs()) throw new IOException("cannot create " + f);
    return new BDirectory(path);
  }
}
