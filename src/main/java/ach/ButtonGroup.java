package ach;

/**
 * A group of toggle IconButtons of which at most one is toggled on.
 */
public class ButtonGroup
{
  IconButton selected = null;

  /**
   * Toggles b on (and the button selected before off) or off. A null button with on only
   * toggles the selected one off.
   */
  public void setSelected(IconButton b, boolean on)
  {
    if (on)
    {
      if (selected != null && selected != b)
        selected.setToggleState(false);
      if (b != null)
        b.setToggleState(true);
      selected = b;
    }
    else
    {
      if (b != null)
        b.setToggleState(false);
      if (b == selected)
        selected = null;
    }
  }

  public IconButton getSelected()
  {
    return selected;
  }
}
