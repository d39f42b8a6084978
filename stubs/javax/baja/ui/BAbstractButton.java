// Stand-in for the host API class javax.baja.ui.BAbstractButton: a button, with a text, a selected
// state and, for some, a command. A press on an enabled button clicks it, and a click fires the
// actionPerformed topic.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;

public abstract class BAbstractButton extends BWidget
{
  public static final Topic actionPerformed = newTopic(0, null);

  private final Command command;
  private String text = "";
  private boolean selected;

  protected BAbstractButton(Command command)
  {
    this.command = command;
    if (command != null) text = command.getLabel();
  }

  public void setText(String text) { this.text = text; }

  /** A button of a toggle command shows the command's state. */
  public boolean isSelected() { return command instanceof ToggleCommand ? ((ToggleCommand)command).isSelected() : selected; }

  public void setSelected(boolean selected)
  {
    if (command instanceof ToggleCommand) ((ToggleCommand)command).setSelected(selected);
    else this.selected = selected;
  }

  @Override
  public void mousePressed(BMouseEvent event)
  {
    if (!isEnabled()) return;
    try
    {
      click();
    }
    catch (Exception e)
    {
      BDialog.error(this, e);
    }
    fire(actionPerformed, null, null);
  }

  /** What a click does: runs the button's command. */
  protected void click() throws Exception
  {
    if (command != null) command.invoke();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractButton.class);
}
