// Stand-in for the host API class javax.baja.file.FilePath: a path in a file space, "~shared/x"
// being under the station's shared folder.
package javax.baja.file;

public class FilePath
{
  private final String scheme;
  private final String body;

  public FilePath(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
  }

  public FilePath(String body) { this("file", body); }

  public String getBody() { return body; }

  public FilePath merge(String child)
  {
    return new FilePath(scheme, body.endsWith("/") ? body + child : body + "/" + child);
  }

  public FilePath getParent()
  {
    int i = body.lastIndexOf('/');
    return i <= 0 ? null : new FilePath(scheme, body.substring(0, i));
  }

  @Override
  public String toString() { return scheme + ":" + body; }
}
