// Stand-in for the host API type javax.baja.ui.transfer.TransferEnvelope: data dragged or copied,
// in the forms it is offered in. Nothing here drags or copies, so nothing makes one.
package javax.baja.ui.transfer;

public interface TransferEnvelope
{
  /** The data in a form, or null when it is not offered in it. */
  Object getData(TransferFormat format);
}
