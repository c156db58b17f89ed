package ach;

import java.awt.Component;

/**
 * A scrollbar as SmartScrollPane and ImagePanel use it: an AWT one (TScrollBar) or a Swing one
 * (JTScrollBar).
 */
public interface ScrollComponent
{
  Component getEmbeddedComponent();
  int getLineIncrement();
  int getPageIncrement();
  void setLineIncrement(int lineIncrement);
  void setPageIncrement(int pageIncrement);
  int getVisible();
  int getMaximum();
  int getMinimum();
  int getValue();
  void setValue(int newValue);
  void setValues(int value, int visible, int minimum, int maximum);
  void setEnabled(boolean enable);
  void setVisible(boolean visible);
}
