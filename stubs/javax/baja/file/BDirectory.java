// Stand-in for the host API class javax.baja.file.BDirectory: a folder of the station's files.
package javax.baja.file;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDirectory extends BObject
{
  private final FilePath path;

  BDirectory(FilePath path) { this.path = path; }

  public FilePath getFilePath() { return path; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectory.class);
}
