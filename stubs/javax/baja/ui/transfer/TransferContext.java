// Stand-in for the host API class javax.baja.ui.transfer.TransferContext: a drop (or paste) of data
// on a widget.
package javax.baja.ui.transfer;

public class TransferContext
{
  private final TransferEnvelope envelope;

  public TransferContext(TransferEnvelope envelope) { this.envelope = envelope; }

  public TransferEnvelope getEnvelope() { return envelope; }
}
