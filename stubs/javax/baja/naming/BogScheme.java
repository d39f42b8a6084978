// Stand-in for the host's "bog:" ord scheme: the component tree a bog file holds (its base, a file
// of the station's file space), decoded by ValueDocDecoder.
package javax.baja.naming;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Type;

final class BogScheme extends BOrdScheme
{
  BogScheme() { super("bog"); }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    if (!(base.get() instanceof BIFile)) throw new UnresolvedException("bog: of " + base.get());
    try (InputStream in = ((BIFile)base.get()).getInputStream())
    {
      return new OrdTarget(base.getOrd(), (BObject)new ValueDocDecoder(in).decodeDocument());
    }
    catch (Exception e)
    {
      throw new UnresolvedException("bog:", e);
    }
  }

  @Override
  public Type getType() { return BOrd.TYPE; }
}
