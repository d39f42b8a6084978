// Stand-in for the host API class javax.baja.ui.transfer.TransferFormat: a form of data dragged or
// copied.
package javax.baja.ui.transfer;

public final class TransferFormat
{
  public static final TransferFormat string = new TransferFormat("string");

  private final String name;

  private TransferFormat(String name) { this.name = name; }

  @Override
  public String toString() { return name; }
}
