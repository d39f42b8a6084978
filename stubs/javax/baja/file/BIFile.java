// Stand-in for the host API interface javax.baja.file.BIFile: a file whose bytes can be read.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BInterface;

public interface BIFile extends BInterface
{
  FilePath getFilePath();

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  boolean delete();
}
