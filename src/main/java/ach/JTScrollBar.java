package ach;

import java.awt.Component;
import java.awt.Event;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 * Swing scrollbar for SmartScrollPane. When it moves it posts a 1.0 SCROLL_ABSOLUTE event with
 * itself as target up its parents, as an AWT Scrollbar does.
 */
public class JTScrollBar extends JScrollBar implements ScrollComponent, AdjustmentListener
{
  // True while setValues runs: values set by the program post no event
  private boolean settingValues = false;

  public JTScrollBar(int orientation, int value, int visible, int min, int max)
  {
    super(orientation, value, visible, min, max);
    addAdjustmentListener(this);
  }

  public Component getEmbeddedComponent()
  {
    return this;
  }

  public int getLineIncrement()
  {
    return getUnitIncrement();
  }

  public int getPageIncrement()
  {
    return getBlockIncrement();
  }

  public void setLineIncrement(int lineIncrement)
  {
    setUnitIncrement(lineIncrement);
  }

  public void setPageIncrement(int pageIncrement)
  {
    setBlockIncrement(pageIncrement);
  }

  public int getVisible()
  {
    return getVisibleAmount();
  }

  /**
   * SmartScrollPane lays the bar out and restores its position with this method on every paint,
   * so it posts no event (the paint would otherwise ask for another paint).
   */
  public void setValues(int value, int visible, int minimum, int maximum)
  {
    settingValues = true;
    try
    {
      super.setValues(value, visible, minimum, maximum);
    }
    finally
    {
      settingValues = false;
    }
  }

  public void adjustmentValueChanged(AdjustmentEvent e)
  {
    if (!settingValues)
      postEvent(new Event(this, Event.SCROLL_ABSOLUTE, Integer.valueOf(getValue())));
  }
}
