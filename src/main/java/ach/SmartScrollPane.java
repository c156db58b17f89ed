package ach;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Scrollbar;

/**
 * The two scrollbars of the image panel: each is shown (South or East of the container) only
 * while the zoomed image is larger than the visible area. All values are in zoomed pixels.
 */
public class SmartScrollPane
{
  /** TScrollBar by default; JTiffyToolBar.setImagePanel puts JTScrollBar objects here. */
  public ScrollComponent sbHoriz, sbVert;
  /** The scroll position kept between paints (saveValues, restoreValues). */
  public int oldHvalue, oldVvalue;
  /** Set by ImagePanel when a bar has moved less than one step (doScrollStep). */
  public boolean needStepAdjust = false;
  // The bar components this pane has added to a container, null while none is shown
  private Component shownH = null, shownV = null;

  public SmartScrollPane(int hValue, int hVisible, int hMin, int hMax,
                         int vValue, int vVisible, int vMin, int vMax)
  {
    sbHoriz = new TScrollBar(Scrollbar.HORIZONTAL, hValue, hVisible, hMin, hMax);
    sbVert = new TScrollBar(Scrollbar.VERTICAL, vValue, vVisible, vMin, vMax);
    oldHvalue = hValue;
    oldVvalue = vValue;
  }

  /**
   * Height of a horizontal or width of a vertical bar; 16 before the bar has a peer to ask.
   */
  static int thickness(Component bar, boolean horizontal)
  {
    Dimension d = bar.getPreferredSize();
    int t = horizontal ? d.height : d.width;
    return (t > 0) ? t : 16;
  }

  /**
   * Sets the value through setValues, which keeps a JTScrollBar from posting a scroll event.
   */
  static void setBarValue(ScrollComponent sb, int value)
  {
    sb.setValues(value, sb.getVisible(), sb.getMinimum(), sb.getMaximum());
  }

  static int clamp(int value, int max)
  {
    return Math.max(0, Math.min(value, max));
  }

  /**
   * Shows or removes the bars of c (a BorderLayout container) for an image of the given zoomed
   * size, and sets the shown bars from oldHvalue and oldVvalue.
   */
  public void updateScrollbars(Container c, Dimension zoomed)
  {
    Component h = sbHoriz.getEmbeddedComponent(), v = sbVert.getEmbeddedComponent();
    Dimension d = c.size();
    boolean showH = zoomed.width > d.width, showV = zoomed.height > d.height;
    // One bar takes room from the other direction
    if (showH && !showV)
      showV = zoomed.height > d.height - thickness(h, true);
    if (showV && !showH)
      showH = zoomed.width > d.width - thickness(v, false);
    boolean changed = false;
    // A bar object replaced in the field since it was added is removed as well
    if (shownH != null && (shownH != h || !showH))
    {
      shownH.getParent().remove(shownH);
      shownH = null;
      changed = true;
    }
    if (shownV != null && (shownV != v || !showV))
    {
      shownV.getParent().remove(shownV);
      shownV = null;
      changed = true;
    }
    if (showH && shownH == null)
    {
      c.add("South", h);
      shownH = h;
      changed = true;
    }
    if (showV && shownV == null)
    {
      c.add("East", v);
      shownV = v;
      changed = true;
    }
    if (changed)
      c.validate();

    int visiWidth = getVisibleWidth(c), visiHeight = getVisibleHeight(c);
    int hValue = showH ? clamp(oldHvalue, zoomed.width - visiWidth) : 0;
    int vValue = showV ? clamp(oldVvalue, zoomed.height - visiHeight) : 0;
    if (showH)
    {
      sbHoriz.setValues(hValue, visiWidth, 0, zoomed.width);
      sbHoriz.setLineIncrement(Math.max(1, visiWidth / 10));
      sbHoriz.setPageIncrement(Math.max(1, visiWidth));
    }
    else
      setBarValue(sbHoriz, 0);
    if (showV)
    {
      sbVert.setValues(vValue, visiHeight, 0, zoomed.height);
      sbVert.setLineIncrement(Math.max(1, visiHeight / 10));
      sbVert.setPageIncrement(Math.max(1, visiHeight));
    }
    else
      setBarValue(sbVert, 0);
    oldHvalue = hValue;
    oldVvalue = vValue;
  }

  /** Width of c less the vertical bar while it is shown. */
  public int getVisibleWidth(Container c)
  {
    return c.size().width - ((shownV != null) ? thickness(shownV, false) : 0);
  }

  /** Height of c less the horizontal bar while it is shown. */
  public int getVisibleHeight(Container c)
  {
    return c.size().height - ((shownH != null) ? thickness(shownH, true) : 0);
  }

  /** The horizontal bar's value while it is shown, else 0. */
  public int getHorizValue(Container c, int zoomedWidth)
  {
    if (!isSbHenabled())
      return 0;
    return clamp(sbHoriz.getValue(), zoomedWidth - getVisibleWidth(c));
  }

  /** The vertical bar's value while it is shown, else 0. */
  public int getVertValue(Container c, int zoomedHeight)
  {
    if (!isSbVenabled())
      return 0;
    return clamp(sbVert.getValue(), zoomedHeight - getVisibleHeight(c));
  }

  /**
   * Clamps value to the range an image zoomedWidth wide can scroll in c and keeps it in
   * oldHvalue too, so the next paint shows it even when the bar is not shown yet.
   */
  public void setHorizValue(int value, Container c, int zoomedWidth)
  {
    value = clamp(value, zoomedWidth - getVisibleWidth(c));
    setBarValue(sbHoriz, value);
    oldHvalue = value;
  }

  public void setVertValue(int value, Container c, int zoomedHeight)
  {
    value = clamp(value, zoomedHeight - getVisibleHeight(c));
    setBarValue(sbVert, value);
    oldVvalue = value;
  }

  public boolean isSbHenabled()
  {
    return shownH != null && shownH == sbHoriz.getEmbeddedComponent();
  }

  public boolean isSbVenabled()
  {
    return shownV != null && shownV == sbVert.getEmbeddedComponent();
  }

  public void saveValues()
  {
    oldHvalue = sbHoriz.getValue();
    oldVvalue = sbVert.getValue();
  }

  public void restoreValues()
  {
    setBarValue(sbHoriz, oldHvalue);
    setBarValue(sbVert, oldVvalue);
  }

  /**
   * Removes both bars and scrolls to the top left corner (fit in window).
   */
  public void disableScrollPane()
  {
    Container c = null;
    if (shownH != null)
    {
      c = shownH.getParent();
      c.remove(shownH);
      shownH = null;
    }
    if (shownV != null)
    {
      c = shownV.getParent();
      c.remove(shownV);
      shownV = null;
    }
    if (c != null)
      c.validate();
    setBarValue(sbHoriz, 0);
    setBarValue(sbVert, 0);
    oldHvalue = 0;
    oldVvalue = 0;
  }

  /**
   * A line or page step of the bar that target is (the ScrollComponent or the AWT Scrollbar it
   * embeds). With needStepAdjust the bar is set one step from its saved value; the values are
   * then saved.
   */
  public void doScrollStep(Object target, Container c, int direction, boolean pageStep)
  {
    boolean horiz = (target == sbHoriz || target == sbHoriz.getEmbeddedComponent());
    ScrollComponent sb = horiz ? sbHoriz : sbVert;
    if (needStepAdjust)
    {
      int step = pageStep ? sb.getPageIncrement() : sb.getLineIncrement();
      setBarValue(sb, (horiz ? oldHvalue : oldVvalue) + direction * step);
    }
    saveValues();
  }
}
