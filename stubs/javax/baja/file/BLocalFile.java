// Stand-in for a host file of the station's file space (javax.baja.file): a file on this machine.
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLocalFile extends BObject implements BIFile
{
  private final FilePath path;
  private final File file;

  BLocalFile(FilePath path, File file)
  {
    this.path = path;
    this.file = file;
  }

  @Override
  public FilePath getFilePath() { return path; }

  @Override
  public InputStream getInputStream() throws IOException { return new FileInputStream(file); }

  @Override
  public OutputStream getOutputStream() throws IOException { return new FileOutputStream(file); }

  @Override
  public boolean delete() { return file.delete(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalFile.class);
}
