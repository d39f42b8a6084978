// Stand-in for the host class com.tridium.ui.theme.CheckBoxTheme: the look of check boxes: their
// size, in pixels. Nothing is drawn here.
package com.tridium.ui.theme;

import javax.baja.gx.Graphics;
import javax.baja.ui.BCheckBox;

public class CheckBoxTheme
{
  public int getCheckBoxSize() { return 12; }

  public void paintBackground(Graphics g, BCheckBox checkBox) { }
}
