// Stand-in for the host class com.tridium.ui.theme.Theme: the look of the widgets, part by part.
package com.tridium.ui.theme;

public final class Theme
{
  private static final CheckBoxTheme CHECK_BOX = new CheckBoxTheme();

  private Theme() { }

  public static CheckBoxTheme checkBox() { return CHECK_BOX; }
}
