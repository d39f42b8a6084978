// Stand-in for the host API class javax.baja.ui.BDialog: a dialog box. Nothing is drawn here: a
// message meant for the user goes to the log, and a dialog that asks is shown to the user (by
// default no one, see setUser), who may fill in its content, then answered with OK.
package javax.baja.ui;

import java.util.function.Consumer;
import java.util.logging.Logger;

public final class BDialog
{
  private static final Logger LOG = Logger.getLogger("ui.dialog");

  public static final int OK = 1;
  public static final int CANCEL = 2;
  public static final int OK_CANCEL = 3;

  private static volatile Consumer<Object> user = content -> { };

  private BDialog() { }

  /** Stands in for the person at the dialogs: shown the content of each dialog that asks. */
  public static void setUser(Consumer<Object> person) { user = person; }

  /** Shows content with the buttons given and returns the button pressed. */
  public static int open(Object owner, String title, Object content, int buttons)
  {
    LOG.info(title + ": " + content);
    user.accept(content);
    return OK;
  }

  /** A message to the user. */
  public static void message(Object owner, String title, Object message)
  {
    LOG.info(title + ": " + message);
  }

  /** An error shown to the user. */
  public static void error(Object owner, Object message)
  {
    LOG.warning(String.valueOf(message));
  }

  /** An information message to the user. */
  public static void info(Object owner, String title, Object message)
  {
    LOG.info(title + ": " + message);
  }
}
