// Stand-in for the host API type javax.baja.ui.transfer.TransferContext: a drop (or paste) of data
// on a widget. Nothing here drops or pastes, so nothing makes one.
package javax.baja.ui.transfer;

public interface TransferContext
{
  TransferEnvelope getEnvelope();
}
